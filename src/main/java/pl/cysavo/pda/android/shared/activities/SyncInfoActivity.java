package pl.cysavo.pda.android.shared.activities;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import pl.cysavo.pda.android.shared.AppResources.LayoutRes;
import pl.cysavo.pda.android.shared.client.ClientDataManager;

/**
 * Shows a bottom overlay when no data has arrived within the subclass's timeout, checking
 * periodically while the activity is resumed.
 */
public abstract class SyncInfoActivity extends StartupActivity {

    /**
     * Schedules the synchronisation checks.
     */
    protected Handler handler = new Handler();

    protected View syncInfoView;
    protected abstract long getElapsedMillis();
    protected abstract boolean isSyncEnabled();

    /**
     * Layout container for the synchronisation info view
     * @return FrameLayout the info view is added to
     */
    protected abstract FrameLayout getOverlayContainer();

    /**
     * Should return the defined time of the timeout in seconds
     */
    protected abstract long getTimeoutSeconds();

    /**
     * Checks if the synchronisation timed out
     * @return boolean
     */
    public boolean isSyncTimedOut(){
        // Integer division truncates, so 2999 ms elapsed counts as 2 seconds; with a 3 second
        // timeout this only returns true from 3000 ms on.
        return getElapsedMillis() / 1000 >= getTimeoutSeconds();
    }

    /**
     * Displays the synchronisation info view
     */
    public void showSyncInfo(){
        if(syncInfoView == null){
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            syncInfoView = inflater.inflate(LayoutRes.synchronization_info, null);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.BOTTOM;
            syncInfoView.setLayoutParams(params);
        }
        // The view is created once and reused, so it is added only when it has no parent, which
        // keeps a second call from adding it twice.
        if(syncInfoView.getParent() == null) {
            getOverlayContainer().addView(syncInfoView);
        }
    }

    /**
     * Hides the synchronisation info view
     */
    public void hideSyncInfo(){
        if(syncInfoView != null) {
            getOverlayContainer().removeView(syncInfoView);
        }
    }

    /**
     * Handles checking for the sync status
     */
    protected Runnable syncRunnable  = new Runnable() {
        @Override
        public void run() {
            // While timed out the check repeats every second so the info view stays current;
            // otherwise the next check is scheduled for when a timeout could first occur.
            if (isSyncTimedOut()) {
                showSyncInfo();
                //next check after 1 second
                handler.postDelayed(this, 1000);
            } else {
                //next check after synchronization timeout from last received data
                hideSyncInfo();
                // Waits until the timeout would expire counted from the last received data, but
                // never less than 1 second. Example: a 10 s timeout with data received 4000 ms ago
                // gives 10000 - 4000 = 6000 ms; if the result is negative or small, 1000 ms is
                // used.
                handler.postDelayed(this, Math.max(1000, (getTimeoutSeconds() * 1000) - (System.currentTimeMillis() - ClientDataManager.getInstance().getLastRecTime())));
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the self-reposting check so it does not keep running while the activity is paused.
        handler.removeCallbacks(syncRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume restarts the check loop; pairing it with the removal in onPause keeps at most
        // one chain of checks running.
        if(isSyncEnabled()) {
            //start synchronity check process
            handler.postDelayed(syncRunnable, 0);
        }
    }
}
