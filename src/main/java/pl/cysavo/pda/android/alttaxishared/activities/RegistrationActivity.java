/*
 * Runs a four-step WizardActivity whose step views are built once and share one AltTaxiUserData.
 * Leaving a step copies that step's fields into the data. The final step copies every step again
 * and calls registerUser on the app's login server; on success, a dialog's OK button closes the
 * screen. The user data is kept in the instance bundle, and the documents step, at index 1, also
 * restores its own state and receives activity and permission results.
 */
package pl.cysavo.pda.android.alttaxishared.activities;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import pl.cysavo.pda.android.alttaxishared.AppResources;
import pl.cysavo.pda.android.alttaxishared.R;
import pl.cysavo.pda.android.alttaxishared.api.AltTaxiApi;
import pl.cysavo.pda.android.alttaxishared.data.AltTaxiUserData;
import pl.cysavo.pda.android.alttaxishared.dialogs.ErrorCodeHelper;
import pl.cysavo.pda.android.alttaxishared.legal.AltTaxiApplication;
import pl.cysavo.pda.android.alttaxishared.views.AbstractContentView;
import pl.cysavo.pda.android.alttaxishared.views.RegistrationBasicView;
import pl.cysavo.pda.android.alttaxishared.views.RegistrationDocumentsView;
import pl.cysavo.pda.android.alttaxishared.views.RegistrationInvoiceView;
import pl.cysavo.pda.android.alttaxishared.views.RegistrationTermsOfUseView;
import pl.cysavo.pda.android.shared.activities.WizardActivity;
import pl.cysavo.pda.android.shared.helpers.ActivityHelper;
import pl.cysavo.pda.android.shared.helpers.DialogHelper;
import pl.cysavo.pda.android.shared.request.BaseEngine;

/**
 * New account wizard: basic data, driving licence, invoice data, terms of use. Each step writes
 * its fields into one AltTaxiUserData, which the last step sends with AltTaxiApi.registerUser.
 */
public class RegistrationActivity extends WizardActivity implements AbstractContentView.ViewContainer {
    private static final String USER_DATA_KEY = "USER_DATA_KEY";

    /**
     * Created or restored before super.initContent, and filled by the step views until
     * registration sends it.
     */
    private AltTaxiUserData userData;
    /**
     * Fixed order basic, documents, invoice, terms; the index equals the wizard step, which
     * getStepTitle and the hard-coded index 1 rely on.
     */
    private AbstractContentView[] stepViews;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, RegistrationActivity.class));
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        // The company is the app's fixed company name, as on the login screen.
        userData = savedInstanceState != null ? (AltTaxiUserData) savedInstanceState.getSerializable(USER_DATA_KEY)
                : new AltTaxiUserData(AltTaxiApplication.getInstance().getAppVersion());
        super.initContent(savedInstanceState);
    }

    /**
     * Called by WizardActivity before the first step: creates the step views once and fills them
     * from the user data; the terms step starts loading the terms and agreements here.
     */
    @Override
    protected void onListCollapsed() {
        RegistrationBasicView basicView = new RegistrationBasicView(this);
        basicView.setPasswordRequired(true);
        basicView.setPasswordDataVisible(true);
        RegistrationDocumentsView documentsView = new RegistrationDocumentsView(this);
        documentsView.setParentActivity(this);
        documentsView.setDrivingLicenseEditEnabled(true);
        documentsView.setPeselEnabled(true);
        RegistrationTermsOfUseView termsView = new RegistrationTermsOfUseView(this);
        termsView.setLinksEnabled(true);
        // Invoice needs no setup, so it is created inline; this order sets the step numbers.
        stepViews = new AbstractContentView[]{basicView, documentsView, new RegistrationInvoiceView(this), termsView};
        for (AbstractContentView view : stepViews) {
            view.setContainer(this);
            // No payments are passed; each view starts from the shared user data.
            view.setUserAndPayments(userData, null);
        }
    }

    /**
     * Last step passed: collects every step's fields and registers the user.
     */
    @Override
    protected void onListExpanded() {
        for (AbstractContentView view : stepViews) {
            // Every view writes again, so edits on the last step reach the data even though
            // onStepLeft has not run for it.
            view.setUserData(userData);
        }
        startDefaultProgress();
        AltTaxiApi.registerUser(AltTaxiApplication.getInstance().getLoginServer(), userData, new BaseEngine.ResultCallback<AltTaxiUserData>() {
            @Override
            public void onResult(AltTaxiUserData result) {
                // The success dialog only appears if the screen is still open; otherwise the
                // result is dropped.
                if (!isFinishing()) {
                    DialogHelper.showActionDialog(RegistrationActivity.this, R.string.registration_succeeded, AppResources.StringRes.ok, new DialogHelper.DialogCallback() {
                        @Override
                        public void onPositive() {
                            // Only OK closes the screen; the negative callback does nothing.
                            ActivityHelper.finishActivity(RegistrationActivity.this);
                        }

                        @Override
                        public void onNegative() {
                        }
                    });
                }
            }

            @Override
            public void onError(int errorCode) {
                ErrorCodeHelper.showError(RegistrationActivity.this, errorCode);
            }

            @Override
            public void onDone() {
                endDefaultProgress();
            }
        });
    }

    @Override
    protected boolean isStepScrollable(int step) {
        return true;
    }

    @Override
    protected boolean validateStep(int step, boolean useWarnings) {
        // A negative step has no view and always passes; steps 0 to 3 ask their view, so step 2
        // passes only when the invoice view reports isReady.
        return step < 0 || stepViews[step].isReady();
    }

    @Override
    protected View createStepView(int step) {
        // The same instance is returned each time, so entered values survive moving back and forth
        // between steps.
        return stepViews[step];
    }

    @Override
    protected String getStepTitle(int step) {
        // The default branch covers step 3, the terms of use.
        switch (step) {
            case 0:
                return getString(AppResources.StringRes.basic);
            case 1:
                return getString(AppResources.StringRes.documents);
            case 2:
                return getString(AppResources.StringRes.invoice_data);
            default:
                return getString(R.string.terms_of_use);
        }
    }

    @Override
    protected boolean isLastStep(int step) {
        // With four views this is true only for step 3.
        return step == stepViews.length - 1;
    }

    @Override
    protected void onStepLeft(int step) {
        // Negative steps have no view to read from.
        if (step >= 0) {
            stepViews[step].setUserData(userData);
        }
    }

    @Override
    protected void onStepEntered(int step) {
    }

    @Override
    protected void saveStepState(Bundle currentState) {
        // the documents view also keeps its photo paths in the bundle
        for (AbstractContentView view : stepViews) {
            // Each view writes into userData, and the documents view into the bundle too, before
            // userData is stored, so the saved copy has the latest fields.
            view.setUserData(userData, currentState);
        }
        currentState.putSerializable(USER_DATA_KEY, userData);
    }

    @Override
    protected void restoreStepState(Bundle savedInstanceState) {
        // Only the documents step restores from the bundle; stepViews must already exist when this
        // runs.
        stepViews[1].setUserAndPayments(userData, null, savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The cast depends on index 1 being the documents view, which gets camera and picker
        // results after the base class.
        super.onActivityResult(requestCode, resultCode, data);
        ((RegistrationDocumentsView) stepViews[1]).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ((RegistrationDocumentsView) stepViews[1]).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void navigateBack() {
        super.navigateBack();
    }

    /**
     * Steps report edits here; the buttons validate the step when pressed, so nothing to do.
     */
    @Override
    public void refresh() {
    }

    @Override
    public FragmentManager getFragmentManager2() {
        // Hands the step views the framework FragmentManager from android.app.
        return getFragmentManager();
    }
}
