package pl.cysavo.pda.android.shared.helpers;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Calls its listener on the main thread every interval until stopped. The first tick comes one
 * interval after the start.
 */
public class PeriodicTimer {

    public interface TimerListener {
        /**
         * @param relativeNow seconds since the timer started
         */
        void onTick(double relativeNow);

        void onStopped();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int intervalMillis;
    private final TimerListener listener;
    /**
     * Set at construction, so the first tick reports roughly one interval.
     */
    private final long startTime = SystemClock.uptimeMillis();
    private boolean running = true;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            listener.onTick((SystemClock.uptimeMillis() - startTime) / 1000.0);
            // The check comes after onTick, so calling stop from inside onTick still ends the
            // chain.
            if (running) {
                // Each delay starts after the previous tick ran, so ticks drift later by the time
                // onTick takes.
                handler.postDelayed(this, intervalMillis);
            }
        }
    };

    private PeriodicTimer(int intervalMillis, TimerListener listener) {
        this.intervalMillis = intervalMillis;
        this.listener = listener;
    }

    public static PeriodicTimer startNew(int intervalMillis, TimerListener listener) {
        PeriodicTimer timer = new PeriodicTimer(intervalMillis, listener);
        // The first tick waits a full interval, as the class comment states.
        timer.handler.postDelayed(timer.tick, intervalMillis);
        return timer;
    }

    /**
     * Cancels the pending tick and tells the listener; later calls do nothing.
     */
    public void stop() {
        if (running) {
            running = false;
            handler.removeCallbacks(tick);
            listener.onStopped();
        }
    }
}
