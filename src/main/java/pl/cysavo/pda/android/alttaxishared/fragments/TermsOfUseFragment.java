/*
 * Shows the terms of use and the agreements in a dialog, built on ProgressDialogFragment, and
 * collects which agreements the user accepts. Callers may pass data through setData before or
 * after the views exist. The fields keep the data, and setupViews pushes it into
 * RegistrationTermsOfUseView once the view is found. An anonymous ViewContainer links the view
 * back to the fragment for the fragment manager, progress display, dismissal and refreshing the
 * positive button. The accepted agreement ids are read from the view, so they exist only after
 * setupViews.
 */
package pl.cysavo.pda.android.alttaxishared.fragments;

import android.app.FragmentManager;
import android.content.DialogInterface;
import android.view.View;

import pl.cysavo.pda.android.alttaxishared.AppResources;
import pl.cysavo.pda.android.alttaxishared.data.AgreementsData;
import pl.cysavo.pda.android.alttaxishared.data.TermsOfUseData;
import pl.cysavo.pda.android.alttaxishared.views.AbstractContentView;
import pl.cysavo.pda.android.alttaxishared.views.RegistrationTermsOfUseView;
import pl.cysavo.pda.android.shared.fragments.ProgressDialogFragment;

public class TermsOfUseFragment extends ProgressDialogFragment {

    private RegistrationTermsOfUseView termsView;
    private TermsOfUseData terms;
    private AgreementsData agreements;

    public static TermsOfUseFragment newInstance() {
        return new TermsOfUseFragment();
    }

    /**
     * Stores both objects and forwards them to the view at once if it already exists; otherwise
     * setupViews applies the stored values later.
     */
    public void setData(TermsOfUseData terms,AgreementsData agreements){
        this.terms = terms;
        this.agreements = agreements;
        if(termsView!=null)
            termsView.setData(terms,agreements);
    }

    public TermsOfUseData getTerms() {
        return terms;
    }

    /**
     * Returns -1 when no terms have been set, so callers can tell missing data from a real
     * version.
     */
    public int getTermsVersion() {
        return terms != null ? terms.Version : -1;
    }

    /**
     * Same -1 convention as getTermsVersion, for the agreements object.
     */
    public int getAgreementsVersion() {
        return agreements != null ? agreements.Version : -1;
    }

    @Override
    protected int getTitleResId() {
        return AppResources.StringRes.new_agreements;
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
        return AppResources.LayoutRes.fragment_terms_of_use;
    }

    @Override
    protected void setupViews(View parent) {
        // Save starts disabled; the container's refresh re-enables it only when termsView reports
        // isReady. This needs the base class to have created dialog before it calls setupViews.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        termsView = (RegistrationTermsOfUseView) parent.findViewById(AppResources.IdRes.registration_terms_of_use_view);
        termsView.setContainer(new AbstractContentView.ViewContainer() {
            @Override
            public FragmentManager getFragmentManager2() {
                return TermsOfUseFragment.this.getFragmentManager();
            }

            @Override
            public void refresh() {
                // The view calls refresh whenever its state changes, so the button tracks
                // readiness each time instead of being set once.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(termsView.isReady());
            }

            @Override
            public void hideProgress(String tag) {
                TermsOfUseFragment.this.hideProgress(tag);
            }

            @Override
            public void showProgress(String tag) {
                TermsOfUseFragment.this.showProgress(tag);
            }

            @Override
            public void navigateBack() {
                // Closes the dialog when the view asks to go back.
                dismiss();
            }

            @Override
            public void scrollToView(View ignored) {
            }
        });
        termsView.setLinksEnabled(true);
        termsView.setData(terms,agreements);
    };


    /**
     * Reads straight from termsView, which is null until setupViews has run, so calling this
     * earlier throws NullPointerException.
     */
    public int[] getAcceptedAgreementIds() {
        return termsView.getAcceptedAgreementIds();
    }
}
