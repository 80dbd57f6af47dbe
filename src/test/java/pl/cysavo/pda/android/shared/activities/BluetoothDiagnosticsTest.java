/*
 * Tests the Bluetooth diagnostics list screen. A faked scan result must appear as one row, and
 * clicking that row starts the device screen with the scanned address. Stopping and restarting the
 * scan from the menu must still list what it finds. It also provides the advertisement builder
 * used by the other Bluetooth tests.
 */
package pl.cysavo.pda.android.shared.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;

import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.testing.FleetLogin;
import pl.cysavo.pda.android.testing.ServerTest;
import pl.garbevio.client.comboclientmobile.engine.BluetoothLeService;

public class BluetoothDiagnosticsTest extends ServerTest {
    private BluetoothAdapter adapter;

    /**
     * The same BLE setup as the device test, but logged in as a fleet user.
     */
    @Before
    public void bluetoothOn() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        hostService(BluetoothLeService.class);
        FleetLogin.logIn("marek", "fleet1");
    }

    /**
     * An iBeacon advertisement: flags, then Apple's manufacturer data with a uuid of 16 bytes counting
     * up from uuidStart, major 1, minor 2, tx -59.
     */
    static byte[] iBeacon(int uuidStart) {
        // 30 bytes in all: 9 header bytes, the uuid at offsets 9 to 24, and five bytes after it in
        // which only 26, 28 and 29 are set.
        byte[] r = new byte[30];
        byte[] head = {2, 1, 6, 26, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, r, 0, head.length);
        // The (byte) cast wraps values above 255; with uuidStart 0x10 the uuid runs from 0x10 to
        // 0x1F.
        for (int i = 0; i < 16; i++) r[9 + i] = (byte) (uuidStart + i);
        r[26] = 1;
        r[28] = 2;
        // -59 is stored as its two's-complement byte.
        r[29] = (byte) -59;
        return r;
    }

    private static RecyclerView list(BluetoothDiagnosticsListActivity activity) {
        return activity.findViewById(AppResources.IdRes.recycler_view);
    }

    @Test
    public void aScannedBeaconIsListedAndOpensTheDeviceScreen() throws Exception {
        BluetoothDiagnosticsListActivity activity = Robolectric.buildActivity(BluetoothDiagnosticsListActivity.class).setup().get();
        // Delivers the result to the LE scan callback the activity registered during setup.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55"), -60, iBeacon(0x10));
        waitUntil("the beacon in the list", () -> list(activity).getAdapter().getItemCount() == 1);

        RecyclerView rows = list(activity);
        // Measuring and laying out the list creates the row view that is clicked next.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        rows.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        waitUntil("the device screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        BluetoothDiagnosticsDeviceActivity device = nextStarted(activity, BluetoothDiagnosticsDeviceActivity.class);
        // The device screen reads the address from the "DEVICE_ADDRESS" extra.
        assertEquals("00:11:22:33:44:55", device.getIntent().getStringExtra("DEVICE_ADDRESS"));
    }

    @Test
    public void aScanStartedFromTheMenuListsWhatItFinds() throws Exception {
        BluetoothDiagnosticsListActivity activity = Robolectric.buildActivity(BluetoothDiagnosticsListActivity.class).setup().get();
        android.support.v7.widget.Toolbar toolbar = activity.findViewById(AppResources.IdRes.toolbar);
        // The menu is inflated after setup, so the test waits for the stop item before using it.
        waitUntil("the menu", () -> toolbar.getMenu().findItem(AppResources.IdRes.menu_stop) != null);
        // Stopping and then scanning again registers a new callback, and that callback receives
        // the result below. The address differs from the one in the first test.
        toolbar.getMenu().performIdentifierAction(AppResources.IdRes.menu_stop, 0);
        toolbar.getMenu().performIdentifierAction(AppResources.IdRes.menu_scan, 0);
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(ShadowBluetoothDevice.newInstance("00:11:22:33:44:66"), -60, iBeacon(0x10));
        waitUntil("the beacon in the list", () -> list(activity).getAdapter().getItemCount() == 1);
    }
}
