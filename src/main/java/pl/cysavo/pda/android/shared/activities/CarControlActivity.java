/*
 * Shows the control screen for one vehicle, picked by the "objId" intent extra, and sends its
 * commands either over a Bluetooth link or through the server engine. initContent builds the
 * toolbar, the single-page pager and the Bluetooth snackbar. Once login is ready,
 * onReadyAfterLogin loads the vehicle, starts and aims BTCarControlService through connectCar, and
 * fetches the encryption key and input map asynchronously. The service reports back through
 * serviceListener, which updates the fragment and the shared connected flag. That flag picks the
 * transport for each menu command, decides which menu items are visible, and stops server updates
 * from overwriting switch states, while onResume and onPause switch the poll interval and resume
 * or pause the service.
 */
package pl.cysavo.pda.android.shared.activities;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.shared.client.ClientDataManager;
import pl.cysavo.pda.android.shared.data.ClientObjDataExtended;
import pl.cysavo.pda.android.shared.data.ObjInputMapData;
import pl.cysavo.pda.android.shared.data.ObjInputStateData;
import pl.cysavo.pda.android.shared.fragments.CarControlFragment2;
import pl.cysavo.pda.android.shared.request.BaseEngine;
import pl.cysavo.pda.android.shared.services.BTCarControlService;
import pl.cysavo.pda.android.shared.view.ProgressLayout;
import pl.garbevio.m.comboclientmobile.tools.BeaconScanner;
import pl.garbevio.client.comboclientmobile.engine.RecDataService;

public class CarControlActivity extends DataObservingActivity {

    private ControlPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private CarControlFragment2 controlFragment;
    private Snackbar snackbar;

    private Menu optionsMenu;
    private ClientObjDataExtended carData = null;
    /**
     * Stays -1 until initContent reads the "objId" extra; -1 is also the value kept when the extra
     * is absent.
     */
    private int objId = -1;
    /**
     * True only between onConnectionChanged(true) and onConnectionChanged(false); it chooses
     * Bluetooth over the engine for commands and blocks server-driven switch updates.
     */
    private boolean connected = false;
    /**
     * The input map and encKey are filled by separate async callbacks, and storeSettings runs only
     * once both are non-null.
     */
    private ObjInputMapData inputMap = null;
    private String encKey = null;
    /**
     * Last UUID reported by onRangeUpdate; the btConnect menu item uses it as the target, so that
     * item does nothing until a range update has arrived.
     */
    private String beaconId = null;

    /**
     * Registered on the service through the static setListener in initServiceIfNeeded; the
     * callbacks read and write this activity's fields.
     */
    private BTCarControlService.ServiceListener serviceListener =
            new BTCarControlService.ServiceListener() {

        @Override
        public void onBluetoothEnabled(boolean btEnabled) {
            // A disabled adapter shows the "off" text and an enabled one shows "ranging".
            if (controlFragment != null)
                controlFragment.showBtState(!btEnabled ?
                        getString(AppResources.StringRes.bt_state_off) :
                        getString(AppResources.StringRes.bt_state_ranging));

            // Relies on snackbar having been created in initContent.
            updateSnackbar(!btEnabled);
        }

        @Override
        public void onKeySettingChanged(int state) {

        }

        @Override
        public void onOperationStateChanged(String state) {

        }

        @Override
        public void onRangeUpdate(String uuid, double distance, boolean connected) {
            // Kept even when the fragment is null, so btConnect can still target the beacon.
            beaconId = uuid;

            if (controlFragment != null) {
                controlFragment.showDistance(uuid, distance);

                // The parameter named connected shadows the field, hence the qualified read; a
                // distance of 0 or more shows "beacon found" only while no link exists, so a
                // connected label is never overwritten.
                if (!CarControlActivity.this.connected && distance >= 0) {
                    controlFragment.showBtState(getString(AppResources.StringRes.bt_state_beacon_found));
                }
            }
        }

        @Override
        public void onMapSettingChanged(int state) {

        }

        @Override
        public void onRawData(String data) {

        }

        @Override
        public void onDeviceMessage(String str) {

        }

        @Override
        public void onReplyReceived(String str) {

        }

        @Override
        public void onInputStateChanged(ObjInputStateData inputStateData) {
            // Bluetooth input states are applied only while connected; otherwise onObjectsChanged
            // drives the switches from server data.
            if (CarControlActivity.this.connected) {
                if (inputStateData != null && controlFragment != null)
                    controlFragment.updateFromState(inputStateData);
            }
        }

        @Override
        public void onConnectionChanged(boolean connected) {
            if (controlFragment != null) {
                controlFragment.showBtState(connected ?
                        getString(AppResources.StringRes.bt_state_connected) :
                        getString(AppResources.StringRes.bt_state_ranging));

                // Switches are enabled only while the Bluetooth link is up.
                controlFragment.setSwitchesEnabled(connected);
            }
            // The flag is set even when the fragment is null, so transport choice and menu
            // visibility still follow the link.
            CarControlActivity.this.connected = connected;
        }

        @Override
        public void onBeaconChanged(String newBeaconUuid) {

        }

        @Override
        public void onServiceStarted() {
            // connectCar skips the resume and ranging setup when the service instance is still
            // null just after startService; repeating it here applies that setup once the service
            // exists.
            if (carData != null)
                connectCar(carData);

            // Covers the case where key and map arrived before the service instance existed, so
            // their callbacks could not store them.
            if (encKey != null && inputMap != null &&
                    BTCarControlService.getInstance() != null) {
                BTCarControlService.getInstance().storeSettings(CarControlActivity.this,
                        inputMap, encKey);
            }
        }

        @Override
        public void onGattConnectFailed() {

        }
    };

    /**
     * Acts only on API 18 (JELLY_BEAN_MR2) and above; on older devices it does nothing.
     */
    private void connectCar(ClientObjDataExtended carData) {
        int sdkVersion = Build.VERSION.SDK_INT;
        try {
            if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (carData != null && carData.ObjExtName != null) {
                    // ObjExtName holds the beacon as "uuid;major;minor"
                    String objExtName = carData.ObjExtName;
                    // For "abc;1;2" this yields uuid "abc", major 1, minor 2; fields past the
                    // third are ignored.
                    String[] objParams = objExtName.split("\\;");

                    // With fewer than three fields nothing happens, not even clearing the ranging
                    // UUID.
                    if (objParams.length >= 3) {
                        String uuid = objParams[0];
                        // A non-numeric major or minor throws NumberFormatException, which the
                        // catch below logs, so the service is then neither started nor aimed.
                        int major = Integer.parseInt(objParams[1]);
                        int minor = Integer.parseInt(objParams[2]);
                        BluetoothAdapter bluAdapter = BeaconScanner.getBluetoothAdapter(this);

                        initServiceIfNeeded();

                        if (BTCarControlService.getInstance() != null) {
                            BTCarControlService.getInstance().resumeService();
                            BTCarControlService.getInstance().setRangingUuid(uuid);
                            // Clears any beacon target so ranging runs without connecting until
                            // the user picks btConnect.
                            BTCarControlService.getInstance().setBeaconTarget(-1, null);
                        }
                    }
                }
                else {
                    if (BTCarControlService.getInstance() != null) {
                        // A vehicle with no beacon string stops ranging on an existing service
                        // instance.
                        BTCarControlService.getInstance().setRangingUuid((String) null);
                    }
                }
            }
        }
        catch (Exception ex) {
            // Failures are logged and swallowed, leaving the screen usable through the engine
            // route.
            Log.e("MainActivity", ex.toString());
        }
    }

    private void updateSnackbar(boolean show) {
        // snackbar must be non-null here, so this is only valid after initContent.
        if (show)
            snackbar.show();
        else
            snackbar.dismiss();
    }

    private void initServiceIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // The listener is set on every call, even when the service already runs, so this
            // activity's listener replaces any earlier one.
            BTCarControlService.setListener(serviceListener);

            if (BTCarControlService.getInstance() == null) {
                Intent intent = new Intent(this, BTCarControlService.class);
                // Started with the application context; getInstance can still be null right after
                // this call, which onServiceStarted makes up for.
                getApplicationContext().startService(intent);
            }
        }
    }

    @Override
    protected void onReadyAfterLogin() {
        // RecDataService polls every 3000 ms while this screen is active and every 20000 ms on
        // pause or back, so the two values must stay paired across resume and pause.
        RecDataService.setPollInterval(3000);

        // If no object matches objId, carData stays null and no service, key or map work is done.
        carData = ClientDataManager.getInstance().getObj(objId);
        if (carData != null) {
            getSupportActionBar().setTitle(carData.ObjName);
            controlFragment.setCarData(carData);

            if (carData.getLastState() != null) {
                // Seeds the switches from the last server state before any Bluetooth data arrives.
                controlFragment.updateSwitches(carData.getLastState().ActiveInputs);
            }

            BluetoothAdapter bluAdapter = BeaconScanner.getBluetoothAdapter(this);
            // A null adapter shows the indefinite Bluetooth info snackbar.
            updateSnackbar(bluAdapter == null);

            connectCar(carData);

            ClientDataManager.loadEncryptionKey(carData.ObjId,
                    new BaseEngine.ResultCallback<String>() {
                @Override
                public void onDone() {

                }

                @Override
                public void onError(int errorId) {
                    // Load errors are shown in the Bluetooth state label of the fragment.
                    if (controlFragment != null)
                        controlFragment.showBtState(
                                getString(AppResources.StringRes.error_enc_key));
                }

                // The key and the input map load independently and may arrive in either order.
                // Each callback stores settings only when both are present, so whichever arrives
                // second does the store. If the service instance is null then, onServiceStarted stores them.
                @Override
                public void onResult(String result) {
                    encKey = result;

                    if (encKey != null && inputMap != null &&
                            BTCarControlService.getInstance() != null) {
                        BTCarControlService.getInstance().storeSettings(CarControlActivity.this,
                                inputMap, encKey);
                    }
                }
            });

            ClientDataManager.loadObjInputMap(carData.getObjId(),
                    new BaseEngine.ResultCallback<ObjInputMapData>() {
                @Override
                public void onDone() {

                }

                @Override
                public void onError(int errorId) {
                    // Uses a separate message so a map failure can be told apart from a key
                    // failure.
                    if (controlFragment != null)
                        controlFragment.showBtState(
                                getString(AppResources.StringRes.error_input_map));
                }

                @Override
                public void onResult(ObjInputMapData result) {
                    inputMap = result;

                    if (encKey != null && inputMap != null &&
                            BTCarControlService.getInstance() != null) {
                        BTCarControlService.getInstance().storeSettings(CarControlActivity.this,
                                inputMap, encKey);
                    }
                }
            });
        }
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        // Read before any content is built; onReadyAfterLogin later uses it to look up the
        // vehicle.
        objId = getIntent().getIntExtra("objId", -1);

        setContentView(AppResources.LayoutRes.activity_car_control);
        setupToolbar(AppResources.IdRes.toolbar, "", null,
                AppResources.Drawable2.ic_arrow_back_white_24dp,
                false, new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Commands go through the engine while not connected and over Bluetooth
                        // while connected; when connected but the service instance is null,
                        // nothing is sent.
                        if (connected || controlFragment != null) {
                            if (!connected || BTCarControlService.getInstance() != null) {
                                // Each branch pairs an engine variant with a Bluetooth variant of
                                // the same command, chosen by the connected flag.
                                if (item.getItemId() == AppResources.IdRes.open_locks) {
                                    if (!connected)
                                        controlFragment.sendCuViaEngine();
                                    else
                                        controlFragment.sendCuViaBt();
                                }
                                else if (item.getItemId() == AppResources.IdRes.open_locks_and_starter_lock) {
                                    if (!connected)
                                        controlFragment.sendCu1ViaEngine();
                                    else
                                        controlFragment.sendCu1ViaBt();
                                }
                                else if (item.getItemId() == AppResources.IdRes.open_starter_lock) {
                                    if (!connected)
                                        controlFragment.sendCommand2ViaEngine();
                                    else
                                        controlFragment.sendCommand2ViaBt();
                                }
                                else if (item.getItemId() == AppResources.IdRes.close_starter_lock) {
                                    if (!connected)
                                        controlFragment.sendCommand1ViaEngine();
                                    else
                                        controlFragment.sendCommand1ViaBt();
                                }
                                else if (item.getItemId() == AppResources.IdRes.close_locks) {
                                    if (!connected)
                                        controlFragment.sendClViaEngine();
                                    else
                                        controlFragment.sendClViaBt();
                                }
                                else if (item.getItemId() == AppResources.IdRes.signal) {
                                    if (!connected)
                                        controlFragment.sendCommand4ViaEngine();
                                    else
                                        controlFragment.sendCommand4ViaBt();
                                }
                                else if (item.getItemId() == AppResources.IdRes.btConnect) {
                                    if (beaconId != null) {
                                        // Connects to the object with this screen's objId using
                                        // the last ranged beacon.
                                        BTCarControlService.getInstance().setBeaconTarget(
                                                objId, beaconId);
                                    }
                                }
                                else if (item.getItemId() == AppResources.IdRes.btDisconnect) {
                                    // Passing -1 and null drops the target and so ends the
                                    // Bluetooth link.
                                    BTCarControlService.getInstance().setBeaconTarget(-1, null);
                                }
                                else if (item.getItemId() == AppResources.IdRes.serviceModeEnable) {
                                    if (!connected)
                                        controlFragment.sendStartEngineViaEngine();
                                    else
                                        controlFragment.sendStartEngineViaBt();
                                }
                                else if (item.getItemId() == AppResources.IdRes.serviceModeDisable) {
                                    if (!connected)
                                        controlFragment.sendStopEngineViaEngine();
                                    else
                                        controlFragment.sendStopEngineViaBt();

                                }
                                else if (item.getItemId() == AppResources.IdRes.restart) {
                                    if (!connected)
                                        controlFragment.sendRuViaEngine();
                                    else
                                        controlFragment.sendRuViaBt();
                                }
                                else if (item.getItemId() == AppResources.IdRes.calibrationReset) {
                                    if (!connected)
                                        controlFragment.sendAc0ViaEngine();
                                    else
                                        controlFragment.sendAc0ViaBt();
                                }
                                else if (item.getItemId() == AppResources.IdRes.calibrationStart) {
                                    if (!connected)
                                        controlFragment.sendAc1ViaEngine();
                                    else
                                        controlFragment.sendAc1ViaBt();
                                }
                                else if (item.getItemId() == AppResources.IdRes.calibrationFUp) {
                                    if (!connected)
                                        controlFragment.sendAc3ViaEngine();
                                    else
                                        controlFragment.sendAc3ViaBt();
                                }
                                else if (item.getItemId() == AppResources.IdRes.calibrationRUp) {
                                    if (!connected)
                                        controlFragment.sendAc2ViaEngine();
                                    else
                                        controlFragment.sendAc2ViaBt();
                                }
                            }
                        }

                        // Always reports the item as not consumed.
                        return false;
                    }
                },
                new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches to slow polling before leaving; onPause sets the same value again.
                RecDataService.setPollInterval(20000);

                CarControlActivity.this.onBackPressed();
            }
        });

        // The adapter serves one page whose fragment is the controlFragment field.
        pagerAdapter = new ControlPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(AppResources.IdRes.container);
        viewPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(AppResources.IdRes.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // getItem returns this field, so it must be set before the pager asks for page 0.
        controlFragment = new CarControlFragment2();

        // Indefinite, so it stays until updateSnackbar dismisses it.
        snackbar = Snackbar.make((FrameLayout) findViewById(AppResources.IdRes.main_layout),
                getString(AppResources.StringRes.bt_denied_info), Snackbar.LENGTH_INDEFINITE);
    }

    @Override
    public void onObjectsChanged(ArrayList<ClientObjDataExtended> allObjs,
                                 ArrayList<ClientObjDataExtended> changedObjs) {
        // Skipped while connected so server data cannot override live Bluetooth input states, and
        // skipped before the vehicle is loaded.
        if (carData == null || connected)
            return;

        for(ClientObjDataExtended changedObj : changedObjs) {
            // Only changes for this screen's vehicle that carry a last state update the switches.
            if (changedObj.getObjId() == carData.getObjId() &&
                    changedObj.getLastState() != null) {
                controlFragment.updateSwitches(changedObj.getLastState().ActiveInputs);
            }
        }
    }

    @Override
    protected boolean isObservingEnabled() {
        // Enables the object updates delivered to onObjectsChanged.
        return true;
    }

    @Override
    protected FrameLayout getOverlayContainer() {
        // The overlay is drawn into the main layout, which is a ProgressLayout.
        return getProgressLayout();
    }

    @Override
    public ProgressLayout getProgressLayout() {
        return (ProgressLayout) findViewById(AppResources.IdRes.main_layout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        getMenuInflater().inflate(AppResources.ResourceMenus.activity_car_control_menu, menu);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Matches the 3000 ms set in onResume and onReadyAfterLogin, so polling slows whenever the
        // screen is not in front.
        RecDataService.setPollInterval(20000);

        if (BTCarControlService.getInstance() != null) {
            // Pauses rather than stops, so onResume can continue it through connectCar.
            BTCarControlService.getInstance().pauseService(false);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // btConnect is shown only while unlinked; btDisconnect and the service, restart and
        // calibration items are shown only while linked.
        menu.findItem(AppResources.IdRes.btConnect).setVisible(!connected);
        menu.findItem(AppResources.IdRes.btDisconnect).setVisible(connected);
        menu.findItem(AppResources.IdRes.serviceModeEnable).setVisible(connected);
        menu.findItem(AppResources.IdRes.serviceModeDisable).setVisible(connected);
        menu.findItem(AppResources.IdRes.restart).setVisible(connected);
        menu.findItem(AppResources.IdRes.calibrationReset).setVisible(connected);
        menu.findItem(AppResources.IdRes.calibrationStart).setVisible(connected);
        menu.findItem(AppResources.IdRes.calibrationFUp).setVisible(connected);
        menu.findItem(AppResources.IdRes.calibrationRUp).setVisible(connected);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();

        RecDataService.setPollInterval(3000);

        // carData is null on a resume that comes before onReadyAfterLogin, so the first connection
        // then happens there instead.
        if (carData != null)
            connectCar(carData);
    }

    /**
     * Single-tab adapter that hands out the activity's existing fragment rather than creating one.
     */
    public class ControlPagerAdapter extends FragmentPagerAdapter {

        public ControlPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return controlFragment;
            }

            // getCount is 1, so only position 0 is requested and this null is not reached by the
            // pager.
            return null;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    // The one tab is titled with the control string.
                    return getString(AppResources.StringRes.control);
            }

            return null;
        }
    }
}
