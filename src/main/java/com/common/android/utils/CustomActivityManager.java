/*
 * Tracks the app's activities through lifecycle callbacks registered on the Application given to
 * setApplication: it records the last resumed activity, counts activities started and not yet
 * stopped to tell whether the app is in the background, and notes whether each start came while
 * another activity was still started. Nothing is tracked until setApplication has run, and destroy
 * unregisters the callbacks before dropping the singleton. isMainActivity is separate and compares
 * an activity's class with the package's launch intent.
 */
package com.common.android.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Follows the app's activities: the top (last resumed) one and whether the app is in the
 * background.
 */
public class CustomActivityManager {

    private static CustomActivityManager instance;

    private Application application;
    private Activity topActivity;
    /**
     * Activities started and not yet stopped; zero means the app is in the background.
     */
    private int startedCount = 0;
    private boolean fromInApp = false;

    private final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Read before the increment. Example: A starts (0 gives false, count 1); A opens B,
            // and B starts before A stops (1 gives true, count 2); after Home both stop (0); on
            // return A starts again with 0, so false.
            fromInApp = startedCount > 0;
            startedCount++;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Set on resume and not cleared on pause, so it stays the last resumed activity until
            // that one is destroyed.
            topActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Stops of activities started before the callbacks were registered would otherwise
            // take the count below zero.
            if (startedCount > 0) {
                startedCount--;
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Cleared only when the destroyed activity is still the top one; destroying another
            // activity leaves it unchanged.
            if (topActivity == activity) {
                topActivity = null;
            }
        }
    };

    public static CustomActivityManager getInstance() {
        if (instance == null) {
            instance = new CustomActivityManager();
        }
        return instance;
    }

    public static void destroy() {
        if (instance != null && instance.application != null) {
            instance.application.unregisterActivityLifecycleCallbacks(instance.callbacks);
        }
        instance = null;
    }

    public void setApplication(Application app) {
        // The same application again is ignored so the callbacks are not registered twice; null
        // keeps the current one.
        if (app == null || app == application) {
            return;
        }
        // The old application is unregistered first so its events no longer change the state; the
        // count and top activity carry over as they are.
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(callbacks);
        }
        application = app;
        application.registerActivityLifecycleCallbacks(callbacks);
    }

    public Context getApplicationContext() {
        // Null until setApplication has been called.
        return application;
    }

    public Activity getTopActivity() {
        return topActivity;
    }

    public boolean isAppBackground() {
        return startedCount == 0;
    }

    /**
     * True when this resume follows another activity of the app, not a return from the background.
     */
    public boolean resumeFromInAppActivity(Activity activity) {
        // Returns the flag from the most recent onActivityStarted, whichever activity that was.
        return fromInApp;
    }

    /**
     * True when the activity is the package's launcher activity.
     */
    public boolean isMainActivity(Activity activity) {
        if (activity == null) {
            return false;
        }
        // getLaunchIntentForPackage returns null when the package has no launcher activity; that
        // case gives false.
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (launch == null || launch.getComponent() == null) {
            return false;
        }
        // Compares the exact runtime class name, so a subclass of the launcher activity does not
        // match.
        return activity.getClass().getName().equals(launch.getComponent().getClassName());
    }
}
