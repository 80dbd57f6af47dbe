/*
 * Manages one GATT connection and reports every result as a broadcast intent. Bound clients get
 * the service through LocalBinder, call initialize, then connect with an address. On connection
 * the callback starts service discovery; once services are found, clients can read them and enable
 * notifications or send writes. The gatt client and its address are shared state: connect reuses
 * or replaces them, disconnect keeps them, and unbinding closes them. Reads, writes and
 * notifications all come back as ACTION_DATA_AVAILABLE, tagged with the characteristic UUID.
 */
package pl.garbevio.client.comboclientmobile.engine;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.UUID;

import pl.garbevio.m.comboclientmobile.R;

/**
 * GATT client for one BLE device. Connection changes, discovered services, incoming and written
 * characteristic values, operation states and RSSI readings are sent out as broadcasts.
 */
public class BluetoothLeService extends Service {
    private static final String TAG = BluetoothLeService.class.getSimpleName();
    /**
     * Every action and extra name below is this prefix plus its own name, so receivers must use
     * the same full strings.
     */
    private static final String PREFIX = "com.example.bluetooth.le.";
    private static final String ACTION_GATT_CONNECTED = PREFIX + "ACTION_GATT_CONNECTED";
    private static final String ACTION_GATT_DISCONNECTED = PREFIX + "ACTION_GATT_DISCONNECTED";
    private static final String ACTION_GATT_SERVICES_DISCOVERED = PREFIX + "ACTION_GATT_SERVICES_DISCOVERED";
    private static final String ACTION_DATA_AVAILABLE = PREFIX + "ACTION_DATA_AVAILABLE";
    private static final String ACTION_OPERATION_STATE_CHANGED = PREFIX + "ACTION_OPERATION_STATE_CHANGED";
    private static final String ACTION_READ_REMOTE_RSSI = PREFIX + "ACTION_READ_REMOTE_RSSI";
    private static final String EXTRA_DATA = PREFIX + "EXTRA_DATA";
    private static final String EXTRA_DATA_SOURCE = PREFIX + "EXTRA_DATA_SOURCE";

    /**
     * Client Characteristic Configuration descriptor from the Bluetooth standard. Writing it turns
     * a characteristic's notifications or indications on or off at the remote device.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final IBinder binder = new LocalBinder();
    private BluetoothAdapter adapter;
    private BluetoothGatt gatt;
    private String address;

    /**
     * Returned from onBind, so an in-process client can cast the binder and call the service's
     * methods directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Discovery starts as soon as the link is up, and an operation-state broadcast
            // announces it first.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast(ACTION_GATT_CONNECTED);
                broadcastOperation(getString(R.string.ble_state_discovering_services));
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcast(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // A failed discovery is only logged; listeners get no broadcast for it.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcast(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                Log.w(TAG, "onServicesDiscovered status: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) broadcastData(c);
        }

        // A finished write is reported like incoming data on the written characteristic; the
        // chunked sender takes it as the acknowledgement of the packet.
        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) broadcastData(c);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            // Each notification also asks for an RSSI reading, which comes back in
            // onReadRemoteRssi.
            broadcastData(c);
            g.readRemoteRssi();
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The RSSI is sent as a decimal string in EXTRA_DATA.
                sendBroadcast(new Intent(ACTION_READ_REMOTE_RSSI).putExtra(EXTRA_DATA, String.valueOf(rssi)));
            }
        }
    };

    private void broadcast(String action) {
        sendBroadcast(new Intent(action));
    }

    private void broadcastOperation(String operation) {
        sendBroadcast(new Intent(ACTION_OPERATION_STATE_CHANGED).putExtra(EXTRA_DATA, operation));
    }

    private void broadcastData(BluetoothGattCharacteristic c) {
        // A null value sends nothing. Otherwise the bytes are decoded with the platform default
        // charset, and the source extra holds the characteristic UUID.
        byte[] value = c.getValue();
        if (value == null) return;
        sendBroadcast(new Intent(ACTION_DATA_AVAILABLE)
                .putExtra(EXTRA_DATA_SOURCE, c.getUuid().toString())
                .putExtra(EXTRA_DATA, new String(value)));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Closing and clearing the client on unbind makes the next connect build a fresh one.
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        return super.onUnbind(intent);
    }

    /** Returns false when the device has no Bluetooth adapter. */
    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // getSystemService can return null, which is treated like a missing adapter.
        adapter = manager != null ? manager.getAdapter() : null;
        return adapter != null;
    }

    public boolean isInitialized() {
        return adapter != null;
    }

    /** Connects to the device, reusing the existing GATT client when the address is the same. */
    public boolean connect(String deviceAddress) {
        // An uninitialized service or an invalid address fails at once, with no broadcast.
        if (adapter == null || deviceAddress == null || !BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
            return false;
        }
        broadcastOperation(getString(R.string.ble_state_connecting));
        // For the same address the existing client reconnects, and the result of gatt.connect is
        // returned.
        if (gatt != null && deviceAddress.equals(address)) {
            return gatt.connect();
        }
        // A client for a different address is closed before the new one replaces it.
        if (gatt != null) gatt.close();
        BluetoothDevice device = adapter.getRemoteDevice(deviceAddress);
        // autoConnect false makes a direct connection attempt, not a background wait for the
        // device.
        gatt = device.connectGatt(this, false, gattCallback);
        address = deviceAddress;
        // The address is stored even when connectGatt returned null, and false is then returned.
        return gatt != null;
    }

    public void disconnect() {
        // The client is kept after disconnecting, so a later connect to the same address reuses
        // it.
        if (gatt != null) gatt.disconnect();
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Null when no client exists; otherwise the services found by the last discovery.
        return gatt != null ? gatt.getServices() : null;
    }

    public void setNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        enableUpdates(characteristic, enabled, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    public void setIndication(BluetoothGattCharacteristic characteristic, boolean enabled) {
        enableUpdates(characteristic, enabled, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    }

    /**
     * Two steps are needed. setCharacteristicNotification only enables delivery to this client,
     * and the descriptor write asks the device to send updates. Disabling writes
     * DISABLE_NOTIFICATION_VALUE for both the notification and the indication case.
     */
    private void enableUpdates(BluetoothGattCharacteristic characteristic, boolean enabled, byte[] enableValue) {
        if (gatt == null) return;
        gatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        // A characteristic without the descriptor gets only the local setting.
        if (descriptor != null) {
            descriptor.setValue(enabled ? enableValue : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }

    public void writeString(BluetoothGattCharacteristic characteristic, String value) {
        // Encoded with the platform default charset.
        writeBytes(characteristic, value.getBytes());
    }

    public void writeBytes(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (gatt == null) return;
        // The value is staged on the characteristic, then the write is queued. Its completion
        // comes back through onCharacteristicWrite as a data broadcast. Without a client the call
        // does nothing.
        characteristic.setValue(value);
        gatt.writeCharacteristic(characteristic);
    }
}
