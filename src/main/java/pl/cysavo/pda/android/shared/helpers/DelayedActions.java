/*
 * Posts callbacks to the main looper: each call creates a new Handler on the main looper and posts
 * a Runnable that invokes the callback after the delay, so the callback runs on the main thread
 * whichever thread schedules it. No handle is returned.
 */
package pl.cysavo.pda.android.shared.helpers;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs callbacks on the main thread after a delay in milliseconds.
 */
public class DelayedActions {

    public interface VoidCallback {
        void call();
    }

    public interface ObjectCallback {
        void call(Object object);
    }

    private static Handler mainHandler() {
        return new Handler(Looper.getMainLooper());
    }

    /**
     * A delay of 0 still defers the call to a later pass of the main loop.
     */
    public static void runDelayed(final VoidCallback callback, long delayMillis) {
        mainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.call();
            }
        }, delayMillis);
    }

    /**
     * The argument is handed to the callback when it runs.
     */
    public static void runDelayed(final ObjectCallback callback, long delayMillis, final Object argument) {
        mainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.call(argument);
            }
        }, delayMillis);
    }

    /**
     * Passes straight through to the three-argument runDelayed, handing the argument to the
     * callback unchanged.
     */
    public static void runDelayedWithArgument(ObjectCallback callback, long delayMillis, Object argument) {
        runDelayed(callback, delayMillis, argument);
    }
}
