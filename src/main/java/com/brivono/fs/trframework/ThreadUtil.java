package com.brivono.fs.trframework;

/**
 * Thread helpers.
 */
final class ThreadUtil {

    private ThreadUtil() {
    }

    /**
     * Sleeps the calling thread; an interrupt ends the sleep early and is logged.
     */
    static void sleep(String tag, long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Logger.log(ThreadUtil.class, tag, e);
        }
    }
}
