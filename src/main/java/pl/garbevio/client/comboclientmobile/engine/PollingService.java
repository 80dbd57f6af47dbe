package pl.garbevio.client.comboclientmobile.engine;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.garbevio.m.comboclientmobile.tools.NetworkMonitor;

/**
 * Allows to run cyclic task in thread initiated by service. Task code wrapped
 * by {@link PollingTask}.
 */
public abstract class PollingService extends Service {
    protected static Logger logger = LoggerFactory.getLogger(PollingService.class);
    private PollingTask task = null;
    private Thread thread = null;
    private AtomicBoolean stopFlag = new AtomicBoolean(false);

    protected final IBinder binder = new LocalBinder();

    /**
     * Called on every thread iteration to check if network is connected.
     */
    protected boolean shouldRunLoop() {
        return NetworkMonitor.isNetworkConnected(PollingService.this);
    }

    /**
     * Entire code that will be executed regularly
     * 
     * @throws InterruptedException
     */
    protected abstract void runLoopIteration() throws InterruptedException;

    /**
     * Returns interval in milliseconds between runLoopIteration() runs.
     */
    protected abstract long getLoopInterval();

    /**
     * Returns name of created thread.
     */
    protected abstract String getThreadName();

    /**
     * Start cyclic thread
     */
    private void startThread() {

        // The task is created fresh on each start, so a restart never reuses the old task's
        // stopped flag; only the shared stopFlag survives between threads.
        thread = new Thread(task = new PollingTask() {
            @Override
            protected void storeStopFlag(boolean value) {
                // Writes the service-level flag that requestStop sets, so clearing it here re-arms
                // requestStop for the next sleep.
                stopFlag.set(value);
            }

            @Override
            protected boolean isNetworkConnected() {
                return PollingService.this.shouldRunLoop();
            }

            @Override
            protected void doWork() throws InterruptedException {
                PollingService.this.runLoopIteration();
            }

            @Override
            protected long getInterval() {
                return PollingService.this.getLoopInterval();
            }

            @Override
            protected String getTaskName() {
                return PollingService.this.getThreadName();
            }

            @Override
            protected boolean isStopFlagSet() {
                return stopFlag.get();
            }
        });
        logger.info(getThreadName() + " created");
        thread.start();
        logger.info(getThreadName() + " started");
    }

    /**
     * Stop and restart thread
     */
    protected void startLoop() {
        // The old task is marked stopped before the interrupt so its loop exits even if the
        // interrupt lands outside sleep and is swallowed.
        if (task != null) {
            task.setStopped(Boolean.valueOf(true));
        }
        if (thread != null && !thread.isInterrupted()) {
            thread.interrupt();
        }
        // A new thread is started without waiting for the old one, so for a short time both may be
        // running runLoopIteration.
        startThread();
    }

    /**
     * Stops the thread
     */
    protected void stopLoop() {
        // Assumes a thread is running; calling this before startThread or twice in a row
        // dereferences null.
        task.setStopped(Boolean.valueOf(true));
        thread.interrupt();

        task = null;
        thread = null;
        logger.info(getThreadName() + " stopped");
    }

    /**
     * Allows to stop thread while it is sleeping (soft interrupt)
     */
    public void requestStop() {
        // Only cuts the current sleep short; the loop clears the flag and runs the next iteration,
        // so the thread keeps running.
        stopFlag.set(true);
    }

    /**
     * Binder that allows to communicate with client through service
     */
    public class LocalBinder extends Binder {
        public PollingService getService() {
            // Return this service instance so clients can call its public
            // methods
            return PollingService.this;
        }
    }

    /**
     * Returns binder
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Disposes background thread before destruction
     */
    @Override
    public void onDestroy() {
        // Task and thread are each checked for null, so this is harmless when no thread was ever
        // started.
        if (task != null) {
            task.setStopped(Boolean.valueOf(true));
            task = null;
            logger.info(getThreadName() + " stopped in onDestroy");
        }
        if (thread != null && !thread.isInterrupted()) {
            thread.interrupt();
            thread = null;
            logger.info(getThreadName() + " interrupted in onDestroy");
        }
        super.onDestroy();
    }

}
