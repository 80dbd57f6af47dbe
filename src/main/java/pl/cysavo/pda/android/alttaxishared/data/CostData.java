/*
 * One-field holder for an integer cost value.
 */
package pl.cysavo.pda.android.alttaxishared.data;

public class CostData
{
	public int Cost;
}
