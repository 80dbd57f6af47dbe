// Stand-in for Foredroid (not served here): tells foreground from background by counting started activities.
package com.sjl.foreground;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Foreground implements Application.ActivityLifecycleCallbacks {
    /** Time an app may spend with no started activity (e.g. while switching screens) before it counts as in the background. */
    private static final long BACKGROUND_DELAY_MS = 500;

    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    public interface Binding {
        void unbind();
    }

    private static Foreground instance;

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int started;
    private boolean foreground;
    private final Runnable becameBackground = new Runnable() {
        @Override
        public void run() {
            if (started == 0 && foreground) {
                foreground = false;
                for (Listener listener : listeners)
                    listener.onBecameBackground();
            }
        }
    };

    public static synchronized Foreground init(Application application) {
        if (instance == null) {
            instance = new Foreground();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public static synchronized Foreground get() {
        if (instance == null)
            throw new IllegalStateException("Foreground is not initialised: call init(Application) first");
        return instance;
    }

    public Binding addListener(final Listener listener) {
        listeners.add(listener);
        return new Binding() {
            @Override
            public void unbind() {
                listeners.remove(listener);
            }
        };
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started++;
        handler.removeCallbacks(becameBackground);
        if (!foreground) {
            foreground = true;
            for (Listener listener : listeners)
                listener.onBecameForeground();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (started > 0)
            started--;
        if (started == 0)
            handler.postDelayed(becameBackground, BACKGROUND_DELAY_MS);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
