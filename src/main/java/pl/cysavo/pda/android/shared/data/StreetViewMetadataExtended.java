/*
 * Adds a Bitmap field to the inherited panorama metadata fields.
 */
package pl.cysavo.pda.android.shared.data;

import android.graphics.Bitmap;

public class StreetViewMetadataExtended extends StreetViewMetadata {

    public Bitmap bitmap;
}
