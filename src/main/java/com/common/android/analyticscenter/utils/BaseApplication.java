package com.common.android.analyticscenter.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread.
 */
public class BaseApplication {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Runs r now when called on the main thread, else posts it to the main looper.
     */
    public static void runOnUiThread(Runnable r) {
        // On the main thread r runs before this returns; from any other thread it runs later,
        // after messages already queued.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }
}
