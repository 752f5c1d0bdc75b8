/*
 * Gson parsing with a new Gson for each call, and a debug check that stays false until the SDK is
 * initialised.
 */
package com.common.android.utils;

import com.google.gson.Gson;

/**
 * JSON and debug helpers.
 */
public class AppUtils {

    public static <T> T fromJson(String json, Class<T> c) {
        return new Gson().fromJson(json, c);
    }

    public static boolean isDebug() {
        return MkSDK.checkSDKInited() && MkSDK.getInstance().isDebugMode();
    }
}
