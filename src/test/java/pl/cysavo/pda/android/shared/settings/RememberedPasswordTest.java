/*
 * Checks that ConfirmationDialogBuilder keeps a remembered password across simulated restarts
 * without storing it as readable text, and that it drops the password once remember-me is turned
 * off and saved. Each restart clears the builder's static instance by reflection, so from(app)
 * loads the settings again from shared preferences.
 */
package pl.cysavo.pda.android.shared.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The remembered password kept by ConfirmationDialogBuilder (AesCipher underneath) across app starts. */
@RunWith(RobolectricTestRunner.class)
public class RememberedPasswordTest {

    /** A new process: the settings are loaded again from the stored preferences. */
    private static ConfirmationDialogBuilder restarted(Application app) throws Exception {
        // Without clearing this private static field the cached instance would return the password
        // from memory, and the test would show nothing about what was stored.
        Field instance = ConfirmationDialogBuilder.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return ConfirmationDialogBuilder.from(app);
    }

    @Test
    public void passwordIsStoredEncryptedAndComesBackAfterARestart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        restarted(app).setRememberMe(true).setCompany("demo").setUser("anna").setPassword("secret1").save(app);

        String stored = app.getSharedPreferences("settings.xml", 0).getString("encryptedPasswordKey", "");
        // The stored value must be non-empty and must not contain the password, either as is or
        // after Base64 decoding. ISO-8859-1 maps each byte to one char, so any byte sequence
        // decodes without loss.
        assertFalse(stored, stored.isEmpty() || stored.contains("secret1")
                || new String(Base64.decode(stored, Base64.NO_WRAP), "ISO-8859-1").contains("secret1"));
        assertEquals("secret1", restarted(app).getPassword());

        restarted(app).setRememberMe(false).save(app);
        // After remember-me is switched off and saved, a fresh load gives an empty password.
        assertEquals("", restarted(app).getPassword());
    }
}
