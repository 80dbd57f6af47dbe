package pl.cysavo.pda.android.shared.helpers;

import android.app.Activity;
import android.widget.EditText;

public class EditTextErrors {

    /**
     * Shows the string resource as the field's error; focus is left to the caller.
     */
    public static void showError(Activity activity, EditText editText, int messageRes) {
        // getString throws Resources.NotFoundException if messageRes is not a string resource.
        editText.setError(activity.getString(messageRes));
    }
}
