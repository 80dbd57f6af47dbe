package pl.cysavo.pda.android.alttaxishared.activities;

import pl.cysavo.pda.android.alttaxishared.R;

/**
 * Error screen shown when closing the car fails; OK retries the close, cancel keeps the rent going.
 */
public class CloseObjErrorActivity extends FinishErrorActivity2 {

    @Override
    protected String onListCollapsed() {
        return getString(R.string.carLocksCloseLabel);
    }

    @Override
    protected String onListExpanded() {
        return getString(R.string.close_obj_failed);
    }

    @Override
    protected String getOkText() {
        return getString(R.string.retry);
    }

    /**
     * Dismissing leaves the car rented rather than returned, which is why this button is labelled
     * continue rent.
     */
    @Override
    protected String getCancelText() {
        return getString(R.string.continue_rent);
    }
}
