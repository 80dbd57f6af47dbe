package pl.garbevio.client.comboclientmobile.engine;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allows to run cyclic task on background thread
 */
public abstract class PollingTask implements Runnable {
    private static Logger log = LoggerFactory.getLogger(PollingTask.class);
    private AtomicBoolean stopped;

    public PollingTask() {
        stopped = new AtomicBoolean(false);
    }

    /**
     * Set STOP flag
     * 
     * @param value
     */
    public void setStopped(Boolean value) {
        stopped.set(value);
    }

    /**
     * Stores stop flag which is used for soft interrupt of thread
     * 
     * @param value
     */
    protected abstract void storeStopFlag(boolean value);

    /**
     * Provides information if network connected to client
     */
    protected abstract boolean isNetworkConnected();

    /**
     * Entire task code
     * 
     * @throws InterruptedException
     */
    protected abstract void doWork() throws InterruptedException;

    /**
     * Interval between tasks
     */
    protected abstract long getInterval();

    /**
     * Task name that will be shown in LOG
     */
    protected abstract String getTaskName();

    /**
     * Reads stop flag that lets to stop thread while it is sleeping
     */
    protected abstract boolean isStopFlagSet();

    /**
     * Returns stop flag
     */
    public Boolean isStopped() {
        return stopped.get();
    }

    /**
     * Run task
     */
    @Override
    public void run() {
        log.info(getTaskName() + " iteration code started");
        // Either the stopped flag or the interrupt status ends the loop; the flag is checked
        // first.
        while (!isStopped() && !Thread.currentThread().isInterrupted()) {
            try {
                if (isNetworkConnected()) {
                    doWork();
                }

                // Sleep
                for (int i = 0; i < getInterval(); i += 1000) {
                    if (isStopFlagSet()) {
                        // The flag is cleared before breaking, so one requestStop skips exactly
                        // one wait.
                        storeStopFlag(false);
                        break;
                    }
                    Thread.sleep(1000);
                }

            } catch (InterruptedException e) {
                // Thread.sleep clears the interrupt status when it throws, so the stopped flag is
                // what ends the loop.
                setStopped(true); // Stop thread when interrupted
                log.info(getTaskName() + " iteration code interrupted");
            } catch (Exception e) {
                // Any other exception is only logged, and the loop carries on with the next
                // iteration.
                log.error(e.toString());
            }
        }
        log.info(getTaskName() + " iteration code finished");
    }
}
