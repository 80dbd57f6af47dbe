/*
 * Shows a long toast for each changed object whose shipment item status changed to 3, then hides
 * the sync info if records are still arriving in time. The objects listener follows the lifecycle:
 * it is added in onResume and removed in onPause, both only when isObservingEnabled returns true.
 * The same flag also switches sync checking on. Staleness is measured from ClientDataManager's
 * last record time against a 60 second timeout.
 */
package pl.cysavo.pda.android.shared.activities;

import android.widget.Toast;

import java.util.ArrayList;

import pl.cysavo.pda.android.shared.AppResources.StringRes;
import pl.cysavo.pda.android.shared.client.ClientDataManager;
import pl.cysavo.pda.android.shared.data.ClientObjDataExtended;

public abstract class DataObservingActivity extends SyncInfoActivity implements ClientDataManager.ObjectsChangeListener {

    @Override
    public void onObjectsChanged(ArrayList<ClientObjDataExtended> allObjects, ArrayList<ClientObjDataExtended> changedObjects) {
        // Only changedObjects is scanned; allObjects is not read here.
        for (ClientObjDataExtended obj : changedObjects) {
            // status 3 marks a finished task
            if (obj.isCurrentShipmentItemStatusChanged()
                    && obj.LastSampleRec.LastCurrentShipmentItemStatus == 3) {
                // The message is the vehicle label, the name and the done-task label, plus ": "
                // and the item title only when getShipmentItem() is non-null.
                Toast.makeText(this,
                        getResources().getString(StringRes.vehicle) + ": "
                                + obj.getName() + " "
                                + getResources().getString(StringRes.has_done_task)
                                + (obj.getShipmentItem() != null ? ": " + obj.getShipmentItem().Title : ""), Toast.LENGTH_LONG).show();
            }
        }
        // fresh records hide the synchronisation info as they are shown, not only at the next check
        if (!isSyncTimedOut()) {
            hideSyncInfo();
        }
    }

    @Override
    protected long getElapsedMillis() {
        // Milliseconds since the last record arrived; for example, 45000 stays under the 60 s
        // timeout, which is 60000 ms.
        return System.currentTimeMillis() - ClientDataManager.getInstance().getLastRecTime();
    }

    @Override
    protected long getTimeoutSeconds() {
        return 60L;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Uses the same flag as onResume, so a listener added on resume is removed here as long as
        // the flag has not changed in between.
        if (isObservingEnabled()) {
            ClientDataManager.getInstance().removeObjectsListener(this, this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isObservingEnabled()) {
            ClientDataManager.getInstance().addObjectsListener(this, this);
        }
    }

    @Override
    protected boolean isSyncEnabled() {
        return isObservingEnabled();
    }

    protected abstract boolean isObservingEnabled();
}
