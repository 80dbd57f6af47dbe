/*
 * Scans for nearby Bluetooth LE devices and lists those that report an ID, linking each to a known
 * object through ClientDataManager. Scan results are moved onto the UI thread, thinned by a shared
 * timestamp so at most one is handled per scanIntervalMs, and then either added to devices or
 * merged into the entry already there. Each scan stops by itself after ten seconds. onResume
 * clears the list and starts a new scan, and onPause stops it and clears the list. Tapping a
 * device stops scanning, opens BluetoothDiagnosticsDeviceActivity for that device and closes this
 * list.
 */
package pl.cysavo.pda.android.shared.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

import pl.cysavo.pda.android.shared.AppResources.Drawable2;
import pl.cysavo.pda.android.shared.AppResources.IdRes;
import pl.cysavo.pda.android.shared.AppResources.LayoutRes;
import pl.cysavo.pda.android.shared.AppResources.ResourceMenus;
import pl.cysavo.pda.android.shared.AppResources.StringRes;
import pl.cysavo.pda.android.shared.adapters.RecyclerAdapter;
import pl.cysavo.pda.android.shared.client.ClientDataManager;
import pl.cysavo.pda.android.shared.data.BluetoothObjData;
import pl.cysavo.pda.android.shared.data.ClientObjDataExtended;
import pl.cysavo.pda.android.shared.fragments.BluetoothObjRecyclerFragment;
import pl.cysavo.pda.android.shared.view.ProgressLayout;

public class BluetoothDiagnosticsListActivity extends StartupActivity implements Toolbar.OnMenuItemClickListener {
    private BluetoothAdapter bluetoothAdapter;
    private boolean scanning;
    private Handler handler;
    private BluetoothObjRecyclerFragment deviceFragment;

    /**
     * Guards lastScanTime, which the scan callback writes and isThrottled reads.
     */
    Object lock = new Object();
    Date lastScanTime = null;
    /**
     * For example, if a result is accepted at 1000 ms, one at 1500 ms is dropped and one at 1501
     * ms is handled, whichever device sends it.
     */
    int scanIntervalMs = 500;

    ArrayList<BluetoothObjData> devices = new ArrayList<BluetoothObjData>();
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice bluetoothDevice, final int rssi, final byte[] scanRecord) {
            // All list and fragment work runs on the UI thread, so devices is only changed there.
            runOnUiThread(new Runnable() { public void run() {
                if(isThrottled()) {
                    return;
                }

                synchronized (lock){
                    // The timestamp is set before the device checks, so a null or ID-less result
                    // still starts a new throttle window.
                    lastScanTime = new Date();
                }

                if(bluetoothDevice != null) {
                    BluetoothObjData bd = new BluetoothObjData(bluetoothDevice, rssi, scanRecord);
                    // Devices with no Bluetooth ID never enter the list.
                    if(bd.getBluetoothID() != null) {
                        ClientObjDataExtended o = ClientDataManager.getInstance().findObjByExtName(bd.getBluetoothID());
                        // A device with no matching object is still listed, just without object ID
                        // and name.
                        if(o != null) {
                            bd.setData(o.ObjId, o.ObjName);
                        }
                        // contains and indexOf use BluetoothObjData equality, so a repeat device
                        // refreshes its existing entry instead of adding a row.
                        if(!devices.contains(bd)) {
                            devices.add(bd);
                        } else {
                            devices.get(devices.indexOf(bd)).update(rssi, scanRecord);
                        }
                        deviceFragment.refreshAdapter();
                    }
                }
            }});
        }
    };

    private void setScanning(boolean setScanning) {
        if(setScanning) {
            // Scanning is limited to 10000 ms; this delayed task stops the scan and refreshes the
            // menu when that time runs out.
            handler.postDelayed(new Runnable() { public void run() {
                scanning = false;
                bluetoothAdapter.stopLeScan(leScanCallback);
                invalidateOptionsMenu();
            }}, 10000L);

            scanning = true;
            bluetoothAdapter.startLeScan(leScanCallback);
        } else {
            scanning = false;
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
        invalidateOptionsMenu();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the enable-Bluetooth prompt from onResume; if the user refuses, the
        // screen closes.
        if(requestCode == 1 && resultCode == RESULT_CANCELED) {
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void onListExpanded() {
        // The fragment is found by ID in the layout, so setContentView must run before this
        // method.
        deviceFragment = (BluetoothObjRecyclerFragment)getSupportFragmentManager().findFragmentById(IdRes.recycler_fragment);
        deviceFragment.setAdapterCallback(new RecyclerAdapter.ItemListener<BluetoothObjData>() {

            @Override
            public void onItemChanged(BluetoothObjData i, BluetoothObjData i2) {

            }

            @Override
            public void onItemClicked(RecyclerAdapter.UpdatableViewHolder<BluetoothObjData> v, final BluetoothObjData item) {
                // The scan is stopped before leaving, then this list is closed, so pressing back
                // from the device screen does not return here.
                setScanning(false);
                BluetoothDiagnosticsDeviceActivity.launch(BluetoothDiagnosticsListActivity.this, BluetoothDiagnosticsDeviceActivity.class, item.getObjName(), item.getDeviceAddress(), item.getObjId(), item.getObjName());
                supportFinishAfterTransition();
            }

            @Override
            public void onItemBound(RecyclerAdapter.UpdatableViewHolder<BluetoothObjData> v, BluetoothObjData item, int index) {

            }

            @Override
            public boolean isItemClickable() {
                return false;
            }

            @Override
            public void onItemRemoved(RecyclerAdapter.UpdatableViewHolder<BluetoothObjData> v, BluetoothObjData item, int index) {

            }
        });

        setupToolbar(IdRes.toolbar, getString(StringRes.bluetooth_diagnostics),
                getString(StringRes.near_devices), Drawable2.ic_arrow_back_white_24dp, true, this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                supportFinishAfterTransition();
            }
        });
    }

    @Override
    protected void onReadyAfterLogin() {

    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        // The layout is set first because onListExpanded looks up the fragment inside it.
        setContentView(LayoutRes.activity_bluetooth_diagnostics_list);

        onListExpanded();

        handler = new Handler();
        if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, StringRes.ble_not_supported, Toast.LENGTH_SHORT).show();
            // finish() does not end this method, so execution goes on to the adapter lookup.
            finish();
        }

        bluetoothAdapter = ((BluetoothManager)getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        if(bluetoothAdapter == null) {
            Toast.makeText(this, StringRes.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The fragment gets this same list, so later clear and add calls show up after
        // refreshAdapter.
        deviceFragment.setItems(devices);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int i = item.getItemId();
        if(i == IdRes.menu_scan) {
            // A manual scan starts from an empty list rather than adding to the previous results.
            devices.clear();
            deviceFragment.refreshAdapter();
            setScanning(true);
        } else if(i == IdRes.menu_stop) {
            setScanning(false);
        }
        // Returns false for every item, including the two it handles.
        return false;
    }

    @Override
    public ProgressLayout getProgressLayout() {
        return (ProgressLayout)findViewById(IdRes.main_layout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(ResourceMenus.activity_bluetooth_diagnostic_list, menu);
        // Scan and stop always have opposite visibility and follow the scanning flag.
        if(!scanning) {
            menu.findItem(IdRes.menu_stop).setVisible(false);
            menu.findItem(IdRes.menu_scan).setVisible(true);
        } else {
            menu.findItem(IdRes.menu_stop).setVisible(true);
            menu.findItem(IdRes.menu_scan).setVisible(false);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scanning stops whenever the screen leaves the foreground, and the list is emptied so old
        // results do not stay on screen.
        setScanning(false);

        devices.clear();
        deviceFragment.refreshAdapter();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(!bluetoothAdapter.isEnabled() && !bluetoothAdapter.isEnabled()) {
            // Request code 1 ties the result to the check in onActivityResult.
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
        }

        devices.clear();
        deviceFragment.refreshAdapter();
        // Every return to the foreground starts a new ten-second scan on an empty list.
        setScanning(true);
    }

    // true while the last handled scan result is younger than scanIntervalMs
    public boolean isThrottled()
    {
        synchronized (lock) {
            // The check is inclusive, so a result exactly scanIntervalMs after the last one is
            // still dropped.
            return lastScanTime != null && lastScanTime.getTime() + scanIntervalMs >= new Date().getTime();
        }
    }
}
