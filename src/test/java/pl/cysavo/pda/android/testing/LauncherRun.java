/*
 * Finds the activity that the manifest marks MAIN/LAUNCHER for the app's package, builds it with
 * that intent, lets it settle, and writes the drawn window to a PNG under target. The Config
 * qualifiers fix the screen size and density, and the native graphics mode makes drawing produce
 * real pixels.
 */
package pl.cysavo.pda.android.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the program as a device would: the stand-in server, then the manifest's MAIN/LAUNCHER
 * activity, and saves what that screen shows as target/launcher-screen.png. Not part of the normal
 * test run: mvn -B -q -o test -Dtest=LauncherRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LauncherRun extends ServerTest {

    @Test
    public void launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first match is taken, and get(0) throws if the manifest declares no launcher
        // activity for the package.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // The intent is given the resolved component, so the activity is built from the same
        // intent a launcher would send.
        Activity activity = Robolectric.buildActivity(type, main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name)).setup().visible().get();
        // Fifty rounds of idling the main looper with 20 ms sleeps, about one second in all, let
        // background work post its results and the views lay out before drawing.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, about 720 by 1280 pixels for 360dp by
        // 640dp at xhdpi's factor of 2.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/launcher-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Launcher screen (" + type.getSimpleName() + "): " + png);
    }
}
