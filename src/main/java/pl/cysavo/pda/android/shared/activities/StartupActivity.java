/*
 * Makes a subclass wait for a login. When content is ready, onReadyAfterLogin runs at once if
 * ClientDataManager is already logged in. Otherwise tryAutoLogin takes company, user and password
 * from the saved state, falling back to ConfirmationDialogBuilder for each missing one. With a
 * non-empty user and password it logs in under a progress tag, continuing on success or showing an
 * error and opening the login activity on failure; without them it opens the login activity
 * directly. While logged in, the credentials are saved into the instance state for a recreated
 * activity.
 */
package pl.cysavo.pda.android.shared.activities;

import android.content.Intent;
import android.os.Bundle;

import pl.cysavo.pda.android.shared.AppResources.StringRes;
import pl.cysavo.pda.android.shared.client.ClientDataManager;
import pl.cysavo.pda.android.shared.config.ToastExceptionHandler;
import pl.cysavo.pda.android.shared.data.ClientStartupDataExtended;
import pl.cysavo.pda.android.shared.helpers.DialogHelper;
import pl.cysavo.pda.android.shared.settings.ConfirmationDialogBuilder;
import pl.garbevio.m.comboclientmobile.model.ClientUserData;
import pl.garbevio.m.comboclientmobile.model.LoginModel;
import pl.garbevio.m.comboclientmobile.model.LoginResult;

public abstract class StartupActivity extends ProgressActivity {

    /**
     * Bundle keys written in onSaveInstanceState and read back in tryAutoLogin.
     */
    private static final String STATE_COMPANY_NAME = "STATE_COMPANY_NAME";
    private static final String STATE_USER_NAME = "STATE_USER_NAME";
    private static final String STATE_PASSWORD = "STATE_PASSWORD";
    /**
     * Progress tag held for the whole login call and released in both callbacks.
     */
    private static final String OBJ_DATA_SOURCE_INITIALIZATION_OPERATION = "OBJ_DATA_SOURCE_INITIALIZATION_OPERATION";

    protected abstract void onReadyAfterLogin();

    @Override
    protected void onContentReady(Bundle savedInstanceState) {
        super.onContentReady(savedInstanceState);

        if (ClientDataManager.getInstance().isLoggedIn()) {
            onReadyAfterLogin();
        } else {
            tryAutoLogin(savedInstanceState);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 0 with RESULT_OK continues; other codes and cancelled results do
        // nothing here.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                onReadyAfterLogin();
            }
        }
    }

    private void tryAutoLogin(Bundle savedInstanceState) {
        // Each field is resolved on its own: a saved value wins, and null falls back to the stored
        // setting. For example, a bundle holding only a user name gives that user with the stored
        // company and password.
        String companyName = savedInstanceState == null ? null :
                savedInstanceState.getString(STATE_COMPANY_NAME);

        if (companyName == null) {
            companyName = ConfirmationDialogBuilder.getInstance(this).getCompany();
        }

        String userName = savedInstanceState == null ? null :
                savedInstanceState.getString(STATE_USER_NAME);
        if (userName == null) {
            userName = ConfirmationDialogBuilder.getInstance(this).getUser();
        }

        String password = savedInstanceState == null ? null :
                savedInstanceState.getString(STATE_PASSWORD);
        if (password == null) {
            password = ConfirmationDialogBuilder.getInstance(this).getPassword();
        }

        // Only user and password are checked; the company name may be null or empty when it
        // reaches LoginModel.
        if (userName != null && !userName.equals("") && password != null && !password.equals("")) {
            showProgress(OBJ_DATA_SOURCE_INITIALIZATION_OPERATION);

            // Needs the Application to implement ClientDataManager.ClientSettingsProvider, since
            // the cast throws ClassCastException otherwise.
            ClientDataManager.getInstance().login(this, new LoginModel(companyName, userName, password),
                    ToastExceptionHandler.getInstance(getApplicationContext()), (ClientDataManager.ClientSettingsProvider) getApplication(),
                    new ClientDataManager.LoginCallback() {
                        @Override
                        public void onStartupLoaded(ClientStartupDataExtended startupData) {
                            // Both callbacks release the progress tag first, so the spinner is not
                            // left up whichever way the login ends.
                            hideProgress(OBJ_DATA_SOURCE_INITIALIZATION_OPERATION);
                            onReadyAfterLogin();
                        }

                        @Override
                        public void onLoginFailed(LoginResult loginResult, int errorMessage, Exception exception) {
                            hideProgress(OBJ_DATA_SOURCE_INITIALIZATION_OPERATION);
                            // The error dialog and the login activity are started in the same
                            // callback, with no wait on the dialog.
                            DialogHelper.showTitledActionDialog(StartupActivity.this, StringRes.error, errorMessage, StringRes.ok, null);
                            Class loginActivityClass = ((ClientDataManager.ClientSettingsProvider) getApplication()).getActivityClass();
                            BaseLoginActivity.startLoginForResult(StartupActivity.this, loginActivityClass);
                        }

                        @Override
                        public boolean isUserAllowed(ClientUserData clientUserData) {
                            // Every user returned by the login is accepted.
                            return true;
                        }
                    });
        } else {
            // No usable stored credentials: go straight to the login screen, whose OK result is
            // handled in onActivityResult.
            Class loginActivityClass = ((ClientDataManager.ClientSettingsProvider) getApplication()).getActivityClass();
            BaseLoginActivity.startLoginForResult(this, loginActivityClass);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved only while logged in; otherwise tryAutoLogin finds no saved values and uses the
        // stored settings.
        if (ClientDataManager.getInstance().isLoggedIn()) {
            outState.putString(STATE_COMPANY_NAME, ClientDataManager.getInstance().getLoginModel().CompanyString);
            outState.putString(STATE_USER_NAME, ClientDataManager.getInstance().getLoginModel().UserString);
            outState.putString(STATE_PASSWORD, ClientDataManager.getInstance().getLoginModel().Password);
        }

        super.onSaveInstanceState(outState);
    }
}
