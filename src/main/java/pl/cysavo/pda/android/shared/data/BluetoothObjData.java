/*
 * Holds one scanned Bluetooth LE device and what its advertising record says. The constructor and
 * update both parse the raw scan record again, which sets bluetoothId and an estimated distance
 * from the first iBeacon or Eddystone UID structure found. Objects count as equal by device
 * address alone, the search filter matches on that address, and setData attaches an object id and
 * name that getId then reports.
 */
package pl.cysavo.pda.android.shared.data;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.neovisionaries.bluetooth.ble.advertising.ADPayloadParser;
import com.neovisionaries.bluetooth.ble.advertising.ADStructure;
import com.neovisionaries.bluetooth.ble.advertising.Eddystone;
import com.neovisionaries.bluetooth.ble.advertising.EddystoneUID;
import com.neovisionaries.bluetooth.ble.advertising.IBeacon;

import java.util.List;

import pl.garbevio.m.comboclientmobile.base.Searchable;
import pl.garbevio.m.comboclientmobile.tools.BeaconScanner;

public class BluetoothObjData implements Searchable {

	protected static final String TAG = BluetoothObjData.class.getName();
	protected long distance;
	protected String deviceName;
	protected String deviceAddress;
	protected byte[] scanRecord;
	protected int rssi = 0;
	protected int unusedFlags = 0;
	/**
	 * Stays null until a record with an iBeacon or Eddystone UID structure has been parsed.
	 */
	protected String bluetoothId = null;
	protected int objId;
	protected String objName;

	public BluetoothObjData(BluetoothDevice device, int rssi, byte[] scanRecord) {
		this.deviceName = device.getName();
		this.deviceAddress = device.getAddress();
		this.rssi = rssi;
		this.scanRecord = scanRecord;
		parseScanRecord();
	}

	private void parseScanRecord() {
		try {
			List<ADStructure> structures = ADPayloadParser.getInstance().parse(this.scanRecord);
			int major = -1;
			int minor = -1;
			// -1 stands for "not set"; the distance call below tests major and minor for it.
			int txPower = -1;
			// Use the first iBeacon or Eddystone UID structure of the record
			String txAddress = null;
			for (ADStructure structure : structures) {
				if (structure instanceof IBeacon) {
					// iBeacon
					IBeacon iBeacon = (IBeacon) structure;
					txAddress = iBeacon.getUUID().toString().toUpperCase();
					major = iBeacon.getMajor();
					minor = iBeacon.getMinor();
					txPower = iBeacon.getPower();
					break;
				} else if (structure instanceof Eddystone) {
					if (structure instanceof EddystoneUID) {
						EddystoneUID edd = (EddystoneUID) structure;
						txAddress = edd.getBeaconIdAsString().toUpperCase();
						txPower = edd.getTxPower();
						break;
					}
				}
			}

			// With no matching structure, bluetoothId and distance keep their earlier values, so
			// an update with a plain record does not clear them.
			if (txAddress != null) {
				// The id is the UUID or beacon id with major and minor joined by semicolons; for
				// Eddystone UID this gives the form "X;-1;-1".
				this.bluetoothId = (txAddress + ";" + major + ";" + minor).toUpperCase();
				// Eddystone frames carry no major/minor
				this.distance = (long) BeaconScanner.rssiToDistance(txPower, rssi, major == -1 && minor == -1);
			}
		} catch (Exception e) {
			// Parse failures are only logged and leave the earlier values in place.
			Log.e(TAG, "parse scanRecord error: " + e.toString());
		}
	}

	@Override
	public boolean equals(Object other) {
		boolean equals = false;
		if (other != null) {
			// isAssignableFrom lets subclass instances compare equal to this class by address.
			if (BluetoothObjData.class.isAssignableFrom(other.getClass())) {
				BluetoothObjData otherBt = (BluetoothObjData)other;
				equals =
					this.deviceAddress == null
						? otherBt.deviceAddress == null
						: this.deviceAddress.equals(otherBt.deviceAddress);
			}
		}

		return equals;
	}

	public String getBluetoothID() {
		return bluetoothId;
	}

	public String getDeviceAddress() {
		return deviceAddress;
	}

	public long getDistance() {
		return distance;
	}

	@Override
	public long getId() {
		return objId;
	}

	public int getObjId() {
		return objId;
	}

	public String getObjName() {
		return objName;
	}

	@Override
	public boolean meetsCondition(CharSequence filterText) {
		// Both sides are upper-cased, so the address match ignores case.
		filterText = filterText.toString().toUpperCase();
		return deviceAddress.toUpperCase().contains(filterText);
	}

	public void setData(int objId, String objName) {
		this.objId = objId;
		this.objName = objName;
	}

	public void update(int rssi, byte[] scanRecord) {
		this.rssi = rssi;
		this.scanRecord = scanRecord;
		parseScanRecord();
	}
}
