package pl.cysavo.pda.android.shared.helpers;

/**
 * A value that stays valid for a fixed number of milliseconds after it is set.
 */
public class TimestampedValue {

    /**
     * Set once by the constructor; any int is accepted, zero and negatives included.
     */
    private final int validityMillis;

    public TimestampedValue(int validityMillis) {
        this.validityMillis = validityMillis;
    }
}
