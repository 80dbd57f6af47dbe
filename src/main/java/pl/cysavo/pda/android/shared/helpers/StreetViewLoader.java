package pl.cysavo.pda.android.shared.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import pl.cysavo.pda.android.shared.R;
import pl.cysavo.pda.android.shared.data.StreetViewMetadata;

/**
 * Loads the Street View metadata for a position and, when imagery exists there, its image, from
 * the address in R.string.street_view_api_address.
 */
public class StreetViewLoader {
    public interface StreetViewCallback {
        /**
         * Runs on the main thread with the requested coordinates. bitmap is null when there is no
         * imagery or loading failed; metadata is null when it could not be read.
         */
        void onStreetViewLoaded(double latitude, double longitude, Bitmap bitmap, StreetViewMetadata metadata);
    }

    public static void loadStreetView(Context context, final double latitude, final double longitude, final int heading,
                                      String apiKey, final StreetViewCallback callback) {
        final String address = context.getString(R.string.street_view_api_address);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // Network access must stay off the main thread. The result returns through mainHandler.
        new Thread(() -> {
            StreetViewMetadata metadata = null;
            Bitmap bitmap = null;
            try {
                // The same query serves both requests, so the image is taken at the place the
                // metadata describes.
                String query = "location=" + latitude + "," + longitude + "&key=" + URLEncoder.encode(apiKey, "UTF-8");
                try (InputStream in = open(address + "/metadata?" + query)) {
                    metadata = new Gson().fromJson(new InputStreamReader(in, "UTF-8"), StreetViewMetadata.class);
                }
                // The image is requested only when the status is "OK", which avoids a request
                // where there is no imagery.
                if (metadata != null && "OK".equals(metadata.status)) {
                    try (InputStream in = open(address + "?size=640x320&heading=" + heading + "&" + query)) {
                        bitmap = BitmapFactory.decodeStream(in);
                    }
                }
            } catch (Exception e) {
                // Reported as missing data below.
            }
            final StreetViewMetadata result = metadata;
            final Bitmap image = bitmap;
            // The callback always runs exactly once, with null for anything that failed.
            mainHandler.post(() -> callback.onStreetViewLoaded(latitude, longitude, image, result));
        }, "StreetViewLoader").start();
    }

    private static InputStream open(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Allows 15 s for the connection and 15 s per read. A timeout throws and ends as a null
        // result.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        // An HTTP error status makes getInputStream throw, which lands in the caller's catch.
        return connection.getInputStream();
    }
}
