package pl.garbevio.client.comboclientmobile.engine;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import pl.garbevio.m.comboclientmobile.model.ClientSimpleEventData;

/**
 * Polls getAllSimpleEvents for events changed since the last poll and hands them to the listener
 * on the main thread. Runs while bound.
 */
public class AlarmDataService extends PollingService {

    public interface AlarmEventsListener {
        void onAlarmEventsReceived(ArrayList<ClientSimpleEventData> events);
    }

    private static final long POLL_INTERVAL_MS = 30000;

    /**
     * Bound to the looper of the creating thread; a service is created on the main thread.
     */
    private final Handler handler = new Handler();
    private volatile AlarmEventsListener listener = null;
    /**
     * 1 means today only.
     */
    private volatile int days = 1;
    private long lastChangeId = 0;
    private Date lastChange = new Date(0);

    /** The listener receives the events of the last given number of days, today included. */
    public void addAlarmListener(AlarmEventsListener listener, int days) {
        this.days = days;
        this.listener = listener;
        // The loop may already be waiting after a run without a listener; poll now instead.
        requestStop();
    }

    @Override
    public IBinder onBind(Intent intent) {
        startLoop();
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        listener = null;
        stopLoop();
        return super.onUnbind(intent);
    }

    @Override
    protected void runLoopIteration() {
        // Without a listener nothing is fetched and the change markers stay put.
        if (listener == null) return;
        Calendar from = Calendar.getInstance();
        from.set(Calendar.HOUR_OF_DAY, 0);
        from.set(Calendar.MINUTE, 0);
        from.set(Calendar.SECOND, 0);
        from.set(Calendar.MILLISECOND, 0);
        // Example: days = 3 starts at midnight two days before today.
        from.add(Calendar.DAY_OF_MONTH, 1 - days);
        final ArrayList<ClientSimpleEventData> events = DataEngine.getAllSimpleEvents(from.getTime(), new Date(), lastChangeId, lastChange);
        if (events == null || events.isEmpty()) return;
        for (ClientSimpleEventData event : events) {
            // The markers only move forward, so the next poll asks only for newer changes.
            lastChangeId = Math.max(lastChangeId, event.NewEventRecChangeId);
            if (event.LastChange.after(lastChange)) lastChange = event.LastChange;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Read again at delivery, since onUnbind may have cleared the listener meanwhile.
                AlarmEventsListener l = listener;
                if (l != null) l.onAlarmEventsReceived(events);
            }
        });
    }

    @Override
    protected long getLoopInterval() {
        return POLL_INTERVAL_MS;
    }

    @Override
    protected String getThreadName() {
        return "alarmDataLoopThread";
    }
}
