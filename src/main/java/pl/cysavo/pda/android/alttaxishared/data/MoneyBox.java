/*
 * Balance record for one user's money box, with its validity time and last transaction id.
 */
package pl.cysavo.pda.android.alttaxishared.data;

import java.util.Date;

public class MoneyBox
{
	public int UserId;
	public Date ValidityTimestamp;
	public double Balance;
	public long LastTransactionId;
	public long MoneyBoxId;
}
