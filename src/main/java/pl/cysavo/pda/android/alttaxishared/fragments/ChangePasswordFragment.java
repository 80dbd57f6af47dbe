/*
 * A dialog that changes the signed-in user's password. setupViews looks up the old, new and
 * confirm password fields and creates a PasswordStrengthChecker. onResume replaces the positive
 * button's click handling, so pressing Set runs validate first and the dialog does not close on
 * its own. A valid form writes the new password into userData and sends it through
 * AltTaxiApi.updateUser with the Password data type. On success a toast is shown and
 * notifyPositive is called; on failure the old password is put back and the error is shown.
 * setUserData must be called before the button is pressed, because validate reads
 * userData.Password and userData.Email.
 */
package pl.cysavo.pda.android.alttaxishared.fragments;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.ScrollView;
import android.widget.Toast;

import pl.cysavo.pda.android.alttaxishared.AppResources;
import pl.cysavo.pda.android.alttaxishared.api.AltTaxiApi;
import pl.cysavo.pda.android.alttaxishared.data.AltTaxiUserData;
import pl.cysavo.pda.android.alttaxishared.dialogs.ErrorCodeHelper;
import pl.cysavo.pda.android.alttaxishared.views.AbstractContentView;
import pl.cysavo.pda.android.shared.fragments.ProgressDialogFragment;
import pl.cysavo.pda.android.shared.helpers.PasswordStrengthChecker;
import pl.cysavo.pda.android.shared.request.BaseEngine;

/**
 * Implements ViewContainer only to provide a fragment manager; the other container callbacks do
 * nothing here.
 */
public class ChangePasswordFragment extends ProgressDialogFragment implements AbstractContentView.ViewContainer {
    private ScrollView scrollView;
    private TextInputLayout oldPasswordLayout, newPasswordLayout, confirmPasswordLayout;
    private PasswordStrengthChecker validator;
    private AltTaxiUserData userData;

    /**
     * Exposes the platform FragmentManager under the name that ViewContainer requires.
     */
    @Override
    public FragmentManager getFragmentManager2() {
        return getFragmentManager();
    }

    // set user data
    public ChangePasswordFragment setUserData(AltTaxiUserData userData) {
        this.userData = userData;
        // Returns this so it can be chained onto the constructor before the dialog is shown.
        return this;
    }

    @Override
    protected void setupViews(View view) {
        scrollView = (ScrollView) view.findViewById(AppResources.IdRes.scroll_view);
        oldPasswordLayout = (TextInputLayout) view.findViewById(AppResources.IdRes.old_password_input_layout);
        newPasswordLayout = (TextInputLayout) view.findViewById(AppResources.IdRes.new_password1_input_layout);
        confirmPasswordLayout = (TextInputLayout) view.findViewById(AppResources.IdRes.new_password2_input_layout);
        // The checker needs the activity, so it is created here rather than at construction.
        validator = new PasswordStrengthChecker(getActivity());
    }

    /**
     * Nothing to reload; every field is read when Set is pressed.
     */
    @Override
    public void refresh() {
    }

    @Override
    protected int getTitleResId() {
        return AppResources.StringRes.password_change;
    }

    @Override
    protected int getPositiveButtonResId() {
        return AppResources.StringRes.set;
    }

    @Override
    protected int getNegativeButtonResId() {
        return AppResources.StringRes.cancel;
    }

    @Override
    protected int getContentLayoutResId() {
        return AppResources.LayoutRes.fragment_password_change;
    }

    @Override
    protected boolean shouldAdjustSoftInput() {
        return true;
    }

    /**
     * Checks every field on each press rather than stopping at the first failure, so all errors
     * show at once and fields that now pass have their errors cleared. The old password is
     * compared with the stored userData.Password on the device. The new one is rated against the
     * user's email. Example: old correct, new "", confirm "" gives an empty password error on new
     * and no error on confirm, and the result is false.
     */
    protected boolean validate() {
        boolean b = true;
        if (oldPasswordLayout.getEditText().getText().toString().length() == 0) {
            oldPasswordLayout.setError(getResources().getString(AppResources.StringRes.password_must_not_be_empty));
            b = false;
        } else if (oldPasswordLayout.getEditText().getText().toString().length() > 0 && !oldPasswordLayout.getEditText().getText().toString().equals(userData.Password))  {
            oldPasswordLayout.setError(getResources().getString(AppResources.StringRes.error_invalid_password));
            b = false;
        } else {
            oldPasswordLayout.setError(null);
        }

        if (newPasswordLayout.getEditText().getText().toString().length() == 0) {
            newPasswordLayout.setError(getResources().getString(AppResources.StringRes.password_must_not_be_empty));
            b = false;
        } else if (newPasswordLayout.getEditText().getText().toString().length() > 0 && !validator.evaluate(newPasswordLayout.getEditText().getText().toString(), userData.Email)) {
            newPasswordLayout.setError(validator.message);
            b = false;
        } else {
            newPasswordLayout.setError(null);
        }

        // Compared with the raw new password text, so it passes when both fields match even if the
        // new password failed its own checks above.
        if (!newPasswordLayout.getEditText().getText().toString().equals(confirmPasswordLayout.getEditText().getText().toString())) {
            confirmPasswordLayout.setError(getResources().getString(AppResources.StringRes.password_not_match));
            b = false;
        } else {
            confirmPasswordLayout.setError(null);
        }

        return b;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Done in onResume because the dialog's buttons exist only after it is shown. Setting the
        // button view's own click listener replaces AlertDialog's handler, which would otherwise
        // dismiss the dialog before validation.
        AlertDialog d = (AlertDialog) getDialog();
        if(d != null) {
            d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (validate()) {
                        // userData.Password is overwritten before the request is sent; the previous
                        // value is put back if the update fails.
                        final String previousPassword = userData.Password;
                        userData.Password = newPasswordLayout.getEditText().getText().toString();
                        // Progress starts only after validation passes; onDone stops it on success
                        // and on failure.
                        startProgress();
                        AltTaxiApi.updateUser(userData, AltTaxiUserData.DataType.Password.getValue(), new BaseEngine.ResultCallback<AltTaxiUserData>() {
                            @Override
                            public void onResult(AltTaxiUserData result) {
                                // The activity may be gone or finishing by the time the reply
                                // arrives; in that case neither the toast nor the positive
                                // callback runs.
                                if (getActivity() != null && !getActivity().isFinishing()) {
                                    Toast.makeText(getActivity(), AppResources.StringRes.password_change_success, Toast.LENGTH_SHORT).show();
                                    notifyPositive();
                                }
                            }

                            @Override
                            public void onError(int resultCode) {
                                userData.Password = previousPassword;
                                // Without an activity there is no context for the error, so it is
                                // dropped, though the password has already been restored.
                                if (getActivity() != null)
                                    ErrorCodeHelper.showError(getActivity(), resultCode);
                            }

                            @Override
                            public void onDone() {
                                stopProgress();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Nothing to scroll; the ViewContainer callback is unused here.
     */
    @Override
    public void scrollToView(View view) {
    }

    /**
     * Back navigation is left to the dialog itself.
     */
    @Override
    public void navigateBack() {
    }
}
