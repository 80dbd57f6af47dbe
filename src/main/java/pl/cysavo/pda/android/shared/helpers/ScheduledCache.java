package pl.cysavo.pda.android.shared.helpers;

/**
 * Cache whose entries are kept for a fixed number of seconds.
 */
public class ScheduledCache<T> {

    private final long lifetimeMillis;

    public ScheduledCache(int seconds) {
        // 1000L keeps the product long, so large second counts cannot overflow int.
        this.lifetimeMillis = seconds * 1000L;
    }
}
