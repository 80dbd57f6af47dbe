/*
 * Serializable set of agreements for one culture with a timestamp and a version number, which
 * AltTaxiUserData compares against the user's accepted agreements version.
 */
package pl.cysavo.pda.android.alttaxishared.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class AgreementsData implements Serializable
{
	public String Culture;
	public ArrayList<Agreement> Agreements;
	public Date TimeStamp;
	public int Version;
}
