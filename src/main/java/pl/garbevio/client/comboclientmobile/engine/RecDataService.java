package pl.garbevio.client.comboclientmobile.engine;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import pl.garbevio.m.comboclientmobile.model.ClientRecData;

/**
 * Polls GetLastObjRecData for records newer than the last ChangeId seen and, when asked by the
 * binding intent, the unconfirmed event counts. Runs while bound and hands every batch to the
 * listeners on the main thread.
 */
public class RecDataService extends PollingService {

    public interface RecDataListener {
        /** recs holds the newest record of every object (null when the poll failed), lastRecs the records this poll fetched. */
        void onRecsReceived(ArrayList<ClientRecData> recs, ArrayList<ClientRecData> lastRecs, HashMap<Integer, Integer> unconfirmedCounts);
    }

    private static final int MAX_ROWS = 1000;
    private static volatile int pollIntervalMs = 20000;

    /**
     * A no-argument Handler binds to the looper of the thread that creates the service, which is
     * the main thread, so posted batches reach listeners there.
     */
    private final Handler handler = new Handler();
    private final HashSet<RecDataListener> listeners = new HashSet<>();
    private final HashMap<Integer, ClientRecData> lastRecs = new HashMap<>();
    private long lastChangeId = 0;
    /**
     * Bumped by clearData so that a poll already in flight drops its result instead of refilling
     * the cleared map.
     */
    private int dataGeneration = 0;
    private boolean loadUnconfirmedEvents = false;
    private volatile int unconfirmedDays = 1;

    /** Poll interval of every RecDataService, in milliseconds; a running loop picks it up on its next wait. */
    public static void setPollInterval(int ms) {
        pollIntervalMs = ms;
    }

    public void addRecDataListener(RecDataListener listener) {
        listeners.add(listener);
    }

    public void removeRecDataListener(RecDataListener listener) {
        listeners.remove(listener);
    }

    /** Number of days the unconfirmed events are counted for. */
    public void setRefreshInterval(int days) {
        unconfirmedDays = days;
    }

    /** Cuts the current wait short so the next poll starts now. */
    public void refreshNow() {
        requestStop();
    }

    /** Forgets the records seen so far, so the next poll fetches everything again. */
    public void clearData() {
        synchronized (lastRecs) {
            lastRecs.clear();
            lastChangeId = 0;
            dataGeneration++;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        loadUnconfirmedEvents = intent.getBooleanExtra("LOAD_UNCONFIRMED_EVENTS_KEY", false);
        startLoop();
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        stopLoop();
        return super.onUnbind(intent);
    }

    @Override
    protected void runLoopIteration() {
        long changeId;
        int generation;
        // Snapshot under the lock so the network call runs without holding it.
        synchronized (lastRecs) {
            changeId = lastChangeId;
            generation = dataGeneration;
        }
        // ObjId 0 asks for the records of all the user's objects.
        final ArrayList<ClientRecData> fetched = DataEngine.getLastObjRecData(0, changeId, MAX_ROWS);
        ArrayList<ClientRecData> all = null;
        if (fetched != null) {
            synchronized (lastRecs) {
                if (generation != dataGeneration) {
                    // The data was cleared while this poll ran; the next poll fetches everything again.
                    return;
                }
                for (ClientRecData rec : fetched) {
                    lastRecs.put(rec.ObjId, rec);
                    // Kept as the maximum, so a batch whose records arrive out of order never
                    // moves the cursor back.
                    lastChangeId = Math.max(lastChangeId, rec.ChangeId);
                }
                // Listeners get a copy. The map itself is only touched under the lock on the poll
                // thread.
                all = new ArrayList<>(lastRecs.values());
            }
        }
        final ArrayList<ClientRecData> newest = all;
        // Counts are fetched only when this poll fetched records and the binding intent asked for
        // them. Otherwise they are null.
        final HashMap<Integer, Integer> counts = newest != null && loadUnconfirmedEvents
                ? DataEngine.getUnconfirmedEventsCount(objIds(newest), unconfirmedDays) : null;
        // Listeners are notified even when the fetch failed, with all three arguments null.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Iterating a copy lets a listener add or remove listeners from inside its
                // callback.
                for (RecDataListener listener : new ArrayList<>(listeners)) {
                    listener.onRecsReceived(newest, fetched, counts);
                }
            }
        });
    }

    private static ArrayList<Integer> objIds(ArrayList<ClientRecData> recs) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (ClientRecData rec : recs) {
            ids.add(rec.ObjId);
        }
        return ids;
    }

    @Override
    protected long getLoopInterval() {
        return pollIntervalMs;
    }

    @Override
    protected String getThreadName() {
        return "recDataLoopThread";
    }
}
