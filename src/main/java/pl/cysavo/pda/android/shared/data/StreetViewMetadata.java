/*
 * Holds a panorama id, location and status string; isOk is true only when the status equals "OK".
 */
package pl.cysavo.pda.android.shared.data;

import com.google.maps.model.LatLng;

public class StreetViewMetadata {

    public String pano_id;
    public LatLng location;
    public String status;

    public boolean isOk() { return status.equals("OK"); }
}
