/*
 * Checks e-mail syntax against Android's EMAIL_ADDRESS pattern after trimming; null counts as
 * invalid.
 */
package pl.cysavo.pda.android.shared.helpers;

import android.util.Patterns;

public class EmailValidator {

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }
}
