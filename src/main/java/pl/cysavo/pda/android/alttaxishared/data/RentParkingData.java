/*
 * Carries an area name, whether parking there is allowed, and its cost.
 */
package pl.cysavo.pda.android.alttaxishared.data;

public class RentParkingData {

    public String AreaName;
    public boolean IsParkingAllowed;
    public long Cost;
}
