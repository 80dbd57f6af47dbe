/*
 * Base screen that drives one BLE device through BluetoothLeService. launch passes the device and
 * object through intent extras, and initContent binds the service. onListExpanded runs at once
 * when already logged in, or later from onReadyAfterLogin; it loads the object's input map and hex
 * AES key before trying to connect. Service broadcasts reach gattReceiver only between onResume
 * and onPause, and discovery fills characteristicMaps, which sendCommand and handleReceivedData
 * both index by serviceIndex. Outgoing commands are zero-padded, AES-encrypted and sent as hex,
 * while incoming notification chunks are buffered until a newline and then decrypted before the
 * abstract on* callbacks receive them.
 */
package pl.cysavo.pda.android.shared.activities;

import android.app.Activity;
import android.app.ActivityOptions;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.cysavo.pda.android.shared.client.ClientDataManager;
import pl.cysavo.pda.android.shared.data.ObjInputMapData;
import pl.cysavo.pda.android.shared.helpers.TimeUtils;
import pl.cysavo.pda.android.shared.request.BaseEngine;
import pl.garbevio.client.comboclientmobile.engine.BluetoothLeService;
import pl.garbevio.m.comboclientmobile.tools.AesHexCipher;
import pl.garbevio.m.comboclientmobile.tools.BeaconScanner;
import pl.garbevio.m.comboclientmobile.tools.BleChunkedSender;

public abstract class BleDeviceActivity extends StartupActivity {
	private static final String logTag = BleDeviceActivity.class.getSimpleName();

	protected String deviceName;
	protected String deviceAddress;
	protected int serviceIndex;
	protected BluetoothLeService bluetoothService;
	protected boolean connected = false;
	protected boolean loadRequested = false;

	/**
	 * Collects notification fragments from the TX characteristic until a chunk holding a newline
	 * completes a message; it is replaced with an empty builder on connect, after each completed
	 * message and after a decrypt failure.
	 */
	private StringBuilder rxBuffer = new StringBuilder();
	// Posts a keep alive packet every 10 seconds while connected
	private Handler handler = null;

	/**
	 * Filled by the input map load in onListExpanded; it stays null until that asynchronous result
	 * arrives.
	 */
	protected ObjInputMapData inputMap = null;
	protected int objId;
	protected String objName;
	/**
	 * Raw key bytes decoded from the hex string loaded in onListExpanded; while null, sendCommand
	 * only echoes and TX data is passed on without decryption.
	 */
	protected byte[] encryptionKey = null;

	protected Object lock = new Object(); // Object used for synchronization when accessing services and characteristics

	/**
	 * One map per GATT service, in the order discovery returned them, keyed "CHARACTERISTIC_TX" or
	 * "CHARACTERISTIC_RX"; serviceIndex selects the map used for sending and for matching incoming
	 * data.
	 */
	protected ArrayList<HashMap<String, BluetoothGattCharacteristic>> characteristicMaps = new ArrayList<HashMap<String,BluetoothGattCharacteristic>>();

	/**
	 * Writes outgoing hex text to the RX characteristic; its awaiting-ack flag is cleared whenever
	 * data arrives from that characteristic.
	 */
	protected BleChunkedSender commandWriter = new BleChunkedSender();

	private static final String DEVICE_NAME = "DEVICE_NAME";
	private static final String DEVICE_ADDRESS = "DEVICE_ADDRESS";
	private static final String SERVICE_INDEX = "SERVICE_INDEX";

	/**
	 * Starts targetActivity with the extras that initContent reads back; on Lollipop and later it
	 * passes scene transition options, otherwise an empty Bundle.
	 */
	public static void launch(Activity activity, Class<? extends BleDeviceActivity> targetActivity, String deviceName, String deviceAddress, int objId, String objName) {
		Intent intent = new Intent(activity, targetActivity);
		Bundle options;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			options = ActivityOptions.makeSceneTransitionAnimation(activity).toBundle();
		} else {
			options = new Bundle();
		}
		intent.putExtra(DEVICE_NAME, deviceName);
		intent.putExtra(DEVICE_ADDRESS, deviceAddress);
		intent.putExtra(SERVICE_INDEX, 2);
		intent.putExtra("OBJID", objId);
		intent.putExtra("OBJNAME", objName);
		activity.startActivity(intent, options);
	}

	// Code to manage Service lifecycle.
	protected final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			// The binder is cast to BluetoothLeService.LocalBinder, so the service must be bound
			// in this process, as initContent does.
			bluetoothService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			// If initialization fails the activity is finished, so no connection is attempted.
			if (!bluetoothService.initialize()) {
				Log.e(logTag, "Unable to initialize Bluetooth");
				finish(); // stop the activity
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Cleared so onResume and the connect loop skip the service until it is bound again.
			bluetoothService = null;
		}
	};

	// Handles various events fired by the Service.
	private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Dispatches on the action string; the actions match makeGattIntentFilter, so an
			// action added there needs a branch here.
			final String action = intent.getAction();
			if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED"
					.equals(action)) {
				// onConnectionChanged runs before scheduleKeepAlive, so any change a subclass
				// makes to connected there is seen by the keep-alive check; rxBuffer is reset so
				// fragments from an earlier link are dropped.
				onConnectionChanged(true);
				scheduleKeepAlive();
				rxBuffer = new StringBuilder();
			} else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"
					.equals(action)) {
				connected = false;
				onConnectionChanged(false);
			} else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {
				discoverCharacteristics(bluetoothService
						.getSupportedGattServices());
			} else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE"
					.equals(action)) {
				// The source extra is the UUID string of the sending characteristic, which
				// handleReceivedData compares against the RX and TX entries.
				handleReceivedData(
						intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA_SOURCE"),
						intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA"));
			} else if ("com.example.bluetooth.le.ACTION_OPERATION_STATE_CHANGED".equals(action)) {
				onOperationStateChanged(intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA"));
			} else if ("com.example.bluetooth.le.ACTION_READ_REMOTE_RSSI".equals(action)) {
				// The RSSI extra is a decimal string parsed with Integer.parseInt; it and the
				// fixed -60 go to BeaconScanner.rssiToDistance, and the result goes to
				// onNumericValue.
				double distanceMeters = BeaconScanner.rssiToDistance(-60, Integer.parseInt(intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA")), false);
				onNumericValue(distanceMeters);
			}
		}
	};

	/**
	 * Registered in onResume for the six actions gattReceiver handles.
	 */
	protected static IntentFilter makeGattIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter
				.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter
				.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter
				.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_OPERATION_STATE_CHANGED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_READ_REMOTE_RSSI");
		return intentFilter;
	}

	/**
	 * Posts one runnable 10000 ms ahead; each run sends a "<seconds> KA" command and reposts
	 * itself, so the chain stops at the first run that finds connected false, no service or no
	 * handler, for example after onDestroy clears connected.
	 */
	private void scheduleKeepAlive() {
		if (connected && bluetoothService != null && handler != null) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (connected && bluetoothService != null && handler != null) {
						// Send keep alive packet
						sendCommand(serviceIndex, TimeUtils.currentTimeSeconds()+" KA", encryptionKey);
						scheduleKeepAlive();
					}
				}
			}, 10000);
		}
	}

	@Override
	protected void onReadyAfterLogin() {
		// Runs the object load and connect in onListExpanded, then lets the subclass react through
		// onListCollapsed.
		onListExpanded();

		onListCollapsed();
	}

	protected abstract void onConnectionChanged(boolean isConnected);

    protected abstract void onOperationStateChanged(String operationName);
	
	protected abstract void onMessageReceived(String message);

    protected abstract void onRxData(String rawData);

    protected abstract void onTxData(String rawData);

    protected abstract void onNumericValue(double value);

	/**
	 * Sends a command via the BLE serial interface; access is synchronized on the lock object.
	 * The command is only transmitted when an encryption key is set, but it is always echoed.
	 */
	protected void sendCommand(int serviceIndex, String str, byte[] key) {
		synchronized (lock) {
			// A serviceIndex outside the discovered services is ignored; launch always passes 2, so
			// nothing is sent until discovery has produced at least three services.
			if (serviceIndex > -1 && serviceIndex < characteristicMaps.size() && characteristicMaps.get(serviceIndex).containsKey("CHARACTERISTIC_RX")) {
				BluetoothGattCharacteristic rxCharacteristic = characteristicMaps.get(serviceIndex).get("CHARACTERISTIC_RX");
				if (key != null) {
					try {
						// Pad the input to a multiple of the 16 byte AES block size
						int totalBlocksNeeded = str.getBytes().length / 16;
						if (str.getBytes().length % 16 > 0) {
							totalBlocksNeeded +=1;
						}
						byte[] input = new byte[totalBlocksNeeded * 16];
						ByteBuffer dataInput = ByteBuffer.wrap(input);
						dataInput.put(str.getBytes());
						// The zero-filled array is encrypted, not the string itself, so the
						// trailing zero bytes are part of the cipher text.
						byte[] encrypted = AesHexCipher.aesEncrypt(input, key);
						// A newline ends the hex text, the same marker handleReceivedData looks
						// for on incoming messages.
						String encryptedHex = AesHexCipher.toHex(encrypted) + '\n';
						commandWriter.sendText(bluetoothService, rxCharacteristic, encryptedHex);
					} catch (Exception e) {
						// Any failure while encrypting or sending is reported through
						// onMessageReceived, because a null source is routed there.
						handleReceivedData(null, "encrypt error. Set 32 chars hex string as encryption key");
						e.printStackTrace();
					}
				}
				// echo
				handleReceivedData(null, str);
			}
		}
	}

	@Override
	protected final void initContent(Bundle savedInstanceState) {

		// Extras come from launch; a missing SERVICE_INDEX or OBJID becomes -1.
		Intent intent = getIntent();
		deviceName = intent.getStringExtra(DEVICE_NAME);
		deviceAddress = intent.getStringExtra(DEVICE_ADDRESS);
		serviceIndex= intent.getIntExtra(SERVICE_INDEX, -1);
		objId = intent.getIntExtra("OBJID", -1);
		objName = intent.getStringExtra("OBJNAME");

		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		// Binding is asynchronous, so bluetoothService stays null until onServiceConnected runs.
		bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);

		tryAutoLogin(savedInstanceState);
		
		// Created on the thread running initContent, so the runnables posted by scheduleKeepAlive
		// run on that thread's looper.
		handler = new Handler();

		// If we are already connected to server, we call this method immediately,
		// in other case we will call it after auto login in onReadyAfterLogin
		if (ClientDataManager.getInstance().isLoggedIn()) {
			// The loadRequested flag in onListExpanded keeps this call and the later one from
			// onReadyAfterLogin from loading twice.
			onListExpanded();
		}
	}

    /**
     * A null source marks local text such as echoes and error notes, routed to onMessageReceived.
     * Otherwise the source UUID picks RX data, shown as hex with the ack flag cleared, or TX data,
     * collected into whole messages.
     */
    protected void handleReceivedData(String source, String extraData) {
		if (extraData != null) {
            if (source == null) { //Outgoing data
                onMessageReceived(extraData);
            } else {
                if (characteristicMaps.get(serviceIndex).containsKey("CHARACTERISTIC_RX")
                        && source.equals(characteristicMaps.get(serviceIndex).get("CHARACTERISTIC_RX").getUuid().toString())) {
                    // The bytes of the received string are hex-encoded for display rather than
                    // decoded.
                    String hex = AesHexCipher.toHex(extraData.getBytes());
                    onRxData(hex);
                    commandWriter.setAwaitingAck(false);
                } else if (characteristicMaps.get(serviceIndex).containsKey("CHARACTERISTIC_TX")
                        && source.equals(characteristicMaps.get(serviceIndex).get("CHARACTERISTIC_TX").getUuid().toString())) {
                    boolean completed = false;
                    if (encryptionKey != null) {
                        // Find the end of transmission
                        if (extraData.contains("\n")) {
                            completed = true;
                            extraData = extraData.replace("\n", "");
                        }
                        try {
                            rxBuffer.append(extraData);
                            if (completed) {
                                // The buffer must hold a complete hex string of cipher blocks;
                                // malformed or partial input throws and lands in the catch below.
                                String str = AesHexCipher.aesDecrypt(AesHexCipher.fromHex(rxBuffer.toString()), encryptionKey);
                                onTxData(str);
                                Log.d(logTag, "TxData: " + rxBuffer.toString());
                                rxBuffer = new StringBuilder();
                            }
                        } catch (Exception e) {
                            onTxData("decrypt error");
                            rxBuffer = new StringBuilder();
                            e.printStackTrace();
                        }
                    } else {
                        // Without a key the newline is kept, so onTxData receives the plain text
                        // including its line end.
                        rxBuffer.append(extraData);
                        if (rxBuffer.toString().contains("\n")) {
                            onTxData(rxBuffer.toString());
                            rxBuffer = new StringBuilder();
                        }
                    }
                }
            }
		}
    }

	/**
	 * For each service a map is built and appended even when empty, so list positions line up with
	 * the service list. A NOTIFY characteristic gets notifications and the TX key, but with WRITE
	 * as well its key becomes RX instead; a write-only one gets no key, and a later characteristic
	 * with the same key replaces the earlier one.
	 */
	protected void discoverCharacteristics(List<BluetoothGattService> gattServices) {
		if (gattServices == null) return;

		// A fresh list replaces the old one, so maps from a previous discovery are dropped.
		characteristicMaps = new ArrayList<>();

		for (BluetoothGattService gattService : gattServices) {
			List<BluetoothGattCharacteristic> gattCharacteristics =
					gattService.getCharacteristics();
			HashMap<String, BluetoothGattCharacteristic> uuidDescs = new HashMap<>();
			// Loops through available Characteristics.
			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				int prop = gattCharacteristic.getProperties();
				String key = "";
				if ((prop & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
					key = "CHARACTERISTIC_TX";
					bluetoothService.setNotification(gattCharacteristic, true);
					try {
						// Blocks the receiving thread for 100 ms after each notification request
						// before the next characteristic is handled.
						Thread.sleep(100);
					} catch (InterruptedException e) {
						Log.d(logTag, "Thread interrupted: " + e.toString());
					}
				}
				if ((prop & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
					// Indication is enabled regardless of the key, so an indicate-only
					// characteristic is subscribed but not stored.
					bluetoothService.setIndication(gattCharacteristic, true);
				}
				if ((prop & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0 &&
						key.equals("CHARACTERISTIC_TX")
						) {
					key = "CHARACTERISTIC_RX";
				}

				if (!key.equals("")) {
					uuidDescs.put(key, gattCharacteristic);
				}
			}
			characteristicMaps.add(uuidDescs);		}
	}

	protected abstract void tryAutoLogin(Bundle savedInstanceState);

	protected abstract void onListCollapsed();

	protected void onListExpanded() {

		// Only the first call proceeds until onDestroy resets the flag.
		if (loadRequested) {
			return;
		} else {
			loadRequested = true;
		}

		// Loads the input map for the selected object
		ClientDataManager.getInstance().loadObjInputMap(objId, new BaseEngine.ResultCallback<ObjInputMapData>() {
			@Override
			public void onResult(ObjInputMapData result) {
				inputMap = result;
			}

			@Override
			public void onDone() {
			}

			@Override
			public void onError(int errorCode) {
			}
		});

		// The connect loop is in this callback's onDone, so connecting starts only after the key
		// request finishes.
		ClientDataManager.getInstance().loadEncryptionKey(objId, new BaseEngine.ResultCallback<String>() {
			@Override
			public void onResult(String result) {
				if (result != null) {
					// A null result leaves any earlier key in place.
					encryptionKey = AesHexCipher.fromHex(result);
				}
			}

			@Override
			public void onDone() {
				// Tries to connect to the device up to 10 times
				if (bluetoothService != null) {
					// Up to 10 attempts, each initializing the service if needed, calling connect
					// and stopping once connected is true, otherwise sleeping 500 ms; a device
					// that never connects costs 10 connect calls and about 5 s of blocking.
					int trial = 0;
					while (trial < 10) {
						if (!bluetoothService.isInitialized()) {
							bluetoothService.initialize();
						}

						bluetoothService.connect(deviceAddress);
						if (connected) {
							break;
						} else try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						trial += 1;
					}
					Log.d(logTag, "Connect request result=" + connected);
				}
			}

			@Override
			public void onError(int errorCode) {

			}
		});
	}

	/**
	 * Each command is the current seconds value, a space and a code, sent on serviceIndex with the
	 * loaded key.
	 */
	public void sendCmdCu() {
		sendCommand(serviceIndex, TimeUtils.currentTimeSeconds()+" CU", encryptionKey);
	}

	public void sendCmdCl() {
		sendCommand(serviceIndex, TimeUtils.currentTimeSeconds() + " CL", encryptionKey);
	}

	public void sendCmd1() {
		sendCommand(serviceIndex, TimeUtils.currentTimeSeconds() + " 1", encryptionKey);
	}

	public void sendCmd2() {
		sendCommand(serviceIndex, TimeUtils.currentTimeSeconds() + " 2", encryptionKey);
	}

	@Override
	protected void onDestroy() {
		// Clearing connected first makes the next keep-alive run stop instead of reposting.
		connected = false;
		super.onDestroy();
		unbindService(serviceConnection);
		bluetoothService = null;
		// Reset so onListExpanded can run again on this instance.
		loadRequested = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the registration in onResume, so broadcasts are handled only while the
		// activity is resumed.
		unregisterReceiver(gattReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(gattReceiver, makeGattIntentFilter());
		// If the binding has not completed yet, no connect is made here.
		if (bluetoothService != null) {
			if (!bluetoothService.isInitialized()) {
				bluetoothService.initialize();
			}
			boolean result = bluetoothService.connect(deviceAddress);
			Log.d(logTag, "Connect request result=" + result);
		}
	}
}
