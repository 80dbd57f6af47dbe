/*
 * Company registry record with name, address parts and tax identifiers, ordered by Name.
 */
package pl.cysavo.pda.android.alttaxishared.data;

public class CompanyGovData implements Comparable
{
	public String Name;
	public String ZipCode;
	public String Locale;
	public String Street;
	public String StreetNumber;
	public String Voivodship;
	public String Commune;
	public String City;
	public String NIP;
	public String REGON;

	@Override
	public int compareTo( Object another )
	{
		// Orders by Name only. A non-CompanyGovData argument throws ClassCastException, and a null
		// Name throws NullPointerException.
		return Name.compareTo( ((CompanyGovData)another).Name );
	}
}
