/*
 * Sends framework log lines to android.util.Log at debug, info, warning or error level. Each tag
 * is "TRFramework." plus the source class's simple name. The method name leads the message text,
 * or becomes the whole message when an exception is attached.
 */
package com.brivono.fs.trframework;

import android.util.Log;

/**
 * The framework's log, on android.util.Log with the calling class's name as the tag.
 */
final class Logger {

    private Logger() {
    }

    private static String tag(Class<?> source) {
        return "TRFramework." + source.getSimpleName();
    }

    static void debug(Class<?> source, String method, String message) {
        Log.d(tag(source), method + ": " + message);
    }

    static void log(Class<?> source, String method, Exception e) {
        Log.d(tag(source), method, e);
    }

    static void info(Class<?> source, String method, String message) {
        Log.i(tag(source), method + ": " + message);
    }

    static void logWarning(Class<?> source, String method, Exception e) {
        Log.w(tag(source), method, e);
    }

    static void error(Class<?> source, String method, Exception e) {
        Log.e(tag(source), method, e);
    }

    /**
     * Elapsed time runs from a System.currentTimeMillis() start that the caller took: a start
     * taken 250 ms earlier logs "took 250 ms" at debug level.
     */
    static void logElapsed(Class<?> source, long startTime, String method) {
        debug(source, method, "took " + (System.currentTimeMillis() - startTime) + " ms");
    }
}
