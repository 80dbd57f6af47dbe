/*
 * A dialog for editing the user's invoice data with a RegistrationInvoiceView. setUserData and
 * setupViews both push the user into the view, so the data shows whichever runs first. On Save,
 * the dialog goes on to the base positive handling only when the view reports it is ready, after
 * writing the view's fields into userData.
 */
package pl.cysavo.pda.android.alttaxishared.fragments;

import android.app.FragmentManager;
import android.view.View;

import pl.cysavo.pda.android.alttaxishared.AppResources;
import pl.cysavo.pda.android.alttaxishared.data.AltTaxiUserData;
import pl.cysavo.pda.android.alttaxishared.views.AbstractContentView;
import pl.cysavo.pda.android.alttaxishared.views.RegistrationInvoiceView;
import pl.cysavo.pda.android.shared.fragments.ProgressDialogFragment;

public class InvoiceEditFragment extends ProgressDialogFragment implements AbstractContentView.ViewContainer {
    private AltTaxiUserData userData;
    private RegistrationInvoiceView invoiceView;

    @Override
    public FragmentManager getFragmentManager2() {
        return getFragmentManager();
    }

    // set user data
    public InvoiceEditFragment setUserData(AltTaxiUserData userData) {
        // Keeps the reference so setupViews can hand it to the view if that view does not exist
        // yet.
        this.userData = userData;

        // The view exists only after setupViews, so before that the data is only stored.
        if (invoiceView != null) {
            // Payments are passed as null, so only user data is shown.
            invoiceView.setUserAndPayments(userData, null);
        }

        return this;
    }

    @Override
    protected void setupViews(View view) {
        invoiceView = (RegistrationInvoiceView) view.findViewById(AppResources.IdRes.registration_invoice_view);
        // Registers this fragment as the view's container so it can reach getFragmentManager2.
        invoiceView.setContainer(this);
        invoiceView.setUserAndPayments(userData, null);
    }

    @Override
    public void refresh() {
    }

    @Override
    protected int getTitleResId() {
        return AppResources.StringRes.invoice_data;
    }

    @Override
    protected int getPositiveButtonResId() {
        return AppResources.StringRes.save;
    }

    @Override
    protected int getNegativeButtonResId() {
        return AppResources.StringRes.cancel;
    }

    @Override
    protected int getContentLayoutResId() {
        return AppResources.LayoutRes.fragment_invoice_editable;
    }

    @Override
    protected boolean shouldAdjustSoftInput() {
        return true;
    }

    /**
     * If the view is not ready, the click is ignored and super is not called, so the dialog stays
     * open with the view's own feedback.
     */
    @Override
    protected void onPositiveClick() {
        if (invoiceView.isReady()) {
            // Copies the edited fields into the same userData object before the base class handles
            // the click.
            invoiceView.setUserData(userData);
            super.onPositiveClick();
        }
    }

    @Override
    public void scrollToView(View view) {
    }

    @Override
    public void navigateBack() {
    }
}
