package pl.cysavo.pda.android.alttaxishared.activities;

import android.app.Activity;

import pl.cysavo.pda.android.alttaxishared.data.ObjsReservabilityData;
import pl.cysavo.pda.android.alttaxishared.dialogs.ErrorCodeHelper;
import pl.cysavo.pda.android.shared.activities.ProgressActivity;
import pl.cysavo.pda.android.shared.request.BaseEngine;

/**
 * Callback for AltTaxiApi.checkObjsReservability: shows the activity's default progress while the
 * request runs, reports failures through ErrorCodeHelper and hands a result to the value callback.
 */
public class ObjsReservabilityDataCallback implements BaseEngine.ResultCallback<ObjsReservabilityData> {
    private final Activity activity;
    private final BaseEngine.ValueCallback<ObjsReservabilityData> callback;

    public ObjsReservabilityDataCallback(Activity activity, BaseEngine.ValueCallback<ObjsReservabilityData> callback) {
        this.activity = activity;
        this.callback = callback;
        // Progress starts when the callback is built, so create one callback per request right
        // when it is sent. onDone ends the progress.
        if (activity instanceof ProgressActivity) {
            ((ProgressActivity) activity).startDefaultProgress();
        }
    }

    /**
     * The value callback is called only on success. Errors go only to ErrorCodeHelper.
     */
    @Override
    public void onResult(ObjsReservabilityData result) {
        // An empty reply is treated as "nothing reservable and no suggestions".
        callback.onResult(result != null ? result : new ObjsReservabilityData());
    }

    @Override
    public void onError(int errorCode) {
        ErrorCodeHelper.showError(activity, errorCode);
    }

    @Override
    public void onDone() {
        if (activity instanceof ProgressActivity) {
            ((ProgressActivity) activity).endDefaultProgress();
        }
    }
}
