package pl.cysavo.pda.android.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import pl.cysavo.pda.android.alttaxishared.services.NextReservationService;
import pl.cysavo.pda.android.alttaxishared.services.ObjInputStateDataService;
import pl.cysavo.pda.android.alttaxishared.services.RentDataService;
import pl.cysavo.pda.android.alttaxishared.services.ReservationListService;
import pl.cysavo.pda.android.alttaxishared.settings.DeviceSettings;
import pl.cysavo.pda.android.shared.settings.ConfirmationDialogBuilder;
import pl.garbevio.client.comboclientmobile.engine.RecDataService;

import stubs.server.StandInServer;

/**
 * Runs a test against the stand-in back end on the address the app's resources name, with the
 * program's own Application (CustomAltTaxiApplication, from the manifest) as the host. The host's
 * part Robolectric leaves out is done here: the screens' bindService reaches the real services.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class ServerTest {
    protected StandInServer server;
    private final List<Service> hosted = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        newProcess();
        // another run on this machine may hold the port for a while: wait for it
        long end = System.currentTimeMillis() + 300000;
        while (server == null) {
            try {
                server = StandInServer.start(8765);
            } catch (IllegalStateException busy) {
                if (System.currentTimeMillis() > end) {
                    throw busy;
                }
                Thread.sleep(100);
            }
        }
        hostService(RentDataService.class);
        hostService(ObjInputStateDataService.class);
        hostService(NextReservationService.class);
        hostService(ReservationListService.class);
        hostService(RecDataService.class);
    }

    @After
    public void stopServer() {
        // Each hosted service is unbound, then destroyed, in the order it was hosted.
        for (Service service : hosted) {
            service.onUnbind(new Intent(service, service.getClass()));
            service.onDestroy();
        }
        server.stop();
    }

    /**
     * As a fresh start of the program: the settings singletons load again from this test's stored
     * preferences (Robolectric keeps the app's static fields from one test to the next, and work
     * left over from an earlier test must not load them from that test's context).
     */
    protected static void newProcess() throws Exception {
        // Both classes must keep a static field named instance, or getDeclaredField throws and
        // every test fails at setup.
        for (Class<?> type : new Class<?>[]{ConfirmationDialogBuilder.class, DeviceSettings.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Built again at once, so the singletons come from this test's application before anything
        // else reaches them.
        ConfirmationDialogBuilder.getInstance(RuntimeEnvironment.getApplication());
        DeviceSettings.getInstance(RuntimeEnvironment.getApplication());
        // the FileProvider keeps the folders of the process it first served
        Field paths = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
    }

    /** Creates the service and hands its binder to whoever binds it, as the system would. */
    protected <T extends Service> T hostService(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, type);
        T service = Robolectric.buildService(type, intent).create().get();
        // onBind runs once here; every later bind of this intent gets that same binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
        hosted.add(service);
        return service;
    }

    /** Runs the main looper, and lets background work run, until the condition holds. */
    protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        // In paused looper mode idle() runs only tasks already due and never moves the clock, so
        // delayed work does not run here; waitWithClock covers that. The 20 ms sleep gives
        // background threads time.
        long end = System.currentTimeMillis() + 15000;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more pass after the condition holds, so tasks posted by the work that made it true
        // have run before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A camera app on the phone, and the external storage mounted, as taking a photo needs. */
    protected static void installCameraApp() {
        android.content.pm.ResolveInfo cameraApp = new android.content.pm.ResolveInfo();
        cameraApp.activityInfo = new android.content.pm.ActivityInfo();
        cameraApp.activityInfo.packageName = "com.example.camera";
        // Any package and name do; the entry only has to make a lookup of ACTION_IMAGE_CAPTURE
        // find an activity.
        cameraApp.activityInfo.name = "Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
    }

    /**
     * Takes the next started intent off the queue, so each call uses one up. A missing or
     * different activity fails the test; otherwise it is built from that intent and taken through
     * setup.
     */
    protected static <T extends Activity> T nextStarted(Activity from, Class<T> type) {
        android.content.Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return org.robolectric.Robolectric.buildActivity(type, intent).setup().get();
    }
}
