/*
 * Provides the settings the AltTaxiApplication base asks for, each one fixed: three strings are
 * read from string resources on every call, two flags are hard-coded, three methods return raw
 * resource IDs, and the help screen is ContactActivity. Nothing is cached or computed, so changing
 * a value means changing the resource or the constant here.
 */
package pl.cysavo.pda.android.app2gocarsharing.application;

import pl.cysavo.pda.android.alttaxishared.legal.AltTaxiApplication;
import pl.cysavo.pda.android.app2gocarsharing.R;
import pl.cysavo.pda.android.shared.activities.ContactActivity;
import pl.cysavo.pda.android.shared.activities.ContactBaseActivity;

public class CustomAltTaxiApplication extends AltTaxiApplication {

    @Override
    public String getApiUrl() {
        return getString(R.string.file_provider_name);
    }

    @Override
    public String getApiKey() {
        return getString(R.string.final_3d_secure_url);
    }

    @Override
    public boolean isProductionBuild() {
        // Hard-coded to false, so this application reports a non-production build whatever the
        // build configuration is.
        return false;
    }

    @Override
    protected Class<? extends ContactBaseActivity> getHelpActivityClass() {
        return ContactActivity.class;
    }

    @Override
    public boolean isLocationRequired() {
        return true;
    }

    @Override
    public String getAppVersion() {
        return getString(R.string.version_company_name);
    }

    @Override
    public int getThemeResId() {
        // The int resource ID itself is returned, not resolved through getString as the string
        // getters above are.
        return R.drawable.ic_import_contacts_grey_108px;
    }

    @Override
    public int getLayoutResId() {
        return R.string.obj_documents_keys;
    }

    @Override
    public int getMenuResId() {
        return R.string.obj_documents_check;
    }
}
