/*
 * Supplies the base screen's four strings through overrides: rent_finish, rent_finish_failed,
 * retry for the OK action and continue_rent for the cancel action.
 */
package pl.cysavo.pda.android.alttaxishared.activities;

import android.view.View;

import pl.cysavo.pda.android.alttaxishared.AppResources;

public class FinishErrorActivity extends FinishErrorActivity2 implements View.OnClickListener {

    @Override
    protected String onListCollapsed() {
        return getString(AppResources.StringRes.rent_finish);
    }

    @Override
    protected String onListExpanded() {
        return getString(AppResources.StringRes.rent_finish_failed);
    }

    @Override
    protected String getOkText() {
        return getString(AppResources.StringRes.retry);
    }

    @Override
    protected String getCancelText() {
        return getString(AppResources.StringRes.continue_rent);
    }



}
