/*
 * Device checks: checkNetwork defers to AdsTools.isNetworkAvailable, and checkPlayServices asks
 * the package manager for the Google Play services package.
 */
package com.common.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.common.android.ads.tools.AdsTools;

/**
 * Device checks.
 */
public class Utils {

    public static boolean checkNetwork(Context context) {
        return AdsTools.isNetworkAvailable(context);
    }

    /**
     * True when the Google Play services package is installed.
     */
    public static boolean checkPlayServices(Context context) {
        try {
            // Flags 0 ask only for presence, with no version check; a missing package throws
            // NameNotFoundException, which gives false.
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
