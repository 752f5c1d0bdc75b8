/*
 * A lazily created singleton holding a context and a Unity message listener supplied through
 * setters; destroy drops the instance, and with it both values, so they must be set again after
 * the next getInstance.
 */
package com.common.android.permission;

import android.content.Context;

import com.common.android.analyticscenter.listener.UnityMessageListener;

/**
 * Keeps the context and the Unity listener used for permission requests.
 */
public class PermissionHelper {

    private static PermissionHelper instance;

    private Context context;
    private UnityMessageListener unityMessageListener;

    public static PermissionHelper getInstance() {
        if (instance == null) {
            instance = new PermissionHelper();
        }
        return instance;
    }

    public static void destroy() {
        instance = null;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setUnityMessageListener(UnityMessageListener listener) {
        this.unityMessageListener = listener;
    }
}
