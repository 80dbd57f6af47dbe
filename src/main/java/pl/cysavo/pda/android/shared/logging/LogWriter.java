package pl.cysavo.pda.android.shared.logging;

/**
 * Receives every message from Logger2; priority uses the android.util.Log level constants.
 */
public interface LogWriter {
    /** Outputs a log message. */
    void write(int priority, String tag, String m, Throwable e);
}
