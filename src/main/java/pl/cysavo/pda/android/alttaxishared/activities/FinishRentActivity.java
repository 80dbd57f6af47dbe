/*
 * Drives finishing a rent on top of ObjStateDescriptionActivity by supplying texts, colour and
 * photo views through overrides. When the base reports the rent finished, the rent is kept, the
 * theme is reapplied and RentSummaryActivity opens with request code 4. Whatever the summary
 * returns, this screen then closes with RESULT_OK and the finished rent. rentFinished and
 * finishedRent are written in onSaveInstanceState and read back in tryAutoLogin, so a recreated
 * screen still returns the rent. On production builds it also resends a cached operation for this
 * object whenever the network is available at load or comes back.
 */
package pl.cysavo.pda.android.alttaxishared.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import pl.cysavo.pda.android.alttaxishared.AppResources;
import pl.cysavo.pda.android.alttaxishared.data.ObjStateData;
import pl.cysavo.pda.android.alttaxishared.data.RentData;
import pl.cysavo.pda.android.alttaxishared.legal.AltTaxiApplication;
import pl.cysavo.pda.android.alttaxishared.operations.CachedOperation;
import pl.cysavo.pda.android.alttaxishared.views.ObjStateView;
import pl.cysavo.pda.android.shared.drawablecache.ResourceCache;
import pl.cysavo.pda.android.shared.view.DeletableImageView;
import pl.garbevio.m.comboclientmobile.tools.NetworkMonitor;

public class FinishRentActivity extends ObjStateDescriptionActivity {

    /**
     * Set when the base reports a finished rent and cleared on cancel; it drives hasRentParking
     * and survives recreation.
     */
    protected boolean rentFinished = false;
    private RentData finishedRent;

    @Override
    protected String getUserData() {
        return getString(AppResources.StringRes.rent_finish);    }

    @Override
    protected String getPayments() {
        return getString(AppResources.StringRes.finish);
    }

    @Override
    protected String getTooltipText() {
        return getString(AppResources.StringRes.describe_obj_short);
    }

    @Override
    protected boolean hasRentParking() {
        // Once the rent is finished, the base is told there is no rent parking.
        return !rentFinished;
    }

    @Override
    protected int getViewMode() {
        // Despite its name, this returns the resolved rent primary colour, not a mode constant.
        return ResourceCache.getColor(this, AppResources.ColorRes.colorPrimary_rent);
    }

    @Override
    public View getPhotoFrame() {
        return getProgressLayout();
    }

    @Override
    public DeletableImageView getDeletablePhoto() {
        return expandedImage;
    }

    @Override
    protected void cancelRent(ObjStateData objStateData) {
        // Cancelling delegates to the inherited startLocationUpdates.
        startLocationUpdates();
    }

    @Override
    protected void onRentFinished(RentData data) {
        rentFinished = true;
        finishedRent = data;
        // Set rent color
        applyThemeDelayed(AppResources.StyleRes.AltTaxiAppTheme, false, false);

        // Request code 4 must match the check in onActivityResult, which closes this screen when
        // the summary returns.
        RentSummaryActivity.start(this, 4, data, null, null, false, true, false);
    }

    @Override
    protected void onObjStateViewReady(ObjStateView objStateView) {
        objStateView.setAdditionalConditions(AltTaxiApplication.getInstance().getLayoutResId() > 0, AltTaxiApplication.getInstance().getThemeResId(), AltTaxiApplication.getInstance().getLayoutResId(), AltTaxiApplication.getInstance().getMenuResId());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 4) {
            // Any result from the summary, whatever its resultCode, closes this screen with
            // RESULT_OK and the finished rent, which the caller reads under this key.
            setResult(RESULT_OK, new Intent().putExtra("RENT_DATA_RESULT_KEY", finishedRent));
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onRentCancelled() {
        rentFinished = false;
        // Clears the flag so a later save does not restore a finished state, then closes with
        // RESULT_CANCELED.
        finishWithResult(RESULT_CANCELED);
    }

    @Override
    protected void tryAutoLogin(Bundle savedInstanceState) {
        super.tryAutoLogin(savedInstanceState);
        // Restores only when state exists; a fresh start keeps the defaults (not finished, no
        // rent).
        if (savedInstanceState != null) {
            rentFinished = savedInstanceState.getBoolean("IS_RENT_FINISHED");
            finishedRent = (RentData) savedInstanceState.getSerializable("FINISHED_RENT");
        }
    }

    private void releaseRentedObj() {
        if (AltTaxiApplication.getInstance().isProductionBuild()) {
            // Looks up the cached operation by code 1 and this object's id; nothing is sent when
            // none is queued or the build is not a production build.
            CachedOperation cachedOperation = rentTracker.findOperation(1, clientObjData.getObjId());
            if (cachedOperation != null) {
                rentTracker.send(cachedOperation, null);
            }
        }
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        if (isConnected) {
            releaseRentedObj();
        }
    }

    @Override
    protected void onReadyToLoad() {
        super.onReadyToLoad();

        // Covers the case where the network is already up at load, since onConnectivityChanged
        // only reacts to later changes.
        if (NetworkMonitor.isNetworkConnected(this)) {
            releaseRentedObj();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("IS_RENT_FINISHED", rentFinished);
        outState.putSerializable("FINISHED_RENT", finishedRent);
    }
}
