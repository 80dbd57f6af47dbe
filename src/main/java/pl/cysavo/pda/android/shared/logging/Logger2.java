/*
 * Maps the warn and error overloads onto Android Log priorities and hands them to the static sink;
 * the shorter overloads pass null for a missing message or throwable.
 */
package pl.cysavo.pda.android.shared.logging;

import android.util.Log;

/** Static logging entry points that forward to an optional LogWriter. */
public class Logger2 {
	private static LogWriter sink;
    /**
     * With sink null, each call is silently dropped.
     */
    public static void log(int level, String tag, String m, Throwable e) {
        if(sink != null) 
        	sink.write(level, tag, m, e);
    }
    
    public static void warn(String tag, String m) {
        warn(tag, m, null);
    }

    public static void warn(String tag, String m, Throwable e) {
        log(Log.WARN, tag, m, e);
    }

    public static void warn(String tag, Throwable e) {
        warn(tag, null, e);
    }

    public static void error(String tag, String m) {
        error(tag, m, null);
    }

    public static void error(String tag, String m, Throwable e) {
        log(Log.ERROR, tag, m, e);
    }
}
