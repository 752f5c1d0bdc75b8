package com.common.android.permission;

import com.common.android.ads.tools.TLog;

/**
 * Cocos2d-x bridge of the permission helper; the engine implements the native side.
 */
public class PermissionJNI {

    private static final String TAG = "PermissionJNI";

    public static void setup() {
        try {
            // A missing native implementation is logged and swallowed, so setup returns normally.
            nativeInit();
        } catch (UnsatisfiedLinkError e) {
            TLog.e(TAG, "nativeInit failed: " + e.getMessage());
        }
    }

    private static native void nativeInit();
}
