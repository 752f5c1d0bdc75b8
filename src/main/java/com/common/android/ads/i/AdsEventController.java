package com.common.android.ads.i;

import android.os.Bundle;

import com.common.android.analyticscenter.AnalyticsCenter;

/**
 * Turns ad events into analytics events while enabled (off by default).
 */
public class AdsEventController {
    /**
     * Static, so enable() applies to every caller until disable().
     */
    private static boolean enabled = false;

    public static void enable() {
        enabled = true;
    }

    public static void disable() {
        enabled = false;
    }

    /**
     * The result of an interstitial show: null when it was shown.
     */
    public static void logEvent(String result) {
        // A null result is logged as "shown". Any other string is sent as given.
        if (enabled) {
            AnalyticsCenter.getInstace().sendEvent("interstitial_show", result == null ? "shown" : result);
        }
    }

    public static void logEvent(String name, String adUnitId) {
        if (enabled) {
            AnalyticsCenter.getInstace().sendEvent(name, adUnitId);
        }
    }

    public static void logEvent(String name, String adUnitId, Bundle params) {
        if (enabled) {
            // params is sent as its string form. A null Bundle becomes "null".
            AnalyticsCenter.getInstace().sendEvent(name, adUnitId, String.valueOf(params), -1);
        }
    }
}
