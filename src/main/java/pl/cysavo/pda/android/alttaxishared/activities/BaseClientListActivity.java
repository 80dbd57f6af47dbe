package pl.cysavo.pda.android.alttaxishared.activities;

import android.os.Bundle;

import pl.cysavo.pda.android.alttaxishared.data.ClientPaymentData;
import pl.cysavo.pda.android.alttaxishared.legal.AltTaxiApplication;
import pl.cysavo.pda.android.shared.activities.LocationBaseActivity;
import pl.cysavo.pda.android.shared.helpers.ActivityHelper;

/**
 * Base of the logged-in car-sharing screens: content is loaded in onReadyToLoad once the session
 * exists, progress without a tag uses the default progress action, and rent, reservation and card
 * events go to the analytics trackers set up by BaseActivity.
 */
public abstract class BaseClientListActivity extends LocationBaseActivity {

    /**
     * Called once the user is logged in, after initContent; loads the screen's data.
     */
    protected abstract void onReadyToLoad();

    /**
     * The login hook is passed on to onReadyToLoad, so subclasses implement only that one.
     */
    @Override
    protected void onReadyAfterLogin() {
        onReadyToLoad();
    }

    /**
     * Screens that need the fused location override this; the default builds no location client.
     */
    @Override
    protected boolean requiresLocation() {
        return false;
    }

    /**
     * Whether rent operations are queued for offline use; follows the application setting.
     */
    protected boolean isTrackingEnabled() {
        return AltTaxiApplication.getInstance().isTrackingEnabled();
    }

    /**
     * This is the untagged counterpart of the tagged progress calls. Each call must be paired with
     * hideProgress.
     */
    public void showProgress() {
        startDefaultProgress();
    }

    public void hideProgress() {
        endDefaultProgress();
    }

    /**
     * Finishes the screen; the result, if any, must be set before.
     */
    protected void closeScreen() {
        ActivityHelper.finishActivity(this);
    }

    /**
     * Event names and parameter keys are plain strings that the analytics side groups by. Renaming
     * one starts a separate series and does not carry the old data over.
     */
    protected void logRentStarted(boolean isClean, boolean isUndamaged) {
        Bundle params = new Bundle();
        params.putBoolean("is_clean", isClean);
        params.putBoolean("is_undamaged", isUndamaged);
        logEvent("rent_started", params);
    }

    protected void logReservationCancelled(boolean hasObjState, boolean isClean, boolean isUndamaged) {
        Bundle params = new Bundle();
        params.putBoolean("has_obj_state", hasObjState);
        params.putBoolean("is_clean", isClean);
        params.putBoolean("is_undamaged", isUndamaged);
        logEvent("reservation_cancelled", params);
    }

    /**
     * Costs are in PLN (already divided by 100 by the caller).
     */
    protected void logRentFinished(double costWithoutDiscount, double cost) {
        Bundle params = new Bundle();
        params.putDouble("cost_without_discount", costWithoutDiscount);
        params.putDouble("value", cost);
        // The cost is logged as the event's value, and the currency is always PLN. Callers must
        // therefore pass amounts in PLN, not in grosze; for example, 1250 grosze is passed as
        // 12.5.
        params.putString("currency", "PLN");
        logEvent("rent_finished", params);
    }

    protected void logCardAdded(ClientPaymentData.Types type) {
        Bundle params = new Bundle();
        // String.valueOf turns a null type into the text "null", so a missing type is logged
        // instead of throwing.
        params.putString("card_type", String.valueOf(type));
        logEvent("card_added", params);
    }

    /**
     * Called when a reservation made on this screen was accepted by the server.
     */
    protected void onReservationConfirmed(boolean fromFutureReservation, ClientPaymentData.Types type) {
        // This only logs. A subclass that overrides it must call super, or the event is lost.
        Bundle params = new Bundle();
        params.putBoolean("from_future_reservation", fromFutureReservation);
        params.putString("card_type", String.valueOf(type));
        logEvent("reservation_confirmed", params);
    }

    /**
     * Either tracker may be null. Each is checked on its own, so the event still reaches the one
     * that exists.
     */
    private void logEvent(String name, Bundle params) {
        if (analytics != null) {
            analytics.logEvent(name, params);
        }
        if (eventsLogger != null) {
            eventsLogger.logEvent(name, params);
        }
    }
}
