/*
 * Tests the car control screen's open-locks command on two routes. For car 104, a simulated BLE
 * unit is found through its beacon and connected. The command then goes to the unit encrypted, the
 * unit's encrypted "OK" closes the confirmation popup, and the car stays Locked on the server. For
 * car 101, with no Bluetooth set up, the same menu action unlocks the car on the server. Both
 * tests run logged in as a fleet user with RecDataService hosted.
 */
package pl.cysavo.pda.android.shared.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.Toolbar;
import android.os.Looper;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import pl.cysavo.pda.android.alttaxishared.api.AltTaxiApi;
import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.shared.client.ClientDataManager;
import pl.cysavo.pda.android.shared.services.BTCarControlService;
import pl.cysavo.pda.android.testing.FleetLogin;
import pl.cysavo.pda.android.testing.ServerTest;
import pl.garbevio.client.comboclientmobile.engine.RecDataService;
import pl.garbevio.m.comboclientmobile.tools.AesHexCipher;

public class CarControlActivityTest extends ServerTest {
    // car 104's unit: its beacon (uuid 20212223-...-2E2F, major 1, minor 2) is in the car's ObjExtName, its key on the server
    private static final String ADDRESS = "00:11:22:33:44:66";
    /**
     * Must match the key the server holds for car 104; the test uses it to decrypt the command and
     * to encrypt the unit's reply.
     */
    private static final String KEY = "0F1E2D3C4B5A69788796A5B4C3D2E1F0";

    @Before
    public void logIn() throws Exception {
        hostService(RecDataService.class);
        FleetLogin.logIn("marek", "fleet1");
    }

    /**
     * Returns the most recently shown popup, which here is the confirmation asked after
     * open_locks.
     */
    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void connectedOverBluetoothTheOpenCommandGoesToTheUnitNotTheServer() throws Exception {
        // Bluetooth LE is enabled only in this test, so the server test below runs without it.
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // One-element arrays act as holders the interceptor lambda can fill, since it can only
        // capture effectively final locals.
        List<String> received = new ArrayList<>();
        BluetoothGattCharacteristic[] replies = new BluetoothGattCharacteristic[1];
        BluetoothGatt[] unit = new BluetoothGatt[1];
        // One service: a notify-only characteristic for replies and a writable one that records
        // every write in `received`.
        shadowOf(adapter.getRemoteDevice(ADDRESS)).setGattConnectionInterceptor(g -> {
            unit[0] = g;
            BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            replies[0] = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            service.addCharacteristic(replies[0]);
            service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE, 0) {
                @Override
                public boolean setValue(byte[] value) {
                    received.add(new String(value));
                    return super.setValue(value);
                }
            });
            shadowOf(g).addDiscoverableService(service);
        });
        // the key and input map come through the engine session that LoginActivity opens after the login
        AltTaxiApi.login(ClientDataManager.getInstance().getLoginModel(), ClientDataManager.getInstance().getServerUrl(),
                ClientDataManager.getInstance().getStartupData());
        // the service the screen starts
        ServiceController<BTCarControlService> service = Robolectric.buildService(BTCarControlService.class).create();
        // The finally block destroys the service even if a wait or an assertion fails.
        try {
            // The "objId" extra selects car 104, whose beacon and key the screen uses.
            CarControlActivity activity = Robolectric.buildActivity(CarControlActivity.class,
                    new Intent(app, CarControlActivity.class).putExtra("objId", 104)).setup().get();
            TextView btState = activity.findViewById(AppResources.IdRes.btStateTextView);
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            // The screen registers its scan callback asynchronously, so the test waits for it
            // before delivering a result.
            waitUntil("the scan for the car's beacon", () -> !shadowOf(scanner).getScanCallbacks().isEmpty());
            // iBeacon(0x20) gives uuid bytes 0x20 to 0x2F, matching the car's beacon described
            // above; RSSI -60, timestamp 0.
            shadowOf(scanner).getScanCallbacks().iterator().next().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                    new ScanResult(ShadowBluetoothDevice.newInstance(ADDRESS), ScanRecord.parseFromBytes(BluetoothDiagnosticsTest.iBeacon(0x20)), -60, 0));
            waitUntil("the beacon found", () -> btState.getText().toString().equals(activity.getString(AppResources.StringRes.bt_state_beacon_found)));

            Toolbar toolbar = activity.findViewById(AppResources.IdRes.toolbar);
            toolbar.getMenu().performIdentifierAction(AppResources.IdRes.btConnect, 0);
            // The interceptor sets unit[0] once the screen opens the GATT connection.
            waitUntil("the link to the unit", () -> unit[0] != null);
            // Reports the connection to the app's GATT callback so the screen moves to the
            // connected state.
            shadowOf(unit[0]).notifyConnection(ADDRESS);
            waitUntil("the connection", () -> btState.getText().toString().equals(activity.getString(AppResources.StringRes.bt_state_connected)));

            toolbar.getMenu().performIdentifierAction(AppResources.IdRes.open_locks, 0);
            PopupWindow popup = latestPopup();
            // Confirms the open-locks question in the popup.
            popup.getContentView().findViewById(AppResources.IdRes.answerYesButton).performClick();
            waitUntil("the command at the unit", () -> String.join("", received).endsWith("\n"));
            // Trimming as in the device test: the newline before hex decoding, then the NUL
            // padding after decrypting.
            String command = AesHexCipher.aesDecrypt(AesHexCipher.fromHex(String.join("", received).trim()), AesHexCipher.fromHex(KEY)).trim();
            assertTrue(command, command.matches("\\d+ CU"));

            // the unit accepts it
            byte[] ok = new byte[16];
            // "OK" takes the first 2 bytes of a zero-filled 16-byte block.
            System.arraycopy("OK".getBytes(), 0, ok, 0, 2);
            // The whole 33-character reply goes out as one notification, not in chunks.
            replies[0].setValue((AesHexCipher.toHex(AesHexCipher.aesEncrypt(ok, AesHexCipher.fromHex(KEY))) + "\n").getBytes());
            shadowOf(unit[0]).getGattCallback().onCharacteristicChanged(unit[0], replies[0]);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // The popup closes once the unit's confirmation has been handled.
            waitUntil("the command confirmed", () -> !popup.isShowing());
            // The car is still Locked on the server, which shows the command went over Bluetooth
            // only.
            assertTrue(server.store().carState(104, "Locked"));
        } finally {
            service.destroy();
        }
    }

    @Test
    public void openLocksFromTheMenuOpensTheCarOnTheServer() throws Exception {
        CarControlActivity activity = Robolectric.buildActivity(CarControlActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CarControlActivity.class).putExtra("objId", 101)).setup().get();
        Toolbar toolbar = activity.findViewById(AppResources.IdRes.toolbar);
        // Waits until the toolbar menu has been inflated with the open_locks item.
        waitUntil("the menu", () -> toolbar.getMenu().findItem(AppResources.IdRes.open_locks) != null);

        toolbar.getMenu().performIdentifierAction(AppResources.IdRes.open_locks, 0);
        PopupWindow popup = latestPopup();
        popup.getContentView().findViewById(AppResources.IdRes.answerYesButton).performClick();

        // Without a Bluetooth connection the command reaches the server, which clears the car's
        // Locked state.
        waitUntil("the car opened", () -> !server.store().carState(101, "Locked"));
        waitUntil("the command confirmed", () -> !popup.isShowing());
        assertFalse(server.store().carState(101, "Locked"));
    }
}
