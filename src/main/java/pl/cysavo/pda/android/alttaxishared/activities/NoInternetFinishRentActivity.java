/*
 * Waits for a network connection, then sends the queued operation 2 for this object through
 * RentOperationDispatcher and finishes with the rent data it returns. A send can start from three
 * places: once after login if the network is already up, on each change to connected, and from the
 * retry button. The sending flag keeps these from starting a second request while one runs. The
 * connectivity listener is only registered between onResume and onPause, and the dispatcher is
 * cleared in onDestroy.
 */
package pl.cysavo.pda.android.alttaxishared.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import pl.cysavo.pda.android.alttaxishared.R;
import pl.cysavo.pda.android.alttaxishared.dialogs.ErrorCodeHelper;
import pl.cysavo.pda.android.alttaxishared.operations.OperationResult;
import pl.cysavo.pda.android.alttaxishared.operations.RentOperationDispatcher;
import pl.cysavo.pda.android.shared.activities.StartupActivity;
import pl.cysavo.pda.android.shared.request.BaseEngine;
import pl.cysavo.pda.android.shared.view.ProgressLayout;
import pl.garbevio.m.comboclientmobile.tools.NetworkMonitor;

/**
 * Shown after a rent was finished offline: the finish (operation 2) waits in the operation cache
 * and is sent as soon as the network is back. A sent finish returns RESULT_OK with the rent under
 * "RENT_DATA_RESULT_KEY"; leaving the screen drops the queued finish and returns RESULT_CANCELED,
 * so the rent goes on.
 */
public class NoInternetFinishRentActivity extends StartupActivity implements View.OnClickListener,
        NetworkMonitor.ConnectivityListener {

    private static final String OBJ_ID_KEY = "OBJ_ID_KEY";
    private static final String SEND_ACTION = "SEND_RENT_FINISH_ACTION";

    private RentOperationDispatcher dispatcher;
    private int objId;
    /**
     * Set just before the request and reset in onDone, so a connectivity event or a button tap
     * during a running request is ignored instead of sending twice.
     */
    private boolean sending = false;

    public static void start(Activity activity, int requestCode, int objId) {
        Intent intent = new Intent(activity, NoInternetFinishRentActivity.class);
        intent.putExtra(OBJ_ID_KEY, objId);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_no_internet_finish_rent);
        setupToolbar(R.id.no_internet_toolbar, getString(R.string.rent_finish), null,
                R.drawable.ic_arrow_back_white_24dp, false, null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
        findViewById(R.id.no_internet_retry_button).setOnClickListener(this);
        // start always puts this extra, so -1 only appears if the activity is launched some other
        // way.
        objId = getIntent().getIntExtra(OBJ_ID_KEY, -1);
        dispatcher = new RentOperationDispatcher(this);
    }

    @Override
    protected void onReadyAfterLogin() {
        // This is the only automatic attempt at startup; when offline, the screen waits for
        // onConnectivityChanged or the retry button.
        if (NetworkMonitor.isNetworkConnected(this)) {
            sendFinish();
        }
    }

    private void sendFinish() {
        if (sending) return;
        if (dispatcher.findOperation(2, objId) == null) {
            // Nothing queued any more (dropped after a server error), so there is no finish to wait for.
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // The flag is raised before the call, so any trigger that arrives before the callbacks
        // returns at the guard above.
        sending = true;
        showProgress(SEND_ACTION);
        dispatcher.sendOperation(2, objId, new BaseEngine.ResultCallback<OperationResult>() {
            @Override
            public void onResult(OperationResult result) {
                // The user may have left while the request ran, which also removed the queued
                // operation; no result is set on a screen that is already closing.
                if (!isFinishing()) {
                    Intent data = new Intent();
                    data.putExtra("RENT_DATA_RESULT_KEY", result.rentData);
                    setResult(RESULT_OK, data);
                    finish();
                }
            }

            @Override
            public void onError(int errorCode) {
                if (!isFinishing()) {
                    ErrorCodeHelper.showError(NoInternetFinishRentActivity.this, errorCode);
                }
            }

            @Override
            public void onDone() {
                // Runs after either a result or an error, so a failed send can be retried; the
                // next attempt passes the findOperation check again first.
                sending = false;
                hideProgress(SEND_ACTION);
            }
        });
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        if (isConnected) {
            sendFinish();
        }
    }

    @Override
    public void onClick(View v) {
        if (NetworkMonitor.isNetworkConnected(this)) {
            sendFinish();
        } else {
            showToastResource(R.string.no_internet_rent_finish_pending);
        }
    }

    @Override
    public void onBackPressed() {
        // The queued operation is removed before the screen closes, so it can't be sent later in
        // the background.
        dispatcher.removeOperation(2, objId);
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        NetworkMonitor.registerListener(this, this);
    }

    @Override
    protected void onPause() {
        NetworkMonitor.unregisterListener(this, this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releases the dispatcher once the screen is gone; any later sendFinish would use a
        // cleared dispatcher.
        dispatcher.clear();
        super.onDestroy();
    }

    @Override
    public ProgressLayout getProgressLayout() {
        return (ProgressLayout) findViewById(R.id.no_internet_frame_layout);
    }
}
