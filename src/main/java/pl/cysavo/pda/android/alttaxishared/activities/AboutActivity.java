/*
 * Specialises the shared about screen so its terms-of-use text comes from the current user's data
 * in AltTaxiApi. Both initContent and getTermsText read TermsOfUseData and format it through the
 * application singleton. When that data is null, initContent leaves the base screen's text as it
 * is and getTermsText returns null.
 */
package pl.cysavo.pda.android.alttaxishared.activities;

import android.os.Bundle;
import android.text.Spanned;

import pl.cysavo.pda.android.alttaxishared.R;
import pl.cysavo.pda.android.alttaxishared.api.AltTaxiApi;
import pl.cysavo.pda.android.alttaxishared.data.TermsOfUseData;
import pl.cysavo.pda.android.alttaxishared.legal.AltTaxiApplication;

public class AboutActivity extends pl.cysavo.pda.android.shared.activities.AboutActivity {
    @Override
    protected void initContent(Bundle savedInstanceState) {
        super.initContent(savedInstanceState);
        // The text is set only when terms exist, so a user without TermsOfUseData keeps whatever
        // the base initContent showed.
        if (AltTaxiApi.getUserData().TermsOfUseData != null) {
            setTermsText(formatTerms(AltTaxiApi.getUserData().TermsOfUseData));
        }
    }

    @Override
    protected Spanned getTermsText() {
        return AltTaxiApi.getUserData().TermsOfUseData != null ? formatTerms(AltTaxiApi.getUserData
                ().TermsOfUseData) : null;
    }

    /**
     * Supplies the about-title string when the list collapses; onListExpanded supplies the app
     * name instead.
     */
    @Override
    protected String onListCollapsed() {
        return getString(R.string.about_title);
    }

    @Override
    protected String onListExpanded() {
        return getString(R.string.app_name);
    }

    private Spanned formatTerms(TermsOfUseData termsOfUseData) {
        return AltTaxiApplication.getInstance().buildTermsOfUseText
                (termsOfUseData, true, false);
    }
}
