/*
 * Static helpers that read the host app's manifest meta-data and the device's state for the ads
 * code. getMetaData looks a key up in the application's meta-data bundle and returns its value as
 * text, and getTestAdsInfo reads through it; the other helpers ask the resource configuration, the
 * connectivity service, MkSDK or CustomActivityManager. No state is kept between calls.
 */
package com.common.android.ads.tools;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MkSDK;

/**
 * Reads the ads settings of the host app and the state of the device.
 */
public class AdsTools {

    /**
     * The application meta-data under key as text; null when it is absent.
     */
    public static String getMetaData(Context context, String key) {
        try {
            // Without the GET_META_DATA flag the returned ApplicationInfo has no metaData bundle,
            // so every key would come back null.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null && appInfo.metaData.get(key) != null) {
                // String.valueOf also turns non-text values into text, e.g. an integer meta-data
                // value 5 comes back as "5".
                return String.valueOf(appInfo.metaData.get(key));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean isTestAds(Context context) {
        return MkSDK.getDebugMode(context);
    }

    public static String getTestAdsInfo(Context context, String key) {
        return getMetaData(context, key);
    }

    public static boolean isTablet(Context context) {
        // The mask keeps only the size bits of screenLayout; large and xlarge count as a tablet,
        // while small, normal and undefined do not.
        int layout = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return layout >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both end in false.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isContextRegisteredForBanner(Activity activity) {
        // Banner and rect ads are both accepted only in the package's launcher activity.
        return CustomActivityManager.getInstance().isMainActivity(activity);
    }

    public static boolean isContextRegisteredForRect(Activity activity) {
        return CustomActivityManager.getInstance().isMainActivity(activity);
    }
}
