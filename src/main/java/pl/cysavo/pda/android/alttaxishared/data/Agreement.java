/*
 * Serializable record of one agreement: its text, required flag, the user's consent flags and a
 * version.
 */
package pl.cysavo.pda.android.alttaxishared.data;

public class Agreement implements java.io.Serializable
{
	public int Id;
	public String Text;
	public boolean Required;
	public boolean Changed;
	public boolean AgreedTo;
	public int Version;
}
