/*
 * Drives the Bluetooth diagnostics device screen against a simulated BLE unit. Setup turns
 * Bluetooth LE on in the shadow adapter, hosts BluetoothLeService and installs a connection
 * interceptor that builds the unit's services, keeping `gatt`, `tx` and `received` for the tests.
 * `openDevice` goes from a faked scan on the list screen to a connected device screen. One test
 * sets a key, checks the encrypted, chunked command that reaches the unit, then feeds back an
 * encrypted answer in chunks and reads the decoded inputs. The other opens the command with no key
 * and checks that nothing is written.
 */
package pl.cysavo.pda.android.shared.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.testing.LoggedInTest;
import pl.garbevio.client.comboclientmobile.engine.BluetoothLeService;
import pl.garbevio.m.comboclientmobile.tools.AesHexCipher;

/** The diagnostics device screen talks to the car's Bluetooth unit: commands go out encrypted in chunks, inputs come back. */
public class BluetoothDeviceTest extends LoggedInTest {
    /**
     * Used both for the interceptor's remote device and for the faked scan result, so the row
     * clicked in `openDevice` connects to the intercepted unit.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Hex key typed into the key dialog; the test also uses it to decrypt what was sent and to
     * encrypt the unit's answer, so both sides must use the same value.
     */
    private static final String KEY = "00112233445566778899AABBCCDDEEFF";

    private BluetoothAdapter adapter;
    /**
     * Set by the interceptor when the screen connects and null before that; the test fires
     * notifications through its shadow callback.
     */
    private BluetoothGatt gatt;
    /** What the unit received on its write characteristic, chunk by chunk. */
    private final List<String> received = new ArrayList<>();
    /**
     * Notify-only characteristic of the third service: the test sets its value and then calls
     * onCharacteristicChanged to play the unit's output.
     */
    private BluetoothGattCharacteristic tx;

    /**
     * The interceptor must be installed before the screen connects, and the login runs last, once
     * Bluetooth is ready.
     */
    @Before
    public void bluetoothOn() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Declares BLE support in the shadow package manager so code that checks for the feature
        // finds it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        hostService(BluetoothLeService.class);
        // the unit: two other services, then the serial one with a notifying output and a writable input
        shadowOf(adapter.getRemoteDevice(ADDRESS)).setGattConnectionInterceptor(g -> {
            gatt = g;
            // Loops over three services; only the last (i == 2) gets characteristics, so the first
            // two are filler the app has to pass over.
            for (int i = 0; i < 3; i++) {
                // The anonymous class below can only capture an effectively final copy of the loop
                // counter.
                final int order = i;
                // the shadow keeps them in a hash set: their hashes keep the unit's order
                BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY) {
                    @Override
                    public int hashCode() {
                        return order;
                    }
                };
                if (i == 2) {
                    tx = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
                    service.addCharacteristic(tx);
                    // The override records each chunk the app writes before the base class stores
                    // it, so `received` holds the writes in order, one entry per write.
                    service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(),
                            BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE, 0) {
                        @Override
                        public boolean setValue(byte[] value) {
                            received.add(new String(value));
                            return super.setValue(value);
                        }
                    });
                }
                shadowOf(g).addDiscoverableService(service);
            }
        });
        logInAsAnna();
    }

    /**
     * Returns only after the device screen's log shows the connected message, so callers can press
     * buttons right away.
     */
    private BluetoothDiagnosticsDeviceActivity openDevice() throws Exception {
        BluetoothDiagnosticsListActivity list = Robolectric.buildActivity(BluetoothDiagnosticsListActivity.class).setup().get();
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(ShadowBluetoothDevice.newInstance(ADDRESS), -60, BluetoothDiagnosticsTest.iBeacon(0x10));
        RecyclerView rows = list.findViewById(AppResources.IdRes.recycler_view);
        waitUntil("the beacon in the list", () -> rows.getAdapter().getItemCount() == 1);
        // Without a measure and layout the RecyclerView creates no child views and getChildAt(0)
        // would be null.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        rows.getChildAt(0).performClick();
        // Advances the main looper 300 ms so delayed work posted by the click can run and start
        // the device screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitUntil("the device screen", () -> shadowOf(list).peekNextStartedActivity() != null);
        BluetoothDiagnosticsDeviceActivity device = nextStarted(list, BluetoothDiagnosticsDeviceActivity.class);
        waitUntil("the connection", () -> log(device).contains(device.getString(AppResources.StringRes.bluetooth_connected)));
        return device;
    }

    private static String log(BluetoothDiagnosticsDeviceActivity device) {
        return ((TextView) device.findViewById(AppResources.IdRes.log)).getText().toString();
    }

    private static String text(BluetoothDiagnosticsDeviceActivity device, int id) {
        return ((TextView) device.findViewById(id)).getText().toString();
    }

    @Test
    public void aCommandGoesOutEncryptedInChunksAndTheUnitsInputsShow() throws Exception {
        BluetoothDiagnosticsDeviceActivity device = openDevice();
        Toolbar toolbar = device.findViewById(AppResources.IdRes.toolbar);
        // Opens the encryption key dialog through the toolbar's settings item.
        toolbar.getMenu().performIdentifierAction(AppResources.IdRes.menu_settings, 0);
        waitUntil("the key dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(AppResources.IdRes.encKey_editText)).setText(KEY);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Drains the main looper so the dialog's positive-button handler has finished storing the
        // key before the command is pressed.
        shadowOf(Looper.getMainLooper()).idle();

        device.findViewById(AppResources.IdRes.open).performClick();
        // A trailing newline marks the end of a command, so the test waits until the joined chunks
        // end with one.
        waitUntil("the whole command at the unit", () -> String.join("", received).endsWith("\n"));
        String sent = String.join("", received);
        // A total above 20 characters, with no single chunk above 20, shows that the command was
        // split.
        assertTrue(sent.length() > 20);
        for (String chunk : received) {
            assertTrue(chunk.length() <= 20);
        }
        // The first trim drops the trailing newline before hex decoding; the second drops NUL
        // padding, since String.trim removes every char up to ' '.
        String command = AesHexCipher.aesDecrypt(AesHexCipher.fromHex(sent.trim()), AesHexCipher.fromHex(KEY)).trim();
        // Passing the command as the message shows the decrypted text if it does not match digits,
        // a space and "CU".
        assertTrue(command, command.matches("\\d+ CU"));

        // the unit answers with its input bytes, encrypted, in notifications of up to 20 characters
        byte[] plain = new byte[16];
        byte[] bs = "BS [0581]".getBytes();
        System.arraycopy(bs, 0, plain, 0, bs.length);
        // 16 bytes give 32 hex characters, plus the newline that ends the message: 33 characters.
        String answer = AesHexCipher.toHex(AesHexCipher.aesEncrypt(plain, AesHexCipher.fromHex(KEY))) + "\n";
        // 33 characters split into chunks at offsets 0 and 20, giving 20 and 13 characters, so the
        // app has to put two notifications back together.
        for (int i = 0; i < answer.length(); i += 20) {
            tx.setValue(answer.substring(i, Math.min(answer.length(), i + 20)).getBytes());
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx);
        }
        ((TabLayout) device.findViewById(AppResources.IdRes.tabs)).getTabAt(1).select();
        // input_9 changing to "1" shows that the answer has been decoded and displayed.
        waitUntil("the inputs", () -> "1".equals(text(device, AppResources.IdRes.input_9)));
        // The expected value matches ten fields in this fixed order: can_0 and can_2 are "1" and
        // all the others are "0".
        assertEquals("1010000000", text(device, AppResources.IdRes.can_0) + text(device, AppResources.IdRes.can_1)
                + text(device, AppResources.IdRes.can_2) + text(device, AppResources.IdRes.input_0) + text(device, AppResources.IdRes.input_1)
                + text(device, AppResources.IdRes.input_3) + text(device, AppResources.IdRes.input_4) + text(device, AppResources.IdRes.input_5)
                + text(device, AppResources.IdRes.input_6) + text(device, AppResources.IdRes.input_8));
        assertEquals("1", text(device, AppResources.IdRes.input_2));
    }

    @Test
    public void withoutAKeyNothingIsSentAndTheScreenAsksForOne() throws Exception {
        // the beacon names no car, so the server has no key for it and none was set
        BluetoothDiagnosticsDeviceActivity device = openDevice();
        device.findViewById(AppResources.IdRes.open).performClick();
        // The log reports "encrypt error" when no key is available.
        waitUntil("the key error", () -> log(device).contains("encrypt error"));
        // A further 500 ms of idling gives any delayed write time to arrive before the test checks
        // that none did.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(received.toString(), received.isEmpty());
    }
}
