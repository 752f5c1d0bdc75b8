/*
 * A singleton that keeps the context and store code of its first getInstance call and, through
 * setupJni, calls the native nativeInit.
 */
package com.common.android.system;

import android.content.Context;

import com.common.android.ads.tools.TLog;

/**
 * System functions of the app for the game engine; setupJni() inits the engine's native side.
 */
public class SystemFunction {

    private static final String TAG = "SystemFunction";

    private static SystemFunction instance;

    private Context context;
    private int storeCode;

    private SystemFunction(Context context, int storeCode) {
        this.context = context;
        this.storeCode = storeCode;
    }

    /**
     * Later calls return the first instance; their context and store code are ignored.
     */
    public static SystemFunction getInstance(Context context, int storeCode) {
        if (instance == null) {
            instance = new SystemFunction(context, storeCode);
        }
        return instance;
    }

    public void setupJni() {
        try {
            nativeInit();
        } catch (UnsatisfiedLinkError e) {
            TLog.e(TAG, "nativeInit failed: " + e.getMessage());
        }
    }

    private native void nativeInit();
}
