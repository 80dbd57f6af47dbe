package pl.cysavo.pda.android.alttaxishared.activities;

import pl.cysavo.pda.android.alttaxishared.R;

/**
 * Error screen shown when cancelling a reservation fails because the car is not closed; OK checks
 * the car again and retries the cancellation.
 */
public class CancelErrorActivity extends FinishErrorActivity2 {

    /**
     * Collapsed, the list shows only the subject; expanded, it shows why the cancellation failed.
     * OK is labelled retry because it repeats the cancellation.
     */
    @Override
    protected String onListCollapsed() {
        return getString(R.string.reservation);
    }

    @Override
    protected String onListExpanded() {
        return getString(R.string.reservation_cancel_failed);
    }

    @Override
    protected String getOkText() {
        return getString(R.string.retry);
    }

    @Override
    protected String getCancelText() {
        return getString(R.string.cancel);
    }
}
