/*
 * A diagnostics screen for one Bluetooth LE device that turns events from BleDeviceActivity into
 * log lines and views on two tabs, control and inputs. Setup runs in tryAutoLogin: it loads the
 * stored hex encryption key, inflates the layout and attaches a two-page adapter to the tabs. The
 * adapter's instantiateItem fills controlFragment and inputsFragment. Each event handler checks
 * them for null, so events that arrive before a page exists are dropped. The connected flag set in
 * onConnectionChanged drives which of connect or disconnect the options menu shows, and the
 * settings menu opens a key dialog whose confirmed value is saved back to preferences.
 */
package pl.cysavo.pda.android.shared.activities;

import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.Callable;

import pl.cysavo.pda.android.shared.AppResources.Drawable2;
import pl.cysavo.pda.android.shared.AppResources.IdRes;
import pl.cysavo.pda.android.shared.AppResources.LayoutRes;
import pl.cysavo.pda.android.shared.AppResources.ResourceMenus;
import pl.cysavo.pda.android.shared.AppResources.StringRes;
import pl.cysavo.pda.android.shared.fragments.BluetoothControlFragment;
import pl.cysavo.pda.android.shared.fragments.BluetoothInputsFragment;
import pl.cysavo.pda.android.shared.fragments.EncryptionKeyFragment;
import pl.cysavo.pda.android.shared.fragments.ProgressDialogFragment;
import pl.cysavo.pda.android.shared.view.ProgressLayout;
import pl.garbevio.m.comboclientmobile.tools.AesHexCipher;

public class BluetoothDiagnosticsDeviceActivity extends BleDeviceActivity implements Toolbar.OnMenuItemClickListener, ProgressDialogFragment.ActionListener {
    private ViewPager viewPager;
    private DiagnosticsPagerAdapter pagerAdapter;
    /**
     * Null until page 0 is built by the pager; every callback below guards on it rather than
     * assuming the tab exists.
     */
    private BluetoothControlFragment controlFragment = null;
    private BluetoothInputsFragment inputsFragment = null;

    @Override
    protected void onNumericValue(double v) {
        if(controlFragment != null){
            // The cast truncates toward zero, so a reading of 12.9 is shown as 12.
            controlFragment.setDistance((long)v);
        }
    }

    @Override
    public void onPositive(DialogFragment fragment) {
        // The dialog's text is treated as hex and parsed into the inherited encryptionKey, which
        // replaces the key in use at once.
        String key = ((EncryptionKeyFragment) fragment).refresh();
        encryptionKey = AesHexCipher.fromHex(key);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor spe = sp.edit();
        // Re-encoding the parsed bytes stores the same key text that tryAutoLogin reads back on
        // the next start; commit writes synchronously.
        spe.putString("encryption_key_text", AesHexCipher.toHex(encryptionKey));
        spe.commit();
    }

    @Override
    public void onNegative(DialogFragment fragment) {
    }

    /**
     * Returns true only for the three handled IDs; any other item returns false so it gets default
     * handling.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int n = item.getItemId();
        if(n == IdRes.menu_settings) {
            EncryptionKeyFragment.getFragmentManager2().show(getFragmentManager(), "BluetoothDiagnosticSettingsFragment");
        } else if(n == IdRes.menu_disconnect) {
            bluetoothService.disconnect();
        } else if(n == IdRes.menu_connect) {
            // The service is initialised only once, on the first connect, and later connects reuse
            // it.
            if(!bluetoothService.isInitialized()){
                bluetoothService.initialize();
            }
            bluetoothService.connect(deviceAddress);
        } else {
            return false;
        }
        return true;
    }

    @Override
    protected void tryAutoLogin(Bundle savedInstanceState) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The key is loaded before any view is built, so it is already set when the first device
        // traffic is handled.
        encryptionKey = AesHexCipher.fromHex(sp.getString("encryption_key_text", ""));

        setContentView(LayoutRes.activity_bluetooth_diagnostics_device);

        Toolbar t = (Toolbar)findViewById(IdRes.toolbar);
        setSupportActionBar(t);

        pagerAdapter = new DiagnosticsPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager)findViewById(IdRes.container);
        viewPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = (TabLayout)findViewById(IdRes.tabs);
        // Tab labels come from the adapter's getPageTitle, so the adapter must be set on the pager
        // before this call.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    protected void onConnectionChanged(boolean connected) {
        if(controlFragment != null) {
            // The same connected or disconnected text goes both to the status display and, with a
            // CRLF, to the log.
            controlFragment.showMessage(connected ? getString(StringRes.bluetooth_connected) : getString(StringRes.bluetooth_disconnected));
            controlFragment.appendLog(connected? getString(StringRes.bluetooth_connected)+"\r\n" : getString(StringRes.bluetooth_disconnected)+"\r\n");
            controlFragment.setAddress(deviceAddress);
            controlFragment.setObjName(objName);
        }
        // invalidateOptionsMenu rebuilds the menu through onCreateOptionsMenu, which reads this
        // flag to swap connect and disconnect.
        this.connected = connected;
        invalidateOptionsMenu();
    }

    @Override
    protected void onOperationStateChanged(String s) {
        if(controlFragment != null) {
            controlFragment.showMessage(s);
            // Log prefixes "STATE: ", "RX/OUT: ", "RX/IN:  " and "TX:     " are space-padded so
            // the message columns line up in the log.
            controlFragment.appendLog("STATE: " + s + "\r\n");
        }
    }

    @Override
    protected void onMessageReceived(String s) {
        if(controlFragment != null) {
            controlFragment.appendLog("RX/OUT: " + s + "\r\n");
        }
    }

    @Override
    protected void onRxData(String msg) {
        if(controlFragment != null) {
            controlFragment.appendLog("RX/IN:  " + msg + "\r\n");
        }
    }

    @Override
    protected void onTxData(String msg) {
        if(controlFragment != null) {
            controlFragment.appendLog("TX:     " + msg + "\r\n");
        }

        if(inputsFragment != null){
            // Only TX messages containing BS update the inputs tab; for example "BS [0A1F]"
            // becomes "0A1F" and then the bytes 0x0A, 0x1F.
            if(msg.contains("BS")){
                // strip the BS marker and brackets, leaving the hex payload
                msg = msg.replace("BS", "").replace("[", "").replace("]", "").trim();

                byte[] b = AesHexCipher.fromHex(msg);
                inputsFragment.showInputBytes(b);

                // inputMap is inherited and may be absent, in which case only the raw bytes are
                // shown.
                if(inputMap != null) {
                    inputsFragment.showObjInputData(inputMap);
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onListCollapsed() {
        // The toolbar shows the device name as its subtitle, and its back arrow closes the screen
        // with the exit transition.
        setupToolbar(IdRes.toolbar, getString(StringRes.bluetooth_diagnostics),
                deviceName, Drawable2.ic_arrow_back_white_24dp, true, this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                supportFinishAfterTransition();
            }
        });
    }

    @Override
    public ProgressLayout getProgressLayout() {
        return (ProgressLayout)findViewById(IdRes.main_layout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(ResourceMenus.activity_bluetooth_diagnostic, menu);
        // The two items always have opposite visibility, so only the action that fits the current
        // connection state can be picked.
        if(connected) {
            menu.findItem(IdRes.menu_connect).setVisible(false);
            menu.findItem(IdRes.menu_disconnect).setVisible(true);
        } else {
            menu.findItem(IdRes.menu_connect).setVisible(true);
            menu.findItem(IdRes.menu_disconnect).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Assigning the fields inside instantiateItem, which new and restored pages both pass through,
     * is what links the activity to the fragments; until a page is built its field stays null.
     */
    public class DiagnosticsPagerAdapter extends FragmentPagerAdapter {

        public DiagnosticsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Only positions 0 and 1 are ever requested because getCount returns 2; any other
            // position would yield null.
            Fragment frag = null;

            switch(position) {
                case 0:
                    frag = new BluetoothControlFragment();
                    break;

                case 1:
                    frag = new BluetoothInputsFragment();
                    break;
            }

            return frag;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Restored fragments do not pass through getItem, so the fields are linked here.
            Object item = super.instantiateItem(container, position);
            // The instanceof check lets a restored fragment of the wrong type through without
            // assigning it to a field.
            if(position == 0 && item instanceof BluetoothControlFragment) {
                controlFragment = (BluetoothControlFragment) item;
                // Each button action is a Callable returning null that runs one of the four
                // inherited send commands on the activity.
                controlFragment.setActions(
                        new Callable() { @Override public Void call(){sendCmdCu(); return null;} },
                        new Callable() { @Override public Void call(){sendCmdCl(); return null;} },
                        new Callable() { @Override public Void call(){sendCmd1(); return null;} },
                        new Callable() { @Override public Void call(){sendCmd2(); return null;} }
                );
            } else if(position == 1 && item instanceof BluetoothInputsFragment) {
                inputsFragment = (BluetoothInputsFragment) item;
            }
            return item;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int i) {
            switch(i) {
                case 0: return getString(StringRes.control);
                case 1: return getString(StringRes.inputs);
            }
            // Returned for any index other than the two pages.
            return null;
        }
    }
}
