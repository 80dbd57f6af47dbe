/*
 * Keeps two settings for the whole process in one shared instance: whether the tutorial was passed
 * and a device GUID, both stored in SharedPreferences "settings.xml". The first getInstance loads
 * them. A missing GUID is replaced by a random UUID and saved at once, so the same id is read on
 * later launches. setTutorialPassed changes only the in-memory value until saveSettings writes
 * both values back.
 */
package pl.cysavo.pda.android.alttaxishared.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import pl.cysavo.pda.android.shared.settings.ConfirmationDialogBuilder;

public class DeviceSettings {

    /**
     * Created lazily inside the synchronized getInstance; the context matters only on that first
     * call.
     */
    private static DeviceSettings instance=null;

    protected DeviceSettings(Context context) {
        loadSettings(context);
    }
    private boolean tutorialPassed;
    private String deviceGuid;

    public static synchronized DeviceSettings getInstance( Context context )
    {
        if ( instance == null ) {
            instance = new DeviceSettings(context);
        }
        return instance;
    }

    private void setDeviceGuid(String deviceGuid){
        this.deviceGuid = deviceGuid;
    }

    /**
     * Returns this so a call can be chained straight into saveSettings.
     */
    public DeviceSettings setTutorialPassed(boolean tutorialPassed){
        this.tutorialPassed = tutorialPassed;
        return this;
    }
    public boolean isTutorialPassed(){
        return tutorialPassed;
    }
    public String getDeviceGuid(){
        return deviceGuid;
    }

    protected void loadSettings(Context context){
        SharedPreferences prefs =  context.getSharedPreferences("settings.xml", Context.MODE_PRIVATE);
        setTutorialPassed(prefs.getBoolean("isTutorialPassedKey", false));
        setDeviceGuid(prefs.getString("deviceGuidKey", null));
        // Only on first run or after the stored value is cleared: a fresh random UUID is written
        // immediately so it stays stable.
        if(getDeviceGuid()==null){
            setDeviceGuid(UUID.randomUUID().toString());
            saveSettings(context);
        }
    }

    public void saveSettings(Context context){

        // Writes the current in-memory values under the same keys loadSettings reads, so both
        // settings are saved together.
        ConfirmationDialogBuilder.editPreferences(context, "settings.xml", new ConfirmationDialogBuilder.PrefsEditor() {
            @Override
            public void apply(SharedPreferences.Editor editor) {
                editor.putBoolean("isTutorialPassedKey", isTutorialPassed());
                editor.putString("deviceGuidKey", getDeviceGuid());
            }
        });
    }
}
