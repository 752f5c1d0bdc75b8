/* Stand-in for Google Mobile Ads' MobileAds: initialisation and the shared load rule (not the real SDK). */
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
    private static volatile boolean initialized;
    private static volatile Context appContext;

    public static void initialize(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        initialized = true;
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd(context);
    }

    /**
     * Stand-in internal: the load rule shared by all ad kinds. Returns -1 when the load fills,
     * else the error code (0 internal error, 1 invalid request, 2 network error).
     */
    public static int loadErrorCode(Context context, String adUnitId) {
        if (!initialized) {
            return 0;
        }
        if (adUnitId == null || adUnitId.isEmpty()) {
            return 1;
        }
        Context ctx = context != null ? context : appContext;
        ConnectivityManager cm = ctx == null ? null
                : (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
        if (!(ni != null && ni.isConnected())) {
            return 2;
        }
        // Any load passing these checks fills; the real SDK's code 3, no fill, never occurs.
        return -1;
    }
}
