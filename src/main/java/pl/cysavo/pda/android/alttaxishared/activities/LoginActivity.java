/*
 * Customises the shared login screen for AltTaxi users with a register button, a password reset
 * flow, a hidden company field that holds the app version, and a second login step against the
 * AltTaxi API. After the base login succeeds, onLoginSuccess calls AltTaxiApi.login with the data
 * ClientDataManager holds, and it opens the main activity only on status 1. Failures are turned
 * into messages through ErrorCodeHelper. When no specific message exists, the base class's
 * handling is used. The other overridden hooks change what the base screen shows and which users
 * it accepts.
 */
package pl.cysavo.pda.android.alttaxishared.activities;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;

import pl.cysavo.pda.android.alttaxishared.AppResources;
import pl.cysavo.pda.android.alttaxishared.api.AltTaxiApi;
import pl.cysavo.pda.android.alttaxishared.legal.AltTaxiApplication;
import pl.cysavo.pda.android.alttaxishared.data.ResetPasswordParams;
import pl.cysavo.pda.android.alttaxishared.dialogs.ErrorCodeHelper;
import pl.cysavo.pda.android.alttaxishared.settings.DeviceSettings;
import pl.cysavo.pda.android.shared.activities.BaseLoginActivity;
import pl.cysavo.pda.android.shared.client.ClientDataManager;
import pl.cysavo.pda.android.shared.drawablecache.ResourceCache;
import pl.cysavo.pda.android.shared.helpers.DialogHelper;
import pl.cysavo.pda.android.shared.settings.ConfirmationDialogBuilder;
import pl.cysavo.pda.android.shared.request.BaseEngine;
import pl.garbevio.m.comboclientmobile.model.ClientUserData;
import pl.garbevio.m.comboclientmobile.model.LoginResult;

public class LoginActivity extends BaseLoginActivity {
    @Override
    protected void initContent(final Bundle bundle) {
        super.initContent(bundle);
        registerButton.setTextColor(ResourceCache.getColor(this, AppResources.ColorRes.colorPrimary));
        // On first run, while device settings do not mark the tutorial as passed, the tutorial
        // screen opens over the login screen.
        if (!DeviceSettings.getInstance(this).isTutorialPassed()) {
            AltTaxiTutorialActivity.start(this, AltTaxiTutorialActivity.class);
        }
    }

    @Override
    protected void onRegister(final View view) {
        RegistrationActivity.start(this);
    }

    @Override
    protected void onLoginSuccess(final String s, final String s2, final String s3) {
        final String serverUrl = ClientDataManager.getInstance().getServerUrl();
        // This is a second login against the AltTaxi API. It uses the login model, server URL and
        // startup data held by ClientDataManager and returns a status code, where 1 leads to the
        // main screen.
        final int loginStatus = AltTaxiApi.login(ClientDataManager.getInstance().getLoginModel(), serverUrl, ClientDataManager.getInstance().getStartupData());
        // Skipped when the activity is closing, so no screen or dialog is started on an activity
        // that is going away.
        if (!this.isFinishing()) {
            if (loginStatus == 1) {
                NavigationDrawerActivity.launchForResult(this, AltTaxiApplication.getInstance().getMainActivityClass(), null, null);
            }
            else {
                // Any other status, such as 3, is turned into a message resource by
                // ErrorCodeHelper and shown with a try-again label.
                this.showLoginError(this.getString(ErrorCodeHelper.getErrorResId(loginStatus)), this.getString(AppResources.StringRes.try_again));
            }
        }
    }

    @Override
    protected boolean isUserAllowed(final ClientUserData clientUserData) {
        // Only accounts flagged as AltTaxi users may log in here; returning false marks the user
        // as not allowed.
        return clientUserData.isAltTaxiUser();
    }

    @Override
    protected int onListCollapsed() {
        // Supplies the custom login layout resource.
        return AppResources.LayoutRes.activity_custom_login;
    }

    @Override
    protected void onListExpanded() {
        super.onListExpanded();
        // The expanded user field gets an email keyboard.
        this.userEdit.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    }

    @Override
    protected void onLoginFailed(final LoginResult loginResult, final int n, final Exception ex, final long n2) {
        // The startup data may carry a numeric error code in AdditionalData. When that code maps
        // to a specific message, the message replaces the base class's handling.
        if (loginResult.clientStartupData != null) {
            try {
                // Integer.parseInt throws NumberFormatException for null or non-numeric text such
                // as "abc", which falls into the catch below and goes to the base handling.
                final int errorResId = ErrorCodeHelper.getErrorResId(Integer.parseInt(loginResult.clientStartupData.AdditionalData));
                // A code that maps to error_unknown gives no better message, so the base handling
                // is used instead.
                if (errorResId != AppResources.StringRes.error_unknown) {
                    this.showLoginError(this.getString(errorResId), this.getString(AppResources.StringRes.try_again));
                } else {
                    super.onLoginFailed(loginResult, n, ex, n2);
                }
            }
            catch (NumberFormatException ignored) {
                super.onLoginFailed(loginResult, n, ex, n2);
            }
        } else {
            super.onLoginFailed(loginResult, n, ex, n2);
        }
    }

    @Override
    protected void onResetPasswordClick() {
        // The reset request needs the user name, so an empty field only shows an info dialog and
        // sends nothing.
        if (userEdit.getText() == null || userEdit.getText().toString().length() == 0) {
            DialogHelper.showTitledActionDialog(this, AppResources.StringRes.info, AppResources.StringRes.user_name_required_for_reset_password, AppResources.StringRes.ok, null);
        } else {
            DialogHelper.showLabeledChoiceDialog(this, getString(AppResources.StringRes.confirmation), getString(AppResources.StringRes.yes), getString(AppResources.StringRes.no), getString(AppResources.StringRes.reset_password_confirmation), new DialogHelper.DialogCallback() {
                @Override
                public void onPositive() {
                    startDefaultProgress();
                    // Sent to the web API selector address with the app version and the typed user
                    // name.
                    AltTaxiApi.resetPassword(getString(AppResources.StringRes.alt_taxi_web_api_selector_address), true, new ResetPasswordParams(AltTaxiApplication.getInstance().getAppVersion(), userEdit.getText().toString()), new BaseEngine.ResultCallback<Boolean>() {
                        @Override
                        public void onDone() {
                            // Ends the progress indicator started in onPositive.
                            endDefaultProgress();
                        }

                        @Override
                        public void onError(int i) {
                            ErrorCodeHelper.showError(LoginActivity.this, i);
                        }

                        @Override
                        public void onResult(Boolean status) {
                            // The result message is shown only while the activity is still alive.
                            if (!isFinishing()) {
                                // Only an explicit true counts as success; false or null shows the
                                // unknown-error message.
                                if (Boolean.TRUE.equals(status)) {
                                    DialogHelper.showTitledActionDialog(LoginActivity.this, AppResources.StringRes.info, AppResources.StringRes.reset_password_email_sent, AppResources.StringRes.ok, null);
                                } else {
                                    DialogHelper.showTitledActionDialog(LoginActivity.this, AppResources.StringRes.info, AppResources.StringRes.error_unknown, AppResources.StringRes.ok, null);
                                }
                            }
                        }
                    });
                }

                @Override
                public void onNegative() {

                }
            });
        }
    }

    @Override
    protected boolean isRegisterVisible() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The company field is hidden, but it and the stored company get the app version on every resume.
        companyEdit.setText(AltTaxiApplication.getInstance().getAppVersion());
        ConfirmationDialogBuilder.getInstance(this).setCompany(AltTaxiApplication.getInstance().getAppVersion()).save(this);
    }

    @Override
    protected boolean isCompanyFieldVisible() {
        return false;
    }

    @Override
    protected int getRegisterButtonTextRes() {
        return AppResources.StringRes.register;
    }

}
