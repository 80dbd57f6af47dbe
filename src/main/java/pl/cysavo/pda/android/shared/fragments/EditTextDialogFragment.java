/*
 * A dialog with a single text field, OK and Cancel buttons and a caller-chosen title; the text can
 * be preset before the dialog is shown and read back afterwards.
 */
package pl.cysavo.pda.android.shared.fragments;

import android.view.View;
import android.widget.EditText;

import pl.cysavo.pda.android.shared.AppResources;

public class EditTextDialogFragment extends ProgressDialogFragment {
    private int titleResId;
    private String text;

    private EditText editText = null;

    public static EditTextDialogFragment newInstance()
    {
        return new EditTextDialogFragment();
    }

    public void setTitleResId(int titleResId) {
        this.titleResId = titleResId;
    }

    @Override
    protected void setupViews(View contentView)
    {
        editText = (EditText)contentView.findViewById(AppResources.IdRes.edit_text);
        // Applies text stored by setText before the dialog was shown, since the field only exists
        // from this point.
        editText.setText(text);
    }

    public String getInputText()
    {
        // Valid only after the dialog has been shown, because editText stays null until setupViews
        // runs.
        return editText.getText().toString();
    }

    public void setText(String value)
    {
        this.text = value;
        if (editText != null){
            editText.setText(value);
        }
    }

    @Override
    protected int getTitleResId()
    {
       return titleResId;
    }

    @Override
    protected int getPositiveButtonResId()
    {
        return AppResources.StringRes.ok;
    }

    @Override
    protected int getNegativeButtonResId()
    {
        return AppResources.StringRes.cancel;
    }


    @Override
    protected int getContentLayoutResId()
    {
        return AppResources.LayoutRes.fragment_edit_text;
    }

}
