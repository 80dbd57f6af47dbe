package pl.cysavo.pda.android.shared.helpers;

import android.content.Context;

import java.util.Locale;

import pl.cysavo.pda.android.shared.AppResources;

/**
 * Checks a new password: at least MIN_LENGTH characters, both letters and digits, and not
 * containing the name part of the user's e-mail address. After evaluate, message holds the reason
 * of the first failed rule, or null when the password passed.
 */
public class PasswordStrengthChecker {

    private static final int MIN_LENGTH = 8;
    /** Shorter e-mail names are too common to forbid inside a password. */
    private static final int MIN_EMAIL_NAME_LENGTH = 3;

    private final Context context;
    public String message;

    public PasswordStrengthChecker(Context context) {
        this.context = context;
    }

    public boolean evaluate(String password, String email) {
        message = null;
        boolean hasLetter = false, hasDigit = false;
        // password must not be null. Character.isLetter also counts non-ASCII letters such as ą.
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            hasLetter |= Character.isLetter(c);
            hasDigit |= Character.isDigit(c);
        }
        // Without an '@' the whole address counts as the name. A null email skips that rule.
        String emailName = email != null && email.indexOf('@') >= 0 ? email.substring(0, email.indexOf('@')) : email;

        // The order of these checks decides which message is reported.
        if (password.length() < MIN_LENGTH) {
            message = context.getString(AppResources.StringRes.password_too_short, MIN_LENGTH);
        } else if (!hasLetter || !hasDigit) {
            message = context.getString(AppResources.StringRes.password_letters_and_digits);
        } else if (emailName != null && emailName.trim().length() >= MIN_EMAIL_NAME_LENGTH
                && password.toLowerCase(Locale.ROOT).contains(emailName.trim().toLowerCase(Locale.ROOT))) {
            message = context.getString(AppResources.StringRes.password_contains_email);
        }
        return message == null;
    }
}
