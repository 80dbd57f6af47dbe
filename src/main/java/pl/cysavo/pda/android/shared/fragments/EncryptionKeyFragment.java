/*
 * Dialog that shows the stored encryption key in an editable field, supplying its title,
 * positive-button and content-layout resources to ProgressDialogFragment.
 */
package pl.cysavo.pda.android.shared.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import pl.cysavo.pda.android.shared.AppResources;

public class EncryptionKeyFragment extends ProgressDialogFragment {
    @Override
    protected int getTitleResId() {return AppResources.StringRes.menu_enckey;}

    @Override
    protected int getPositiveButtonResId() {return AppResources.StringRes.ok;}

    @Override
    protected int getContentLayoutResId() {
        return AppResources.LayoutRes.fragment_bluetooth_diagnostic_settings;
    }

    //please use EncryptionKeyFragment.getFragmentManager2() to use this fragment
    public EncryptionKeyFragment() {}

    public static EncryptionKeyFragment getFragmentManager2() {
        return new EncryptionKeyFragment();
    }

    /**
     * Null until setupViews runs, so refresh must not be called before that.
     */
    private EditText keyEditText = null;

    @Override
    protected void setupViews(View contentLayout) {
        keyEditText = (EditText)contentLayout.findViewById(AppResources.IdRes.encKey_editText);
        Context context = contentLayout.getContext();

        // Prefills the field from the default shared preference "encryption_key_text", or leaves
        // it empty when that preference is unset.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String defaultKey = sp.getString("encryption_key_text", "");
        keyEditText.setText(defaultKey);
    }

    /**
     * Returns the field's current text without storing it, so edits reach the preference only if
     * the caller saves them.
     */
    public String refresh() {
        String enc = keyEditText.getText().toString();
        return enc;
    }
}
