/*
 * Keeps one process-wide copy of the login, map and history settings, filled from the private
 * preferences file settings.xml when getInstance first runs. Setters change only memory. save
 * writes the login fields and name suggestions, while saveMapSettings and saveHistoryTipSettings
 * write their own keys through editPreferences. The password is stored encrypted with AesCipher,
 * Base64-encoded without line wraps, and decrypted on load.
 */
package pl.cysavo.pda.android.shared.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.Arrays;

import pl.cysavo.pda.android.shared.helpers.AesCipher;

/**
 * Loads and saves persisted login, map and history settings of the application.
 */
public final class ConfirmationDialogBuilder {
    private String companyName, userName, password;
    private boolean rememberMe, trafficEnabled, historyToolTipClosed;
    private ArrayList<String> suggestedCompanyNames, suggestedUserNames;
    private int mapType, loadAlarmFor, googleMapType;
    private static ConfirmationDialogBuilder instance = null;
    /**
     * The initializer makes true the default for the autoLogin key, because loadSettings reads
     * that key with this field as fallback.
     */
    private boolean autoLogin = true;

    private ConfirmationDialogBuilder(Context context) {
        loadSettings(context);
    }

    /**
     * Synchronized so only one instance is built; the context is used on the first call only, and
     * later calls ignore it.
     */
    public static synchronized ConfirmationDialogBuilder getInstance(Context context) {
        if (instance == null)
            instance = new ConfirmationDialogBuilder(context);
        return instance;
    }

    public static ConfirmationDialogBuilder from(Context context) {
        return getInstance(context);
    }

    /**
     * Opens the named private preferences file, lets the callback put values and commits
     * synchronously; keys the callback does not write keep their stored values.
     */
    public static void editPreferences(Context context, String prefsFileName, PrefsEditor callback){
        SharedPreferences sharedPreferences = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        callback.apply(editor);
        editor.commit();
    }

    private void loadSettings(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("settings.xml", Context.MODE_PRIVATE);
        // Config part
        rememberMe = sharedPreferences.getBoolean("rememberMeKey", true);
        autoLogin = sharedPreferences.getBoolean("autoLoginPreferencesKey", autoLogin);
        // Splitting the empty default yields one empty string, so with nothing stored each
        // suggestion list starts with a single "" entry.
        suggestedCompanyNames = new ArrayList<>(Arrays.asList(sharedPreferences.getString("suggestedCompanyNamesKey", "").split(";")));
        setCompany(sharedPreferences.getString("companyNameKey", ""));
        suggestedUserNames = new ArrayList<>(Arrays.asList(sharedPreferences.getString("suggestedUserNamesKey", "").split(";")));
        setUser(sharedPreferences.getString("uUserNameKey", ""));
        try {
            String encryptedPasswordBase64 = sharedPreferences.getString("encryptedPasswordKey", "");
            // An empty stored value skips decoding and sets the password to that empty string; if
            // decoding or decryption throws, the failure is logged and the password keeps its
            // previous value.
            byte[] encryptedPasswordBytes = encryptedPasswordBase64 != null && encryptedPasswordBase64.length() > 0 ? Base64.decode(encryptedPasswordBase64, Base64.NO_WRAP) : null;

            setPassword(encryptedPasswordBytes == null ? encryptedPasswordBase64 : AesCipher.decrypt(encryptedPasswordBytes));

        } catch (Exception e) {
            Log.w("Settings", e);
        }
        // Map part
        setMapType(sharedPreferences.getInt("mapTypeKey", GoogleMap.MAP_TYPE_NORMAL));
        setTrafficEnabled(sharedPreferences.getBoolean("isMapTrafficEnabledKey", false));

        setGoogleMapType(sharedPreferences.getInt("googleMapTypeKey", GoogleMap.MAP_TYPE_NORMAL));

        // The refresh interval defaults to 1, and getRefreshInterval returns it.
        setLoadAlarmFor(sharedPreferences.getInt("loadAlarmForKey", 1));
        // History part
        setHistoryToolTipClosed(sharedPreferences.getBoolean("isHistoryToolTipClosedKey", false));
    }

    public ConfirmationDialogBuilder setCompany(String companyName) {
        this.companyName = companyName;
        return this;
    }

    public void setTrafficEnabled(boolean trafficEnabled) {
        this.trafficEnabled = trafficEnabled;
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public int getGoogleMapType() {
        return this.googleMapType;
    }

    public ConfirmationDialogBuilder setMapType(int mapType) {
        this.mapType = mapType;
        return this;
    }

    public ConfirmationDialogBuilder setUser(String userName) {
        this.userName = userName;
        return this;
    }

    public ConfirmationDialogBuilder setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
        return this;
    }

    public void setGoogleMapType(int googleMapType) {
        this.googleMapType = googleMapType;
    }

    public void save(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("settings.xml", Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();

        preferencesEditor.putBoolean("rememberMeKey", rememberMe);
        preferencesEditor.putBoolean("autoLoginPreferencesKey", autoLogin);
        // Without rememberMe, null is written, which SharedPreferences treats as removing the key,
        // so the next load reads an empty name.
        preferencesEditor.putString("companyNameKey", rememberMe ? companyName : null);
        preferencesEditor.putString("uUserNameKey", rememberMe ? userName : null);

        try {
            // Also written as null, which removes the stored password, when rememberMe is off or
            // no password is set; if encryption throws, the key is left as it was.
            String encryptedPasswordBase64 = rememberMe && password != null ? Base64.encodeToString(AesCipher.encrypt(password), Base64.NO_WRAP) : null;
            preferencesEditor.putString("encryptedPasswordKey", encryptedPasswordBase64);
        } catch (Exception e) {
            Log.w("Settings", e);
        }

        // Names join the suggestions only while remembering and only if not already listed, so
        // each value appears once; the lists are joined with ; to match the split in loadSettings.
        if (rememberMe) {
            if (!suggestedCompanyNames.contains(companyName))
                suggestedCompanyNames.add(companyName);
            if (!suggestedUserNames.contains(userName))
                suggestedUserNames.add(userName);
        }

        preferencesEditor.putString("suggestedCompanyNamesKey", TextUtils.join(";", suggestedCompanyNames));
        preferencesEditor.putString("suggestedUserNamesKey", TextUtils.join(";", suggestedUserNames));
        preferencesEditor.commit();
    }

    public ConfirmationDialogBuilder setPassword(String password) {
        this.password = password;
        return this;
    }

    public ConfirmationDialogBuilder setRememberMe(boolean rememberMe) {
        this.rememberMe = rememberMe;
        return this;
    }

    public void setLoadAlarmFor(int loadAlarmFor) {
        this.loadAlarmFor = loadAlarmFor;
    }

    /**
     * Writes only the three map keys, so the login fields in the same file are untouched.
     */
    public void saveMapSettings(Context context) {
        editPreferences(context, "settings.xml", new PrefsEditor() {
            @Override
            public void apply(SharedPreferences.Editor editor) {
                editor.putInt("mapTypeKey", getMapType());
                editor.putBoolean("isMapTrafficEnabledKey", isTrafficEnabled());
                editor.putInt("googleMapTypeKey", googleMapType);
            }
        });
    }

    public boolean isAutoLogin() {
        return autoLogin;
    }

    public ConfirmationDialogBuilder setHistoryToolTipClosed(boolean historyToolTipClosed) {
        this.historyToolTipClosed = historyToolTipClosed;
        return this;
    }

    public void saveHistoryTipSettings(Context context){
        editPreferences(context, "settings.xml", new PrefsEditor() {

            @Override
            public void apply(SharedPreferences.Editor editor) {
                editor.putBoolean("isHistoryToolTipClosedKey", isHistoryToolTipClosed());
            }
        });
    }

	// Getters
    public boolean isRememberMe() {
        return rememberMe;
    }

    /**
     * Returns the live list, so changes made by the caller are written by the next save.
     */
    public ArrayList<String> getCompanies() {
        return suggestedCompanyNames;
    }

    public ArrayList<String> getUsers() {
        return suggestedUserNames;
    }

    public String getCompany() {
        return companyName;
    }

    public String getUser() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public int getMapType() {
        return mapType;
    }

    public int getRefreshInterval() {
        return loadAlarmFor;
    }

    public boolean isHistoryToolTipClosed() {
        return historyToolTipClosed;
    }

    public interface PrefsEditor{
        void apply(SharedPreferences.Editor editor);
    }
}
