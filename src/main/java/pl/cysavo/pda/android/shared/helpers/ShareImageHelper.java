/*
 * Builds a PNG of the screen and hands it to another app through a share chooser.
 * requestPermissionAndShare is the entry point; when storage permission is missing, the host
 * activity must forward its permission result to onRequestPermissionsResult for sharing to go on.
 * share picks the bitmap source, stack joins map snapshot and view drawing, and send writes the
 * file and starts the chooser, showing a toast on any failure.
 */
package pl.cysavo.pda.android.shared.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import pl.cysavo.pda.android.shared.R;
import pl.cysavo.pda.android.shared.fragments.ScreenshotProvider;

/**
 * Shares a screenshot as a PNG through the app's FileProvider. The image is the map snapshot of
 * the ScreenshotProvider, if there is one, above the drawing of the given view.
 */
public class ShareImageHelper {
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult, so
     * results of other requests are ignored.
     */
    private static final int STORAGE_PERMISSION_REQUEST = 4711;

    private final Activity activity;
    private final ScreenshotProvider screenshotProvider;
    private final View view;
    private final String title;

    public ShareImageHelper(Activity activity, ScreenshotProvider screenshotProvider, View view, String title) {
        this.activity = activity;
        this.screenshotProvider = screenshotProvider;
        this.view = view;
        this.title = title;
    }

    /**
     * Shares at once if the file may be written; otherwise asks for the permission and shares from
     * onRequestPermissionsResult.
     */
    public void requestPermissionAndShare() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            share();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A cancelled request (empty grantResults) or a denial shares nothing and shows no
        // message.
        if (requestCode == STORAGE_PERMISSION_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            share();
        }
    }

    private void share() {
        if (screenshotProvider != null) {
            // The image is built only when the provider delivers its map snapshot, so the view is
            // drawn at that moment, not when share was called.
            screenshotProvider.addMapListener(map -> send(stack(map, ImageHelper.getBitmapFromView(view))));
        } else {
            send(ImageHelper.getBitmapFromView(view));
        }
    }

    // Either bitmap may be null; the other one is then returned alone.
    private static Bitmap stack(Bitmap top, Bitmap bottom) {
        // Example: with a null map snapshot the view bitmap is sent alone; with both null the
        // result is null and send shows the failure toast.
        if (top == null || bottom == null) {
            return top != null ? top : bottom;
        }
        // Example: a 1080x600 map above a 1000x900 view gives 1080x1500; the strip the narrower
        // image leaves uncovered stays transparent.
        Bitmap result = Bitmap.createBitmap(Math.max(top.getWidth(), bottom.getWidth()), top.getHeight() + bottom.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(top, 0, 0, null);
        // The view starts at the map's height, directly below it.
        canvas.drawBitmap(bottom, 0, top.getHeight(), null);
        return result;
    }

    private void send(Bitmap bitmap) {
        if (bitmap == null) {
            Toast.makeText(activity, R.string.share_image_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // The same file name is used on every share, so the previous image is overwritten.
            File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "share.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // The authority must match a FileProvider declared for this package whose paths cover
            // the file; otherwise getUriForFile throws IllegalArgumentException, caught below.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/png");
            // Lets the chosen app open the content URI through the provider.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TEXT, title);
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_image_via)));
        } catch (IOException | IllegalArgumentException | ActivityNotFoundException e) {
            // No storage, no provider for the file or no app to share with.
            Toast.makeText(activity, R.string.share_image_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
