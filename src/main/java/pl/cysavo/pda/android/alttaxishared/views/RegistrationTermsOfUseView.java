package pl.cysavo.pda.android.alttaxishared.views;

import android.app.Activity;
import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import pl.cysavo.pda.android.alttaxishared.AppResources;
import pl.cysavo.pda.android.alttaxishared.api.AltTaxiApi;
import pl.cysavo.pda.android.alttaxishared.data.Agreement;
import pl.cysavo.pda.android.alttaxishared.data.AgreementsData;
import pl.cysavo.pda.android.alttaxishared.data.AltTaxiUserData;
import pl.cysavo.pda.android.alttaxishared.data.TermsOfUseData;
import pl.cysavo.pda.android.alttaxishared.dialogs.ErrorCodeHelper;
import pl.cysavo.pda.android.alttaxishared.legal.AltTaxiApplication;
import pl.cysavo.pda.android.shared.helpers.DialogHelper;
import pl.cysavo.pda.android.shared.request.BaseEngine;

/**
 * Registration step showing the terms of use and any changed agreements. Both checkbox types
 * report changes through onCheckedChanged.
 */
public class RegistrationTermsOfUseView extends AbstractContentView implements CompoundButton.OnCheckedChangeListener {

    private LinearLayout termsLayout, agreementLayout;
    private TextView termsTextView, requiredTextView;
    private CheckBox acceptCheckBox;
    private TermsOfUseData termsOfUseData;
    private ArrayList<AgreementView> agreementViews;
    private AgreementsData agreementsData;
    private boolean linksEnabled;

    public RegistrationTermsOfUseView(Context context) {
        super(context);
    }

    public RegistrationTermsOfUseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RegistrationTermsOfUseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only agreements flagged Changed get a view. Views are appended and never removed, so calling
     * this more than once adds duplicates.
     */
    private void setAgreementsData(AgreementsData agreementsData){
        this.agreementsData = agreementsData;
        if(agreementsData != null){
            for(Agreement agreement : agreementsData.Agreements){
                if(agreement.Changed){
                    AgreementView agreementView = new AgreementView(getContext());
                    agreementView.setOnCheckedChangedListener(this);
                    agreementView.setAgreement(agreement);
                    agreementViews.add(agreementView);
                    agreementLayout.addView(agreementView);
                }
            }
        }
    }

    private void setTermsOfUseData(TermsOfUseData termsOfUseData){
        this.termsOfUseData = termsOfUseData;
        // The terms block is shown only when the terms are not yet accepted. isReady requires the
        // checkbox only while this block is visible.
        if(!termsOfUseData.IsAccepted){
            termsLayout.setVisibility(View.VISIBLE);
            termsTextView.setText(AltTaxiApplication.getInstance().buildTermsOfUseText(termsOfUseData, false, linksEnabled));
            // LinkMovementMethod is needed for links in the built text to respond to taps.
            termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            termsLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void bindViews(View view) {
        termsLayout = (LinearLayout) view.findViewById(AppResources.IdRes.terms_of_use_layout);
        termsTextView = (TextView) view.findViewById(AppResources.IdRes.terms_of_use_text_view);
        requiredTextView = (TextView) view.findViewById(AppResources.IdRes.terms_of_use_required_text_view);
        acceptCheckBox = (CheckBox) view.findViewById(AppResources.IdRes.terms_of_use_check_box);
        acceptCheckBox.setOnCheckedChangeListener(this);
        agreementLayout = (LinearLayout) view.findViewById(AppResources.IdRes.agreement_layout);
        // The list is created here, so agreement data must not arrive before bindViews runs.
        agreementViews = new ArrayList<>();
    }

    @Override
    public void setUserData(AltTaxiUserData userData) {
        // Versions are written only for data that actually loaded. A null field leaves the
        // matching userData values untouched.
        if(termsOfUseData != null){
            userData.AcceptedTermsOfUseVersion = termsOfUseData.Version;
        }
        if(agreementsData != null){
            userData.AcceptedAgreementsVersion = agreementsData.Version;
            userData.AcceptedAgreements = getAcceptedAgreementIds();
        }
    }

    @Override
    public void setUserAndPayments(AltTaxiUserData userData, Object payments) {
        // Both loads start in parallel under separate progress keys, so each hideProgress clears
        // only its own indicator.
        loadTermsOfUse();
        loadAgreements();
    }

    public void setData(TermsOfUseData termsOfUseData, AgreementsData agreementsData){
        setTermsOfUseData(termsOfUseData);
        setAgreementsData(agreementsData);
    }

    public void setLinksEnabled(boolean enabled){
        linksEnabled = enabled;
    }

    @Override
    public long getDataChangeMask() {
        // Zero means this step reports no data-type change bits.
        return 0;
    }

    /**
     * Not ready until the terms have loaded. validate(true) is called on every agreement so all of
     * them can show their state, and the loop doesn't stop at the first failure. The "required"
     * hint follows the checkbox even when the terms block is hidden.
     */
    @Override
    public boolean isReady() {
        boolean result = true;
        if(termsOfUseData != null) {
            int count = 0;
            for (AgreementView agreementView : agreementViews) {
                if (agreementView.validate(true))
                    count++;
            }
            if (acceptCheckBox.isChecked()) {
                requiredTextView.setVisibility(View.GONE);
            } else {
                requiredTextView.setVisibility(View.VISIBLE);
            }
            if (count != agreementViews.size() || (termsLayout.getVisibility() == View.VISIBLE && !acceptCheckBox.isChecked()))
                result = false;
        } else {
            result = false;
        }
        return result;
    }

    public void loadTermsOfUse(){
        container.showProgress("TERMS_OF_USE_LOADING");
        AltTaxiApi.getTermsOfUse(AltTaxiApplication.getInstance().getAppVersion(), Locale.getDefault().getLanguage(), new BaseEngine.ResultCallback<TermsOfUseData>() {
            @Override
            public void onResult(TermsOfUseData result) {
                // A null result means the terms couldn't be obtained. Confirming the dialog closes
                // the container, because the step can't be completed without terms.
                if(result != null){
                    setTermsOfUseData(result);
                } else if(getContext() != null){
                    DialogHelper.showTitledActionDialog(
                            getContext(),
                            AppResources.StringRes.error,
                            AppResources.StringRes.terms_of_use_loading_failed,
                            AppResources.StringRes.ok,
                            new DialogHelper.DialogCallback() {
                                @Override
                                public void onPositive() {
                                    container.close();
                                }

                                @Override
                                public void onNegative() { }
                            }
                    );
                }
            }

            @Override
            public void onError(int errorCode) {
                // getContext() is checked before showing a dialog, and the context is assumed to
                // be an Activity.
                if(getContext() != null){
                    ErrorCodeHelper.showError((Activity) getContext(), errorCode, new DialogHelper.DialogCallback() {
                        @Override
                        public void onPositive() {
                            container.close();
                        }

                        @Override
                        public void onNegative() { }
                    });
                }
            }

            @Override
            public void onDone() {
                container.hideProgress("TERMS_OF_USE_LOADING");
            }
        });
    }

    public void loadAgreements(){
        container.showProgress("AGREEMENTS_DATA_LOADING");
        AltTaxiApi.getAgreementsData(AltTaxiApplication.getInstance().getAppVersion(), Locale.getDefault().getLanguage(), new BaseEngine.ResultCallback<AgreementsData>() {
            @Override
            public void onResult(AgreementsData result) {
                // A null result is stored as it is, and setAgreementsData tolerates it. Unlike the
                // terms, missing agreements don't close the container.
                setAgreementsData(result);
            }

            @Override
            public void onError(int errorCode) {
                if(getContext() != null){
                    ErrorCodeHelper.showError((Activity) getContext(), errorCode, new DialogHelper.DialogCallback() {
                        @Override
                        public void onPositive() {
                            container.close();
                        }

                        @Override
                        public void onNegative() { }
                    });
                }
            }

            @Override
            public void onDone() {
                container.hideProgress("AGREEMENTS_DATA_LOADING");
            }
        });
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutRes.register_terms_of_use;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        container.onContentChanged();
    }

    /**
     * Unlike isReady, this always requires the checkbox, even when the terms block is hidden
     * because the terms are already accepted. validate(false) is presumably the non-displaying
     * check.
     */
    public boolean areAllAgreementsAccepted(){
        if(termsOfUseData != null) {
            for (AgreementView agreementView : agreementViews) {
                if (!agreementView.validate(false))
                    return false;
            }
            return acceptCheckBox.isChecked();
        } else {
            return false;
        }
    }

    /**
     * Returns the ids in view order, and only for changed agreements that have a view. Unboxing
     * into a primitive array.
     */
    public int[] getAcceptedAgreementIds(){
        ArrayList<Integer> agIds = new ArrayList<>();
        for(AgreementView agreementView : agreementViews){
            if(agreementView.isAccepted())
                agIds.add(agreementView.getAgreement().Id);
        }
        int[] result = new int[agIds.size()];
        for(int i = 0; i < agIds.size(); i++)
            result[i] = agIds.get(i);
        return result;
    }

    public TermsOfUseData getTermsOfUseData() {
        return termsOfUseData;
    }

    public AgreementsData getAgreementsData(){
        return agreementsData;
    }
}
