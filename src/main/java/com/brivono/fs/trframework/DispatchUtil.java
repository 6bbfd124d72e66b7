package com.brivono.fs.trframework;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs callbacks on the main thread.
 */
final class DispatchUtil {

    private DispatchUtil() {
    }

    static void dispatch(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
