/*
 * Fills the first registration step with valid personal data, then submits a series of passwords
 * and reads the error the first password field shows after each click on next. Each weak password
 * must be rejected with the rule it breaks. A strong one must clear the error and move the wizard
 * to its next step.
 */
package pl.cysavo.pda.android.alttaxishared.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.design.widget.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import pl.cysavo.pda.android.alttaxishared.AppResources;
import pl.cysavo.pda.android.alttaxishared.activities.RegistrationActivity;
import pl.cysavo.pda.android.testing.ServerTest;

/** PasswordStrengthChecker's verdicts as the registration wizard's first step shows them. */
public class RegistrationPasswordTest extends ServerTest {

    private static void type(RegistrationActivity activity, int layoutId, String text) {
        ((TextInputLayout) activity.findViewById(layoutId)).getEditText().setText(text);
    }

    private static CharSequence passwordVerdict(RegistrationActivity activity, String password) {
        // Both password fields get the same text, so a mismatch is never the reported error. The
        // verdict is read from the first field's layout after the click.
        TextInputLayout password1 = activity.findViewById(AppResources.IdRes.registration_password1_input_layout);
        password1.getEditText().setText(password);
        type(activity, AppResources.IdRes.registration_password2_input_layout, password);
        activity.findViewById(pl.cysavo.pda.android.shared.AppResources.IdRes.navigation_next_button).performClick();
        return password1.getError();
    }

    @Test
    public void weakPasswordsAreToldWhyAndAStrongOnePasses() {
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        type(activity, AppResources.IdRes.registration_basic_name_input_layout, "Jan");
        type(activity, AppResources.IdRes.registration_basic_surname_input_layout, "Kowalski");
        type(activity, AppResources.IdRes.registration_basic_phone_input_layout, "600100200");
        type(activity, AppResources.IdRes.registration_basic_email_input_layout, "jan.kowal@example.com");

        // The first password has 6 characters and fails on length. The second has 10 letters and
        // no digit. The third is long and mixes letters and digits, but it contains the local part
        // of the typed e-mail address regardless of case.
        assertEquals("Password must be at least 8 characters long", passwordVerdict(activity, "abc123").toString());
        assertEquals("Password must contain both letters and digits", passwordVerdict(activity, "abcdefghij").toString());
        assertEquals("Password must not contain your e-mail address", passwordVerdict(activity, "Jan.Kowal2024").toString());
        // A null error means the password passed every rule.
        assertNull(passwordVerdict(activity, "Sunny2024day"));
        // With every field right the wizard moves on to the next step.
        assertNull(activity.findViewById(AppResources.IdRes.registration_password1_input_layout));
    }
}
