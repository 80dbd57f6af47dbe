/*
 * Runs as a started service that other components reach through the static instance and that
 * reports to one static listener. Public calls such as setRangingUuid, setBeaconTarget,
 * pauseService, resumeService and sendCommand change the wanted state; connect, discovery and the
 * GATT callbacks, each re-posted to the main-thread handler, drive the actual link. Writes go one
 * at a time: notification descriptors first, then command chunks, one per onCharacteristicWrite.
 * Notifications are joined into lines in rxBuffer and handled by onLine, which updates inputState
 * or completes the single pending command.
 */
package pl.cysavo.pda.android.shared.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.UUID;

import pl.cysavo.pda.android.shared.data.ObjInputMapData;
import pl.cysavo.pda.android.shared.data.ObjInputMapElement;
import pl.cysavo.pda.android.shared.data.ObjInputStateData;
import pl.garbevio.m.comboclientmobile.tools.AesHexCipher;
import pl.garbevio.m.comboclientmobile.tools.BeaconScanner;

/**
 * Bluetooth car control. Ranges the car's beacon (Ranging) and, once a beacon target is set, keeps a
 * GATT connection to it (GattClient). Commands go to the writable notifying characteristic as
 * AES-encrypted hex lines ("seconds command", 16-byte blocks, '\n' terminated, as in
 * BleDeviceActivity); replies and input states come back as lines on the notifying characteristic.
 * Reply lines: "IN hex" carries the input bytes (decoded through the stored ObjInputMapData), a line
 * containing "ERR" rejects the pending command, any other line accepts it.
 * Started with startService; getInstance() is null while it is not running.
 */
public class BTCarControlService extends Service implements BeaconScanner.BeaconListener {

    private static final Logger logger = LoggerFactory.getLogger(BTCarControlService.class);
    private static final String PREFS = "bt_car_control";
    /**
     * Descriptor that onServicesDiscovered writes with ENABLE_NOTIFICATION_VALUE so the device
     * sends notifications.
     */
    private static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Most bytes per characteristic write; sendCommand splits the encoded line into pieces of this
     * size.
     */
    private static final int CHUNK = 20;

    public enum Mode { Ranging, GattClient }

    public interface CommandCallback {
        /** true: accepted, false: rejected or not connected, null: no reply in time. */
        void onResult(Boolean result);
    }

    public interface ServiceListener {
        void onBluetoothEnabled(boolean btEnabled);
        void onKeySettingChanged(int state);
        void onOperationStateChanged(String state);
        void onRangeUpdate(String uuid, double distance, boolean connected);
        void onMapSettingChanged(int state);
        void onRawData(String data);
        void onDeviceMessage(String str);
        void onReplyReceived(String str);
        void onInputStateChanged(ObjInputStateData inputStateData);
        void onConnectionChanged(boolean connected);
        void onBeaconChanged(String newBeaconUuid);
        void onServiceStarted();
        void onGattConnectFailed();
    }

    /**
     * Set in onCreate after the receiver is registered and cleared at the start of onDestroy.
     */
    private static BTCarControlService instance = null;
    /**
     * Only one listener is held; setting another replaces it and null silences all notifications.
     * Being static, it outlives a service instance.
     */
    private static ServiceListener listener = null;

    /**
     * Every GATT callback re-posts its work here, so connection state, rxBuffer and the pending
     * command are handled on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothAdapter adapter;
    private BeaconScanner scanner;
    private BluetoothGatt gatt;
    /**
     * The notifying characteristic that also accepts writes; commands are written to it. Null
     * until discovery finds one and after disconnect.
     */
    private BluetoothGattCharacteristic rxCharacteristic;
    /**
     * True only between a discovery that found the command characteristic and the next disconnect.
     */
    private boolean connected = false;
    /**
     * Set by pauseService; while set, Bluetooth coming on, setRangingUuid and the reconnect retry
     * start neither ranging nor connecting.
     */
    private boolean paused = false;
    private String rangingUuid;
    /**
     * Non-null means a GATT connection is wanted; it stays set across drops so reconnects keep
     * aiming at it.
     */
    private String targetAddress;

    private ObjInputMapData inputMap;
    /**
     * 16 bytes from a 32-hex-char key; null means lines are sent and read as plain text.
     */
    private byte[] encryptionKey;
    private ObjInputStateData inputState;
    /**
     * Holds a partial line between notifications until its '\n' arrives.
     */
    private final StringBuilder rxBuffer = new StringBuilder();
    /**
     * Chunks of encoded commands; the head stays queued until onCharacteristicWrite confirms it.
     * Its lock also guards descriptorQueue.
     */
    private final LinkedList<byte[]> writeQueue = new LinkedList<>();
    private final LinkedList<BluetoothGattDescriptor> descriptorQueue = new LinkedList<>();
    /**
     * At most one command waits for a reply; pendingTimeout is the runnable posted to end that
     * wait with null.
     */
    private CommandCallback pendingCallback;
    private Runnable pendingTimeout;

    public static BTCarControlService getInstance() {
        return instance;
    }

    public static void setListener(ServiceListener serviceListener) {
        listener = serviceListener;
    }

    /**
     * Intermediate states such as turning on or off are ignored. When Bluetooth comes back,
     * ranging and the connection are restored unless paused.
     */
    private final BroadcastReceiver adapterStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_ON) {
                notifyListener(l -> l.onBluetoothEnabled(true));
                if (!paused) resumeService();
            } else if (state == BluetoothAdapter.STATE_OFF) {
                stopRanging();
                disconnect();
                notifyListener(l -> l.onBluetoothEnabled(false));
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // A device without Bluetooth leaves adapter null, which makes isBluetoothEnabled false, so
        // ranging and connecting never start.
        adapter = manager != null ? manager.getAdapter() : null;
        loadSettings();
        registerReceiver(adapterStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        instance = this;
        // The listener learns the adapter state at start because the receiver reports only later
        // changes.
        notifyListener(l -> l.onBluetoothEnabled(isBluetoothEnabled()));
        notifyListener(ServiceListener::onServiceStarted);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the Intent is
        // not read.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients use getInstance().
        return null;
    }

    @Override
    public void onDestroy() {
        instance = null;
        stopRanging();
        disconnect();
        unregisterReceiver(adapterStateReceiver);
        super.onDestroy();
    }

    public boolean isConnected() {
        return connected;
    }

    public Mode getMode() {
        // GattClient whenever a target address is set, even before or between connections.
        return targetAddress != null ? Mode.GattClient : Mode.Ranging;
    }

    /** The last input state read over Bluetooth; null until one arrives and after a disconnect. */
    public ObjInputStateData getInputState() {
        return inputState;
    }

    public ArrayList<String> getRangingUuids() {
        ArrayList<String> uuids = new ArrayList<>();
        // Zero or one entry, upper-cased for the scanner's watch list.
        if (rangingUuid != null) uuids.add(rangingUuid.toUpperCase());
        return uuids;
    }

    /** A null uuid stops ranging. */
    public void setRangingUuid(String uuid) {
        rangingUuid = uuid;
        if (uuid == null) stopRanging();
        else if (!paused) startRanging();
    }

    /** Connects to the ranged device with this address; a null address drops the connection. */
    public void setBeaconTarget(int objId, String address) {
        // Example: setting the current target again is no change, so the link is kept and
        // connect() below returns at once because gatt is set; any other address, or null after an
        // address, drops the link and tells the listener.
        boolean changed = address == null ? targetAddress != null : !address.equals(targetAddress);
        targetAddress = address;
        if (changed) {
            disconnect();
            notifyListener(l -> l.onBeaconChanged(address));
        }
        if (address != null && !paused) connect();
    }

    /** Keeps the input map and the encryption key (32 hex chars) for later runs of the service. */
    public void storeSettings(Context context, ObjInputMapData map, String key) {
        // apply updates the in-memory preferences at once, so loadSettings below reads the new
        // values; a null map or key is stored as absent and loads as null.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("INPUT_MAP", map != null ? AesHexCipher.toHex(map.toBytes()) : null)
                .putString("ENC_KEY", key)
                .apply();
        loadSettings();
    }

    /** Stops ranging; with disconnect set the GATT connection is dropped too. */
    public void pauseService(boolean disconnect) {
        paused = true;
        stopRanging();
        // paused stays set until resumeService, and it also stops the automatic reconnect.
        if (disconnect) disconnect();
    }

    public void resumeService() {
        paused = false;
        if (rangingUuid != null) startRanging();
        // A connection that survived the pause is kept rather than reopened.
        if (targetAddress != null && gatt == null) connect();
    }

    /**
     * Answers false at once when there is no connection; otherwise waits timeoutMs for the reply
     * and answers null when none comes. A newer command replaces a pending one, which gets null.
     */
    public void sendCommand(String command, int timeoutMs, final CommandCallback callback) {
        // rxCharacteristic is null until discovery ends, so a link that is up but still
        // discovering also answers false.
        if (!connected || rxCharacteristic == null) {
            callback.onResult(false);
            return;
        }
        // The plain line is the Unix time in seconds, a space, then the command.
        String line = (System.currentTimeMillis() / 1000) + " " + command;
        byte[] data;
        try {
            data = encode(line);
        } catch (Exception e) {
            logger.warn("Command encryption failed", e);
            callback.onResult(false);
            return;
        }
        // Ends any earlier wait with null before this command takes the pending slot.
        completePending(null);
        pendingCallback = callback;
        pendingTimeout = () -> completePending(null);
        // If no reply line arrives within timeoutMs, completePending(null) runs; a reply removes
        // this runnable first.
        handler.postDelayed(pendingTimeout, timeoutMs);
        notifyListener(l -> l.onDeviceMessage(line));
        synchronized (writeQueue) {
            // Queued chunks mean a write is in progress and the onCharacteristicWrite chain sends
            // the new ones after them; only an idle queue needs a start here. Example: one 16-byte
            // encrypted block gives 32 hex chars plus '\n', 33 bytes, sent as chunks of 20 and 13.
            boolean idle = writeQueue.isEmpty();
            for (int offset = 0; offset < data.length; offset += CHUNK) {
                byte[] chunk = new byte[Math.min(CHUNK, data.length - offset)];
                System.arraycopy(data, offset, chunk, 0, chunk.length);
                writeQueue.add(chunk);
            }
            if (idle) writeNextChunk();
        }
    }

    @Override
    public void onBeaconDetected(String address, long distance) {
        notifyListener(l -> l.onRangeUpdate(address, distance, connected));
    }

    private boolean isBluetoothEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    private void startRanging() {
        if (!isBluetoothEnabled()) return;
        // Created only with Bluetooth on: BeaconScanner otherwise asks the user to enable it,
        // which a service cannot do.
        if (scanner == null) scanner = new BeaconScanner(this, this, -1, Looper.getMainLooper());
        // Applied on every call so a changed rangingUuid replaces the watched one.
        scanner.updateWatchList(getRangingUuids(), true);
        notifyListener(l -> l.onOperationStateChanged("ranging"));
    }

    private void stopRanging() {
        if (scanner != null) scanner.stopScan();
    }

    private void connect() {
        // Returns at once while a connection object exists, so repeated calls and the delayed
        // retry never open a second one.
        if (gatt != null || targetAddress == null || !isBluetoothEnabled()) return;
        try {
            // autoConnect is false, so one direct attempt is made; its failure arrives as
            // STATE_DISCONNECTED in gattCallback, which schedules the retry.
            gatt = adapter.getRemoteDevice(targetAddress).connectGatt(this, false, gattCallback);
            notifyListener(l -> l.onOperationStateChanged("connecting"));
        } catch (RuntimeException e) {
            // Invalid address or missing Bluetooth permission.
            logger.warn("GATT connect failed", e);
            gatt = null;
            notifyListener(ServiceListener::onGattConnectFailed);
        }
    }

    /**
     * Resets everything tied to one connection: command characteristic, queued writes, last input
     * state and the pending command, which gets null. targetAddress is kept.
     */
    private void disconnect() {
        if (gatt != null) {
            try {
                gatt.disconnect();
                gatt.close();
            } catch (RuntimeException e) {
                logger.warn("GATT close failed", e);
            }
            gatt = null;
        }
        rxCharacteristic = null;
        synchronized (writeQueue) {
            writeQueue.clear();
            descriptorQueue.clear();
        }
        inputState = null;
        completePending(null);
        // Notifies onConnectionChanged(false) only if the link had been reported up.
        setConnected(false);
    }

    private void setConnected(boolean value) {
        if (connected != value) {
            connected = value;
            notifyListener(l -> l.onConnectionChanged(value));
        }
    }

    private void writeNextChunk() {
        synchronized (writeQueue) {
            // Nothing is written until all descriptor writes are done, since a GATT client runs
            // one operation at a time. The head is only peeked; onCharacteristicWrite removes it.
            if (writeQueue.isEmpty() || gatt == null || rxCharacteristic == null || !descriptorQueue.isEmpty()) return;
            rxCharacteristic.setValue(writeQueue.peek());
            // If the write cannot start, every queued chunk is dropped and the pending command
            // ends through its timeout.
            if (!gatt.writeCharacteristic(rxCharacteristic)) writeQueue.clear();
        }
    }

    /** Writes the queued descriptors one at a time, then lets the command writes go. */
    private void writeNextDescriptor() {
        synchronized (writeQueue) {
            while (gatt != null && !descriptorQueue.isEmpty()) {
                // A started write returns here and goes on from onDescriptorWrite; a refused one
                // is dropped and the next is tried.
                if (gatt.writeDescriptor(descriptorQueue.peek())) return;
                descriptorQueue.poll();
            }
        }
        writeNextChunk();
    }

    private byte[] encode(String line) throws Exception {
        // Without a key the line goes out as UTF-8 text plus '\n'.
        if (encryptionKey == null) return (line + '\n').getBytes(Charset.forName("UTF-8"));
        byte[] plain = line.getBytes(Charset.forName("UTF-8"));
        // Rounds up to whole 16-byte blocks, zero-filled: 15 bytes become 16, 16 stay 16, 17
        // become 32.
        byte[] input = new byte[(plain.length + 15) / 16 * 16];
        System.arraycopy(plain, 0, input, 0, plain.length);
        // The cipher bytes are sent as hex, two characters per byte, ended by '\n'.
        return (AesHexCipher.toHex(AesHexCipher.aesEncrypt(input, encryptionKey)) + '\n').getBytes(Charset.forName("UTF-8"));
    }

    /**
     * Clears the pending state before calling back, so a callback that sends a new command sets up
     * a fresh wait.
     */
    private void completePending(Boolean result) {
        CommandCallback callback = pendingCallback;
        pendingCallback = null;
        if (pendingTimeout != null) handler.removeCallbacks(pendingTimeout);
        pendingTimeout = null;
        if (callback != null) callback.onResult(result);
    }

    // Runs on the main thread.
    private void onLine(String line) {
        if (encryptionKey != null) {
            try {
                // With a key, each line is hex of AES blocks; trim strips surrounding whitespace
                // and control characters such as the zero padding. A line that fails to decrypt is
                // dropped, so a waiting command ends by timeout.
                line = AesHexCipher.aesDecrypt(AesHexCipher.fromHex(line), encryptionKey).trim();
            } catch (Exception e) {
                logger.warn("Reply decryption failed", e);
                return;
            }
        }
        final String reply = line;
        // Input reports never complete the pending command; without a stored input map they are
        // ignored.
        if (reply.startsWith("IN ")) {
            byte[] bytes = AesHexCipher.fromHex(reply.substring(3).trim());
            if (inputMap != null) {
                inputState = decodeInputs(bytes);
                notifyListener(l -> l.onInputStateChanged(inputState));
            }
        } else {
            notifyListener(l -> l.onReplyReceived(reply));
            // Example: "OK", or any reply without "ERR", completes with true; "ERR 3" completes
            // with false.
            completePending(!reply.contains("ERR"));
        }
    }

    private ObjInputStateData decodeInputs(byte[] bytes) {
        ArrayList<Integer> bits = new ArrayList<>();
        // Bits are numbered least significant first within each byte: byte 0x05 gives
        // 1,0,1,0,0,0,0,0, so index 2 is set.
        for (int i = 0; i < bytes.length * 8; i++) bits.add((bytes[i / 8] >> (i % 8)) & 1);
        ObjInputMapData m = inputMap;
        ObjInputStateData s = new ObjInputStateData();
        s.SourceBytes = bytes;
        // Doors and windows are mapped as open inputs and inverted into the closed fields.
        s.DoorsClosed = !input(m.DoorsOpenElement, m.DoorsOpen, bits);
        s.WindowsClosed = !input(m.WindowsOpenElement, m.WindowsOpen, bits);
        s.EngineOff = input(m.EngineOffElement, m.EngineOff, bits);
        s.IgnitionOff = input(m.IgnitionOffElement, m.IgnitionOff, bits);
        s.StarterLock = input(m.StarterLockElement, m.StarterLock, bits);
        s.LocksOpen = input(m.LocksOpenElement, m.LocksOpen, bits);
        s.HazardLights = input(m.HazardLightsElement, m.HazardLights, bits);
        s.DippedBeam = input(m.DippedBeamElement, m.DippedBeam, bits);
        s.EngineHoodOpen = input(m.EngineHoodOpenElement, m.EngineHoodOpen, bits);
        s.AutoGearboxStateP = input(m.AutoGearBoxStatePElement, m.AutoGearBoxStateP, bits);
        return s;
    }

    /** The mapping element wins; otherwise the Integer names the input directly. */
    private static boolean input(ObjInputMapElement element, Integer index, ArrayList<Integer> bits) {
        if (element != null) return element.Evaluate(bits);
        // A missing or out-of-range index reads as false.
        return index != null && index >= 0 && index < bits.size() && bits.get(index) > 0;
    }

    private void loadSettings() {
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String map = prefs.getString("INPUT_MAP", null);
        String key = prefs.getString("ENC_KEY", null);
        inputMap = map != null ? ObjInputMapData.fromBytes(AesHexCipher.fromHex(map)) : null;
        // A key of any length but 32 hex chars is ignored, and traffic stays plain text.
        encryptionKey = key != null && key.length() == 32 ? AesHexCipher.fromHex(key) : null;
        // Reports 1 or 0 for whether a key and a map are loaded.
        notifyListener(l -> l.onKeySettingChanged(encryptionKey != null ? 1 : 0));
        notifyListener(l -> l.onMapSettingChanged(inputMap != null ? 1 : 0));
    }

    private interface ListenerCall { void call(ServiceListener l); }

    /** Delivers on the main thread; GATT callbacks arrive on a binder thread. */
    private void notifyListener(final ListenerCall call) {
        // Posting re-runs this method on the main thread and listener is read only then, so a
        // listener set in between gets the call.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (listener != null) call.call(listener);
        } else {
            handler.post(() -> notifyListener(call));
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            // g != gatt drops events from a connection already closed or replaced.
            handler.post(() -> {
                if (g != gatt) return;
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    notifyListener(l -> l.onOperationStateChanged("discovering"));
                    g.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Read before disconnect(), which sets connected false; if the link never
                    // reached connected, the attempt is reported as failed.
                    boolean wasConnected = connected;
                    disconnect();
                    if (!wasConnected) notifyListener(ServiceListener::onGattConnectFailed);
                    // The target stays set, so a dropped link is retried while the service runs.
                    if (!paused) handler.postDelayed(BTCarControlService.this::connect, 3000);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, int status) {
            handler.post(() -> {
                if (g != gatt) return;
                // Same roles as BleDeviceActivity: notifying characteristics send replies, the
                // one that also takes writes receives commands.
                for (BluetoothGattService service : g.getServices()) {
                    for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                        int props = c.getProperties();
                        // Only notifying characteristics are used; each gets notifications enabled
                        // locally and its descriptor queued for writing.
                        if ((props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) continue;
                        g.setCharacteristicNotification(c, true);
                        BluetoothGattDescriptor d = c.getDescriptor(CCC_DESCRIPTOR);
                        if (d != null) {
                            d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            synchronized (writeQueue) {
                                descriptorQueue.add(d);
                            }
                        }
                        // If several qualify, the last one found takes the commands.
                        if ((props & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) rxCharacteristic = c;
                    }
                }
                // Starts the descriptor writes; command chunks wait until all are done.
                writeNextDescriptor();
                // connected becomes true only with a command characteristic; otherwise the link
                // stays up but sendCommand answers false.
                setConnected(rxCharacteristic != null);
                notifyListener(l -> l.onOperationStateChanged(rxCharacteristic != null ? "connected" : "no command characteristic"));
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            handler.post(() -> {
                if (g != gatt) return;
                synchronized (writeQueue) {
                    // The head is removed whatever the status, so one failed descriptor does not
                    // hold back the rest.
                    descriptorQueue.poll();
                }
                writeNextDescriptor();
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            handler.post(() -> {
                synchronized (writeQueue) {
                    // Removes the chunk just written, which writeNextChunk left at the head,
                    // before the next one starts.
                    writeQueue.poll();
                }
                writeNextChunk();
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            // Read before posting, so the posted task works on this notification's bytes.
            final byte[] value = c.getValue();
            handler.post(() -> {
                if (value == null || g != gatt) return;
                String chunk = new String(value, Charset.forName("UTF-8"));
                // Every notification, including those on the command characteristic, is passed on
                // raw as hex.
                notifyListener(l -> l.onRawData(AesHexCipher.toHex(value)));
                // Data on the command characteristic is its acknowledgement, not a reply.
                if (c == rxCharacteristic) return;
                rxBuffer.append(chunk);
                int end;
                // Example: chunks "AB" then "CD\nEF" give the line "ABCD" and keep "EF" for the
                // next chunk; blank lines are skipped.
                while ((end = rxBuffer.indexOf("\n")) >= 0) {
                    String line = rxBuffer.substring(0, end).trim();
                    rxBuffer.delete(0, end + 1);
                    if (!line.isEmpty()) onLine(line);
                }
            });
        }
    };
}
