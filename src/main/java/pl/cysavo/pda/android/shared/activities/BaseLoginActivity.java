/*
 * Base login screen that shows a company, user and password form and runs the login through the
 * ClientDataManager singleton. Credentials come from intent extras, the form or the
 * ConfirmationDialogBuilder store. Typed values are written to that store before each attempt, and
 * the form is refilled from it. The screen switches between three panels: the form, a progress
 * panel and a wrong-data panel. performLogin starts the request, and its callback either checks
 * the server's version limits and then finishes the login, or passes the failure to onLoginFailed.
 * onResume starts a login on its own when stored or passed credentials allow it, and subclasses
 * change layout, visibility and actions through protected hooks.
 */
package pl.cysavo.pda.android.shared.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.transition.Explode;
import android.transition.Transition;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import pl.cysavo.pda.android.shared.AppResources.IdRes;
import pl.cysavo.pda.android.shared.AppResources.LayoutRes;
import pl.cysavo.pda.android.shared.AppResources.StringRes;
import pl.cysavo.pda.android.shared.client.ClientDataManager;
import pl.cysavo.pda.android.shared.config.ToastExceptionHandler;
import pl.cysavo.pda.android.shared.data.ClientStartupDataExtended;
import pl.cysavo.pda.android.shared.helpers.ActivityHelper;
import pl.cysavo.pda.android.shared.helpers.AppInfo;
import pl.cysavo.pda.android.shared.helpers.DateUtils;
import pl.cysavo.pda.android.shared.helpers.DelayedActions;
import pl.cysavo.pda.android.shared.helpers.DialogHelper;
import pl.cysavo.pda.android.shared.helpers.TextUtil;
import pl.cysavo.pda.android.shared.settings.ConfirmationDialogBuilder;
import pl.cysavo.pda.android.shared.view.ProgressLayout;
import pl.garbevio.m.comboclientmobile.model.ClientUserData;
import pl.garbevio.m.comboclientmobile.model.LoginModel;
import pl.garbevio.m.comboclientmobile.model.LoginResult;

/**
 * Subclasses supply the layout through onListCollapsed and bind views in onListExpanded. They
 * react to results through onLoginSuccess, onLoginFailed and isUserAllowed.
 */
public abstract class BaseLoginActivity extends ProgressActivity implements View.OnClickListener {
    /**
     * These three extras carry credentials from startWithCredentials into initContent, which
     * writes them into the credential store.
     */
    private static final String COMPANY_NAME_BUNDLE_KEY = "COMPANY_NAME_BUNDLE_KEY";
    private static final String USER_NAME_BUNDLE_KEY = "USER_NAME_BUNDLE_KEY";
    private static final String PASSWORD_BUNDLE_KEY = "PASSWORD_BUNDLE_KEY";

    /**
     * startLoginForResult always sets the first two together. The login-error key is used only in
     * saved instance state, and the auto-login key tells onResume to try logging in at once.
     */
    private static final String RESULT_REQUIRED_BUNDLE_KEY = "RESULT_REQUIRED_BUNDLE_KEY";
    private static final String OMIT_ON_LOGIN_COMPLETED_BUNDLE_KEY = "OMIT_ON_LOGIN_COMPLETED_BUNDLE_KEY";
    private static final String IS_LOGIN_ERROR_BUNDLE_KEY = "IS_LOGIN_ERROR_BUNDLE_KEY";
    private static final String TRY_AUTO_LOGIN_BUNDLE_KEY = "TRY_AUTO_LOGIN_BUNDLE_KEY";

    private Bundle savedState = null;
    /**
     * Static, so any code can set it before returning to this screen; the next onResume reloads
     * the stored password into the field once and then clears the flag.
     */
    public static boolean restorePasswordOnResume = false;
    /**
     * When a subclass sets this, onResume never starts an automatic login and shows the form
     * instead.
     */
    protected boolean loginDisabled = false;
    /**
     * Set on a failed login and cleared when startup data arrives. It is kept across recreation so
     * that onResume does not retry automatically after a failure.
     */
    private boolean loginError = false;
    boolean resultRequired = false;
    boolean omitOnLoginCompleted = false;

    protected Button loginButton = null;
    protected Button registerButton = null;

    protected TextInputLayout companyInputLayout = null;

    protected AutoCompleteTextView companyEdit = null;
    protected AutoCompleteTextView userEdit = null;
    protected EditText passwordEdit = null;

    /**
     * Filled from intent extras in initContent; each one is null when the activity was started
     * without that extra.
     */
    protected String companyName;
    protected String userName;
    protected String password;

    protected CheckBox rememberMeCheckBox = null;

    private View formView;
    private View progressView;
    private TextView statusMessageView;
    private View wrongDataView;
    private TextView wrongDataMessageView;

    protected ImageView backgroundImage;
    protected Button retryButton;
    protected Button resetPasswordButton;

    /**
     * Epoch milliseconds at the start of performLogin, used only to log how long the login took.
     */
    private long loginStartTime;

    /**
     * Uses request code 0. Both flags make a successful login set RESULT_OK and move the screen
     * back, without calling onLoginSuccess.
     */
    public static void startLoginForResult(Activity parentActivity, Class<? extends BaseLoginActivity> loginActivityClass) {
        Intent intent = new Intent(parentActivity, loginActivityClass);
        intent.putExtra(RESULT_REQUIRED_BUNDLE_KEY, true);
        intent.putExtra(OMIT_ON_LOGIN_COMPLETED_BUNDLE_KEY, true);
        parentActivity.startActivityForResult(intent, 0);
    }

    @SuppressWarnings("unchecked")
    public static void startWithCredentials(Activity parentActivity, Class<? extends BaseLoginActivity> loginActivityClass,
                                            String companyName, String userName, String password) {
        // The scene transition options need Lollipop or later, so older devices get an empty
        // options bundle.
        Bundle emptyBundle = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? new Bundle() :
                ActivityOptions.makeSceneTransitionAnimation(parentActivity).toBundle();

        Intent intent = new Intent(parentActivity, loginActivityClass);
        // Extras are added only when all three values are non-null. Otherwise the screen opens
        // without the auto-login flag, though onResume may still log in from stored settings.
        if (companyName != null && userName != null && password != null) {
            intent.putExtra(COMPANY_NAME_BUNDLE_KEY, companyName);
            intent.putExtra(USER_NAME_BUNDLE_KEY, userName);
            intent.putExtra(PASSWORD_BUNDLE_KEY, password);
            intent.putExtra(TRY_AUTO_LOGIN_BUNDLE_KEY, (boolean) true);
        }
        parentActivity.startActivity(intent, emptyBundle);
    }

    protected void onRegister(View view) {

    }

    /**
     * Calls onLoginSuccess unless the caller asked to skip it, and, for a result-style start,
     * reports RESULT_OK before handing the activity to ActivityHelper.moveToBack.
     */
    private void finishLogin(String company, String user, String password, ClientStartupDataExtended startupData) {
        if (!omitOnLoginCompleted) {
            onLoginSuccess(company, user, password);
        }

        if (resultRequired) {
            setResult(RESULT_OK);
            ActivityHelper.moveToBack(this);
        }
    }

    /**
     * Switches to the wrong-data panel, puts message in its text view and shows errorMessage as
     * the retry button's label.
     */
    protected void showLoginError(String message, String errorMessage) {
        showWrongDataView();

        wrongDataMessageView.setText(message);
        retryButton.setText(errorMessage);
    }

    protected void onLoginSuccess(String companyName, String userName, String password) {
    }

    /**
     * A wrong-data result shows the wrong-data panel. Any other result shows a toast only for a
     * positive string id, then returns to the form, after 200 ms when callDelay is positive. For
     * example, errorMessage 0 with callDelay 0 shows no toast and the form at once.
     */
    protected void onLoginFailed(LoginResult loginResult, int errorMessage, Exception exception, long callDelay) {
        if (errorMessage == StringRes.login_wrong_data) {
            showWrongDataView();
        } else {
            if (errorMessage > 0) {
                Toast.makeText(this, getString(StringRes.login_error) + "\n" + getString(errorMessage), Toast.LENGTH_LONG).show();
            }

            if (callDelay > 0) {
                DelayedActions.runDelayed(new DelayedActions.VoidCallback() {
                    @Override
                    public void call() {
                        showLoginForm();
                    }
                }, 200L);
            } else {
                showLoginForm();
            }
        }
    }

    /**
     * When nothing has focus, a new View is used so that getWindowToken is not called on null.
     */
    private void hideKeyboard() {
        // Check if no view has focus:
        InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        View view = this.getCurrentFocus();
        if (view == null) {
            view = new View(this);
        }
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        // If any credential extra is present, all three are saved before the layout is built, so
        // showLoginForm can fill the fields from the store.
        savedState = savedInstanceState;

        companyName = getIntent().getStringExtra(COMPANY_NAME_BUNDLE_KEY);
        userName = getIntent().getStringExtra(USER_NAME_BUNDLE_KEY);
        password = getIntent().getStringExtra(PASSWORD_BUNDLE_KEY);

        if (companyName != null || userName != null || password != null) {
            ConfirmationDialogBuilder
                    .getInstance(this)
                    .setCompany(companyName)
                    .setUser(userName)
                    .setPassword(password)
                    .save(this);
        }

        // The layout must be set before onListExpanded looks up its views, and showLoginForm needs
        // those views bound.
        int layoutId = onListCollapsed();
        setContentView(layoutId);
        onListExpanded();

        showLoginForm();

        // Both flags default to false when the intent lacks them.
        resultRequired = getIntent().getBooleanExtra(RESULT_REQUIRED_BUNDLE_KEY, resultRequired);
        omitOnLoginCompleted = getIntent().getBooleanExtra(OMIT_ON_LOGIN_COMPLETED_BUNDLE_KEY, omitOnLoginCompleted);

        // False on a fresh start; restored only when the activity is recreated from saved state.
        loginError = savedInstanceState != null && savedInstanceState.getBoolean(IS_LOGIN_ERROR_BUNDLE_KEY, loginError);
    }

    /**
     * Called from the login callback for the user data returned by the server; the default accepts
     * every user.
     */
    protected boolean isUserAllowed(ClientUserData clientUserData) {
        return true;
    }

    /**
     * Progress appears only if the login is still running after 200 ms, so fast responses never
     * flash the progress panel.
     */
    protected void performLogin(final String company, final String user, final String password) {
        DelayedActions.runDelayed(new DelayedActions.VoidCallback() {
            @Override
            public void call() {
                if (ClientDataManager.getInstance().isLoggingIn()) {
                    showProgress(StringRes.login_in_progress);
                }
            }
        }, 200);

        Log.i("Login", "ClientWebApiLogin startThread: " + DateUtils.now());

        loginStartTime = DateUtils.now().getTime();

        // Trailing spaces are trimmed from company and user but not from the password. The
        // application object must implement ClientSettingsProvider, or the cast throws.
        ClientDataManager.getInstance().login(
                getApplicationContext(),
                new LoginModel(TextUtil.trimTrailingSpaces(company), TextUtil.trimTrailingSpaces(user), password),
                ToastExceptionHandler.getInstance(getApplicationContext()),
                (ClientDataManager.ClientSettingsProvider) getApplication(),
                new ClientDataManager.LoginCallback() {
                    @Override
                    public void onStartupLoaded(final ClientStartupDataExtended startup) {
                        loginError = false;
                        Log.i("Login", "ClientWebApiLogin (getConfigData + getStartupData) finished, duration: " + (DateUtils.now().getTime() - loginStartTime) + "ms");

                        // Results that arrive while the activity is finishing are ignored.
                        if (!isFinishing()) {
                            // When the app is below the server's minimum version, the dialog's
                            // buttons do nothing, so finishLogin is not reached.
                            if (startup.isBelowMinVersion(AppInfo.getVersion(BaseLoginActivity.this))) {
                                DialogHelper.showTitledActionDialog(BaseLoginActivity.this,
                                        StringRes.info, StringRes.version_too_old, StringRes.ok, new DialogHelper.DialogCallback() {
                                            @Override
                                            public void onPositive() {
                                            }

                                            @Override
                                            public void onNegative() {
                                            }
                                        });
                            } else if (startup.isWarningVersion(AppInfo.getVersion(BaseLoginActivity.this))) {
                                // On a warning version, the login completes only if the user
                                // presses the positive button.
                                DialogHelper.showTitledActionDialog(BaseLoginActivity.this,
                                        StringRes.warning, StringRes.version_warning, StringRes.ok, new DialogHelper.DialogCallback() {
                                            @Override
                                            public void onPositive() {
                                                finishLogin(company, user, password, startup);
                                            }

                                            @Override
                                            public void onNegative() {
                                            }
                                        });
                            } else {
                                finishLogin(company, user, password, startup);
                            }
                        }
                    }

                    @Override
                    public void onLoginFailed(LoginResult loginResult, int errorMessage, Exception exception) {
                        loginError = true;
                        // Forwards with a call delay of 200, so the form returns after a short
                        // delay rather than at once.
                        BaseLoginActivity.this.onLoginFailed(loginResult, errorMessage, exception, 200);
                    }

                    @Override
                    public boolean isUserAllowed(ClientUserData clientUserData) {
                        return BaseLoginActivity.this.isUserAllowed(clientUserData);
                    }
                });
    }

    /**
     * Hides the form and wrong-data panels and shows only the progress panel with the given string
     * resource.
     */
    protected void showProgress(final int message) {
        formView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        statusMessageView.setText(message);
        wrongDataView.setVisibility(View.GONE);
    }

    /**
     * The returned layout id goes straight to setContentView in initContent, and an override must
     * contain every id onListExpanded looks up.
     */
    protected int onListCollapsed() {
        return LayoutRes.activity_login;
    }

    /**
     * Login and retry clicks go to this activity's onClick. The register button goes through
     * onRegisterButtonClick to the onRegister hook.
     */
    protected void onListExpanded() {
        backgroundImage = (ImageView) findViewById(IdRes.login_background_image);
        formView = findViewById(IdRes.login_form);
        progressView = findViewById(IdRes.login_progress);
        statusMessageView = (TextView) findViewById(IdRes.login_status_message);

        loginButton = (Button) findViewById(IdRes.btnLogin);
        loginButton.setOnClickListener(this);

        wrongDataView = findViewById(IdRes.login_wrong_data);
        wrongDataMessageView = (TextView) findViewById(IdRes.login_wrong_data_message);

        retryButton = (Button) findViewById(IdRes.login_retry_button);
        retryButton.setOnClickListener(this);

        registerButton = (Button) findViewById(IdRes.login_register_button);
        registerButton.setVisibility(isRegisterVisible() ? View.VISIBLE : View.GONE);

        // The default of -1 keeps the label from the layout; only a positive resource id replaces
        // it.
        if (getRegisterButtonTextRes() > 0) {
            registerButton.setText(getRegisterButtonTextRes());
        }

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRegisterButtonClick(view);
            }
        });

        rememberMeCheckBox = (CheckBox) findViewById(IdRes.rememberMeCheckBox);
        rememberMeCheckBox.setChecked(ConfirmationDialogBuilder.getInstance(this).isRememberMe());

        companyInputLayout = (TextInputLayout) findViewById(IdRes.login_company_text_input_layout);
        companyInputLayout.setTypeface(Typeface.SANS_SERIF);
        companyEdit = (AutoCompleteTextView) findViewById(IdRes.companyEditText);
        // Suggestions come from the stored company list, and a threshold of 1 opens the dropdown
        // after the first typed character.
        companyEdit.setAdapter(new ArrayAdapter<>(BaseLoginActivity.this,
                android.R.layout.simple_dropdown_item_1line, ConfirmationDialogBuilder.getInstance(this).getCompanies()));
        companyEdit.setThreshold(1);

        companyInputLayout.setVisibility(isCompanyFieldVisible() ? View.VISIBLE : View.GONE);

        TextInputLayout loginUserInputLayout = (TextInputLayout) findViewById(IdRes.login_user_text_input_layout);
        loginUserInputLayout.setTypeface(Typeface.SANS_SERIF);
        userEdit = (AutoCompleteTextView) findViewById(IdRes.userEditText);
        userEdit.setAdapter(new ArrayAdapter<>(BaseLoginActivity.this,
                android.R.layout.simple_dropdown_item_1line, ConfirmationDialogBuilder.getInstance(this).getUsers()));
        userEdit.setThreshold(1);

        TextInputLayout loginPasswordInputLayout = (TextInputLayout) findViewById(IdRes.login_password_text_input_layout);
        loginPasswordInputLayout.setTypeface(Typeface.SANS_SERIF);
        passwordEdit = (EditText) findViewById(IdRes.passwordEditText);

        // Each of these listeners returns true, so it consumes every editor action, not just the
        // one it handles. Next moves focus down the form, and Done on the password field acts like
        // pressing the login button.
        companyEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    userEdit.requestFocus();
                }
                return true;
            }
        });
        userEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    passwordEdit.requestFocus();
                }
                return true;
            }
        });
        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    BaseLoginActivity.this.onClick(loginButton);
                }
                return true;
            }
        });

        resetPasswordButton = (Button) findViewById(IdRes.reset_password_button);
        resetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onResetPasswordClick();
            }
        });
    }

    @Override
    public ProgressLayout getProgressLayout() {
        return (ProgressLayout) findViewById(IdRes.main_layout);
    }

    protected void onResetPasswordClick() {
    }

    protected boolean isRegisterVisible() {
        return false;
    }

    /**
     * Moves the whole task to the background instead of finishing, so the login screen is never
     * closed with back.
     */
    @Override
    public void onBackPressed() {
        this.moveTaskToBack(true);
    }

    /**
     * The checkbox sets both remember-me and auto-login. The form is saved before the login
     * starts, so a later showLoginForm or onResume sees the values just typed.
     */
    @Override
    public void onClick(View view) {
        if (view == loginButton) {
            hideKeyboard();

            ConfirmationDialogBuilder.getInstance(this)
                    .setRememberMe(rememberMeCheckBox.isChecked())
                    .setAutoLogin(rememberMeCheckBox.isChecked())
                    .setCompany(TextUtil.trimTrailingSpaces(companyEdit.getText().toString()))
                    .setUser(TextUtil.trimTrailingSpaces(userEdit.getText().toString()))
                    .setPassword(passwordEdit.getText().toString())
                    .save(this);

            performLogin(
                    TextUtil.trimTrailingSpaces(companyEdit.getText().toString()),
                    TextUtil.trimTrailingSpaces(userEdit.getText().toString()),
                    passwordEdit.getText().toString());

        } else if (view == retryButton) {
            // Retry returns to the form, which is refilled from the store.
            showLoginForm();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void onRegisterButtonClick(View view) {
        onRegister(view);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs before the login checks, so a restored password is in the field before the form may
        // be refilled.
        if (restorePasswordOnResume) {
            passwordEdit.setText(ConfirmationDialogBuilder.getInstance(this).getPassword());
            restorePasswordOnResume = false;
        }

        // If a login is already running, for example after the activity was recreated mid-request,
        // only the progress panel is shown. Otherwise auto-login needs no earlier error, no
        // loginDisabled, and either the intent flag or both stored auto-login and remember-me. All
        // three stored values must also be non-empty. For example, with the intent flag set but an
        // empty stored company, the form is shown.
        if (ClientDataManager.getInstance().isLoggingIn()) {
            showProgress(StringRes.login_in_progress);
        } else if (!loginError && !loginDisabled && (getIntent().getBooleanExtra(TRY_AUTO_LOGIN_BUNDLE_KEY, false)
                || ConfirmationDialogBuilder.getInstance(this).isAutoLogin() && ConfirmationDialogBuilder.getInstance(this).isRememberMe())
                && ConfirmationDialogBuilder.getInstance(this).getCompany() != null
                && !ConfirmationDialogBuilder.getInstance(this).getCompany().isEmpty()
                && ConfirmationDialogBuilder.getInstance(this).getUser() != null
                && !ConfirmationDialogBuilder.getInstance(this).getUser().isEmpty()
                && ConfirmationDialogBuilder.getInstance(this).getPassword() != null
                && !ConfirmationDialogBuilder.getInstance(this).getPassword().isEmpty()) {
            performLogin(ConfirmationDialogBuilder.getInstance(this).getCompany(),
                    ConfirmationDialogBuilder.getInstance(this).getUser(),
                    ConfirmationDialogBuilder.getInstance(this).getPassword());
        } else {
            showLoginForm();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the failure flag so a recreated activity does not auto-login again after a failed
        // attempt.
        outState.putBoolean(IS_LOGIN_ERROR_BUNDLE_KEY, loginError);
    }

    /**
     * When false, the company input is set to GONE, but its stored and typed value is still sent
     * with the login.
     */
    protected boolean isCompanyFieldVisible() {
        return true;
    }

    protected int getRegisterButtonTextRes() {
        return -1;
    }

    /**
     * Hides the form and progress panels so only the wrong-data panel is visible.
     */
    protected void showWrongDataView() {
        formView.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
        wrongDataView.setVisibility(View.VISIBLE);
    }

    /**
     * Refills the fields from the store each time it is shown. With remember-me off, all three are
     * cleared, so returning from an error shows an empty form.
     */
    protected void showLoginForm() {
        formView.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.GONE);
        wrongDataView.setVisibility(View.GONE);

        if (ConfirmationDialogBuilder.getInstance(this).isRememberMe()) {
            companyEdit.setText(ConfirmationDialogBuilder.getInstance(this).getCompany());
            userEdit.setText(ConfirmationDialogBuilder.getInstance(this).getUser());
            passwordEdit.setText(ConfirmationDialogBuilder.getInstance(this).getPassword());
        } else {
            companyEdit.setText(null);
            userEdit.setText(null);
            passwordEdit.setText(null);
        }
    }

    /**
     * Explode is only available from Lollipop, so earlier versions get no enter transition.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected Transition createWindowEnterTransition() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? null : new Explode();
    }
}
