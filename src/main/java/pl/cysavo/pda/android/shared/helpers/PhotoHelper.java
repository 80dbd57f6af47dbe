/*
 * Takes camera photos into files and turns images into compact Base64 JPEG strings and back.
 * startCameraIntent picks a target file, passes it to the camera through a FileProvider URI and
 * returns its path. loadScaledJpegBase64 later reads such a file, shrinks it to at most 1080
 * pixels high, compresses it at jpegQuality and encodes it without line breaks, which decodeBase64
 * reverses.
 */
package pl.cysavo.pda.android.shared.helpers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoHelper {

    /**
     * A mutable global JPEG quality (0 to 100) read by loadScaledJpegBase64; changing it affects
     * every later call.
     */
    public static int jpegQuality = 30;

    public static boolean hasContent(String path){
        // File.length() is 0 for a missing file, so this is false for null, absent and empty paths
        // alike.
        return  path != null && new File(path).length() > 0;
    }

    public static Bitmap scaleToHeight(Bitmap bitmap, int height) {
        if (bitmap == null) {
            return null;
        }

        Bitmap scaled = bitmap;
        // Only shrinks: a bitmap shorter than the target, or a non-positive target, comes back as
        // the same instance. Example: 4000x3000 to height 1080 gives width 4000*1080/3000 = 1440.
        if (height > 0 && bitmap.getHeight() >= height) {
            int targetWidth = bitmap.getWidth() * height / bitmap.getHeight();
            scaled = Bitmap.createScaledBitmap(bitmap, targetWidth, height, false);
        }

        return scaled;
    }

    public static Bitmap decodeFile(String fullPath) {
        return fullPath != null ? BitmapFactory.decodeFile(fullPath) : null;
    }

    private static File createImageFile(Activity context, boolean isPublic, String name) throws IOException {
        File result = null;

        if (isStorageMounted()) {
            // The default name is built from the current time to the second, with PUBLIC_ marking
            // shared-gallery files; .jpg is appended below.
            if (name == null) {
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                name = "JPEG_" + timeStamp + "_" + (isPublic ? "PUBLIC_" : "");
            }

            File storageDir;
            if (isPublic) {
                storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            } else {
                storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            }

            storageDir.mkdirs();
            result = new File(storageDir, name + ".jpg");
        }

        return result;
    }

    public static String startCameraIntent(Activity context, int requestCode, String cameraProviderAuthority, boolean isPublic, String name) {
        String filePath = null;
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Returns null without launching anything when no camera activity exists or no file could
        // be made, for example when external storage is not mounted. The caller must keep the
        // returned path to read the photo after the result for requestCode arrives. The authority
        // must match a FileProvider declared by the app.
        if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile(context, isPublic, name);
            } catch (IOException ex) {
                // Error occurred while creating the File
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                Uri photoURI = FileProvider.getUriForFile(context, cameraProviderAuthority, photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                filePath = photoFile.getAbsolutePath();
                context.startActivityForResult(takePictureIntent, requestCode);
            }
        }
        return filePath;
    }

    public static String encodeBase64(byte[] data) {
        // NO_WRAP keeps the string on one line; decodeBase64 uses the same flag.
        return data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP);
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static byte[] compressJpeg(Bitmap bitmap, int quality, int photoSizeInt) {
        if (bitmap == null) {
            return null;
        }

        // A non-positive photoSizeInt skips scaling.
        Bitmap scaled = photoSizeInt > 0 ? scaleToHeight(bitmap, (int) photoSizeInt) : bitmap;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        scaled.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        byte[] compressed = stream.toByteArray();

        return compressed;
    }

    public static String loadScaledJpegBase64(String path) {
        final int photoSizeInt = 1080;
        Bitmap bitmap = decodeFile(path);
        String result = bitmap == null ? null : encodeBase64(compressJpeg(bitmap, jpegQuality, photoSizeInt));

        return result;
    }

    public static Bitmap decodeBase64(String photoBase64){
        Bitmap result = null;
        if (photoBase64 != null && !photoBase64.isEmpty()) {
            byte[] decoded = Base64.decode(photoBase64, Base64.NO_WRAP);
            // BitmapFactory returns null when the bytes are not a decodable image.
            result = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
        }

        return result;
    }
}
