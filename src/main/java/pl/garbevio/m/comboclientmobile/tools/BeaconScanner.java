/*
 * Scans Bluetooth LE advertisements on API 21 and later, extracts iBeacon, Eddystone-UID and
 * Eddystone-EID identifiers, and reports watched beacons to a listener with a smoothed distance
 * estimate. Callers set the IDs through updateWatchList, which stops any running scan and can
 * start a new one. startScan and stopScan guard the shared scanning flag with lock. Results flow
 * from scanCallback through parseAdvertisement to reportBeacon, which checks the watch list and
 * keeps a running sum per device address. Getting the adapter may prompt the user to enable
 * Bluetooth and, from an Activity, request coarse location permission.
 */
package pl.garbevio.m.comboclientmobile.tools;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.neovisionaries.bluetooth.ble.advertising.ADPayloadParser;
import com.neovisionaries.bluetooth.ble.advertising.ADStructure;
import com.neovisionaries.bluetooth.ble.advertising.Eddystone;
import com.neovisionaries.bluetooth.ble.advertising.EddystoneEID;
import com.neovisionaries.bluetooth.ble.advertising.EddystoneUID;
import com.neovisionaries.bluetooth.ble.advertising.IBeacon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BeaconScanner
{
    private static final String TAG = BeaconScanner.class.getSimpleName();
    /**
     * Static, so location permission is requested at most once per process, across all scanner
     * instances.
     */
    private static boolean permissionRequested =false;

    public interface BeaconListener
    {
        /**
         * address is the device's hardware address; distance is the rounded smoothed estimate
         * computed in reportBeacon.
         */
        void onBeaconDetected(String address, long distance);
    }

    int rssiThreshold = -1;
    /**
     * The upper-cased beacon ID is compared against these entries as they are stored, so entries
     * must be upper case to match.
     */
    ArrayList<String> watchedIds = new ArrayList<String>();

    /**
     * Scratch value for the address being reported. It holds a running sum of distance estimates
     * rather than an RSSI, and 5 is the starting sum for an address not yet seen.
     */
    double smoothedRssi=5;
    double smoothingFactor=3; //divisor of the running average of estimated distances
    Map<String, Double> smoothedRssiByAddress = new HashMap<String, Double>(); //running average per beacon address

    BeaconListener listener = null;
    BluetoothAdapter bluetoothAdapter = null;
    BluetoothLeScanner leScanner = null;
    Context context = null;

    boolean scanning=false;
    Object lock = new Object();
    Handler handler=null;//handler on the given looper
    boolean singleShot=false; //stop after first RSSI update
    /**
     * Set after the first single-shot report; stopScan clears it together with singleShot.
     */
    boolean reported=false;

    /**
     * Null below API 21. startScan returns early there, so this callback is only handed to a
     * scanner when it exists.
     */
    private ScanCallback scanCallback= Build.VERSION.SDK_INT >= 21 ? new ScanCallback() {
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            if (result != null) {
                // Each result goes to parseAdvertisement with its raw scan record bytes; batch
                // results take the same path one at a time.
                parseAdvertisement(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onBatchScanResults(List<ScanResult> list) {
            if (list != null)
                for (ScanResult result : list) {
                    parseAdvertisement(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    } : null;

    public BeaconScanner(Context context, BeaconListener listener, int rssiTreshold, Looper uiLooper)
    {
        rssiThreshold = rssiTreshold;
        this.listener = listener;
        this.context = context;
        // Runs during construction, so creating the scanner may already show the enable-Bluetooth
        // prompt or the permission request. If it fails here, startScan tries again through
        // initScanner.
        initScanner();
        // A null looper falls back to the context's main looper.
        handler=new Handler(uiLooper==null?context.getMainLooper():uiLooper);
    }

    //estimates distance from the ratio of measured signal to reference power
    public static double rssiToDistance(int rssi, double signal, boolean rssiModEnabled)
    {
        // A zero signal returns -1 before any division is done.
        if(signal==0)
            return -1.0;

        double modRssi=rssiModEnabled?rssi-41:rssi;
        // Example with rssiModEnabled, as reportBeacon passes it: rssi -59 gives modRssi -100. A
        // signal of -80 gives ratio 0.8 and 0.8^10/4, about 0.027. A signal of -120 gives ratio
        // 1.2 and (0.89976*1.2^7.7095+0.111)/4, about 0.95.
        double ratio = signal*1.0/modRssi;
        if (ratio < 1.0) {
            return (Math.pow(ratio,10) / 4);
        }
        else
            return ((0.89976)*Math.pow(ratio,7.7095) + 0.111)/4;
    }

    public static BluetoothAdapter getBluetoothAdapter(Context ctx)
    {
        BluetoothAdapter mBluetoothAdapter = null;
        if(ctx==null)
            return null;

        // BluetoothManager is available only from API 18, so older devices get no adapter.
        if(Build.VERSION.SDK_INT>=18)
            mBluetoothAdapter = ((BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        else
            mBluetoothAdapter = null;

        //request bluetooth
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit ();

        if (mBluetoothAdapter == null)
        {
            // Device does not support Bluetooth
            Log.i(TAG, "This device does not support BT");
        }
        else if (!mBluetoothAdapter.isEnabled())
        {
            // The flag is kept in the default shared preferences and survives restarts, so the
            // user is asked once until preferences are cleared.
            boolean request = prefs.getBoolean("USER_ALREADY_ASKED_FOR_ENABLING_BT", false);
            if (!request)
            {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // An Activity receives the user's answer under request code 77; any other context
                // just starts the system dialog.
                if(ctx instanceof Activity)
                    ((Activity)ctx).startActivityForResult(enableBtIntent, 77);
                else
                    ctx.startActivity(enableBtIntent);

                editor.putBoolean ("USER_ALREADY_ASKED_FOR_ENABLING_BT", true);
                editor.commit ();
            }
            // A disabled adapter yields null even right after prompting; startScan retries through
            // initScanner once Bluetooth is on.
            return null;
        }
        // Location permission is requested only from an Activity on API 23 and later, without
        // waiting for the answer; the adapter is returned either way.
        if(ctx instanceof Activity && Build.VERSION.SDK_INT >= 23 && !permissionRequested) {
            if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions((Activity) ctx, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                permissionRequested=true;
            }
        }

        return mBluetoothAdapter;
    }


    private void parseAdvertisement(BluetoothDevice device, int rssi, byte[] advertitisementBlob) {

        try {

            // One advertisement can hold several AD structures, and each beacon structure found is
            // reported separately.
            final List<ADStructure> structures =ADPayloadParser.getInstance().parse(advertitisementBlob);
            String addr=device.getAddress();

            for (ADStructure structure : structures) {
                // If the AD structure represents iBeacon.
                String beaconId;
                int power;
                if (structure instanceof IBeacon) {
                    IBeacon ib = (IBeacon)structure;
                    // IDs are upper-cased here so they can match upper-case watch-list entries.
                    beaconId = ib.getUUID().toString().toUpperCase();
                    power = ib.getPower();
                    reportBeacon(beaconId,power,rssi,addr);
                }

                // If the AD structure represents Eddystone.
                else if (structure instanceof Eddystone)
                {
                    // If the AD structure represents Eddystone UID.
                    if (structure instanceof EddystoneUID) {
                        EddystoneUID es = (EddystoneUID) structure;
                        beaconId = es.getBeaconIdAsString().toUpperCase();
                        power = es.getTxPower();
                        reportBeacon(beaconId, power, rssi, addr);

                    }
                    else if (structure instanceof EddystoneEID) {
                        EddystoneEID es = (EddystoneEID) structure;
                        power = es.getTxPower();
                        es.getEID();
                        String inst = es.getEIDAsString();
                        // The EID string is passed as returned; reportBeacon upper-cases it for
                        // the lookup.
                        reportBeacon(inst, power, rssi, addr);
                    }
                }
            }
        } catch (Exception ex) {
            // Any parse or lookup error is logged and that advertisement is dropped, so one bad
            // packet does not end the callback.
            Log.e(TAG, "onLeScan error: " + ex.toString());
        }
    }

    private void reportBeacon(String beaconId,int power, int rssi,String address) {
        // The advertised transmit power goes in as the first argument and the measured RSSI as the
        // second.
        double estimatedDist = rssiToDistance(power,rssi,true);
        if (beaconId != null && watchedIds.contains(beaconId.toUpperCase())) {

            //reporting smoothed running average of the estimated distance
            smoothedRssi = smoothedRssiByAddress.containsKey(address) ? smoothedRssiByAddress.get(address) : 5;
            // Takes a third off the previous sum and adds the new estimate. A steady estimate d
            // therefore settles the sum at 3d, and the reported sum/3 settles at d. Example: a
            // first sighting with d=0.9 gives 5-5/3+0.9=4.23, reported as round(1.41)=1.
            smoothedRssi = smoothedRssi - smoothedRssi / smoothingFactor;
            smoothedRssi = estimatedDist + smoothedRssi;
            smoothedRssiByAddress.put(address, smoothedRssi);
            // In single-shot mode, only the first match reaches the listener until stopScan resets
            // reported; the per-address sum keeps updating.
            if (singleShot) {
                if (!reported && listener != null)
                    listener.onBeaconDetected(address, Math.round(smoothedRssi / smoothingFactor));
                reported = true;
            }
            else {
                // Rounding to a long means estimates below 0.5 are reported as 0.
                if(listener!=null)
                    listener.onBeaconDetected(address, Math.round(smoothedRssi / smoothingFactor));
            }
        }

    }

    //checks lists for equality
    private boolean sameList(List<String> a, List<String> b)
    {
        // Two nulls count as equal; exactly one null does not.
        if(a==null && b==null)
            return true;

        if((a==null && b!=null) || (a!=null && b==null))
            return false;

        if(a.size()!=b.size())
            return false;

        // Sorting happens in place, so both lists, including the watch list, are reordered. After
        // sorting, [B, A] equals [A, B], but [A, A, B] does not equal [A, B, B].
        Collections.sort(a);
        Collections.sort(b);
        return a.equals(b);
    }

    @SuppressWarnings("deprecation")
    private boolean initScanner()
    {
        //get BT adapter and LE scanner
        try
        {
            // The scanner is fetched once and cached; later calls only report whether it exists.
            if(leScanner==null)
            {
                bluetoothAdapter=getBluetoothAdapter(context);
                if(bluetoothAdapter==null)
                    return false;
                // Below API 21 no LE scanner is fetched, so initScanner returns false there.
                if(Build.VERSION.SDK_INT >= 21)
                    leScanner=bluetoothAdapter.getBluetoothLeScanner();
            }

        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return leScanner!=null;
    }

    public void startScan()
    {
        if(Build.VERSION.SDK_INT<21)
            return;

        // Checking and setting scanning under the lock lets only one caller go on to start the
        // scan; the start itself runs outside the lock.
        synchronized (lock)
        {
            if(scanning)
                return;//already scanning
            else
            {
                scanning = initScanner();
                if(!scanning)
                    return;//can't do anything more
            }
        }

        // No filters are set, so every advertisement is delivered and matching happens against the
        // watch list in reportBeacon.
        List<ScanFilter> filters =new ArrayList<ScanFilter>();
        ScanSettings settings=null;

        // API 23 and later also ask for every match and aggressive matching; API 21 and 22 set
        // only the balanced scan mode.
        if(Build.VERSION.SDK_INT >= 23)
            settings=new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                    .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                    .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                    .build();
        else if(android.os.Build.VERSION.SDK_INT >= 21)
            settings=new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                    .build();

        try
        {
            leScanner.startScan(filters, settings,scanCallback);
        }
        catch(Exception ex)
        {
            Log.e("Exception",ex.toString());
            synchronized (lock)
            {
                //re-check scanner availability
                scanning=initScanner();
            }
        }

    }

    public void updateWatchList(ArrayList<String> watchedIds,boolean continuousScan)
    {
        // Stopping first keeps results from being matched while the list is swapped, and also
        // clears the single-shot state.
        stopScan();

        // The list itself is kept, not copied, so later changes by the caller alter matching. A
        // null list becomes an empty list, which matches nothing.
        this.watchedIds=(watchedIds==null)?new ArrayList<String>():watchedIds;

        // With continuousScan false, the scanner stays stopped after the update.
        if(continuousScan)
            startScan();
    }

    public boolean isScanningFor(ArrayList<String> watchedIds)
    {
        // True only when the IDs match in any order and a scan is running; sameList reorders both
        // lists as a side effect.
        boolean same = sameList(this.watchedIds,watchedIds);
        synchronized (lock)
        {
            return same && scanning;
        }
    }

    public void stopScan()
    {
        // Single-shot state is reset even when no scan is running.
        singleShot=false;
        reported=false;

        synchronized (lock)
        {
            if (!scanning)
                return;//not scanning, nothing to do
        }

        if(leScanner!=null)
            try
            {
                if(Build.VERSION.SDK_INT >= 21)
                {
                    leScanner.stopScan(scanCallback);
                    // Flushing after stopping delivers to scanCallback any batched results still
                    // queued.
                    leScanner.flushPendingScanResults(scanCallback);
                }
            }
            catch (Exception ex) {Log.e("Exception",ex.toString());}


        synchronized (lock)
        {
            // The flag is cleared only after the stop call, so a concurrent startScan sees
            // scanning as true until the scanner has stopped.
            scanning = false;
        }
    }

}
