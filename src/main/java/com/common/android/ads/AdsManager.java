/*
 * Coordinates the ad managers as a singleton keyed by an int bit mask. setup stores the mask and
 * registers a relay that forwards each activity lifecycle event of the application to
 * MultipleRectManager. preloadAll calls each selected manager and ORs the mask into preloaded,
 * which destroy later reads to pick the managers to tear down. startQueueTimer keeps at most one
 * repeating timer per type; each tick hops to the UI thread before calling load().
 * isAdsInterrupted, checked by AdInstance before each request, reports the app's background state.
 */
package com.common.android.ads;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.common.android.ads.i.BaseAd;
import com.common.android.ads.tools.TLog;
import com.common.android.analyticscenter.listener.UnityMessageListener;
import com.common.android.analyticscenter.utils.BaseApplication;
import com.common.android.ads.platform.multiple.HouseInterstitialManager;
import com.common.android.ads.platform.multiple.InterstitialManager;
import com.common.android.ads.platform.multiple.MultipleRectManager;
import com.common.android.ads.platform.multiple.MultipleRewardedAds;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MkSDK;
import com.google.android.gms.ads.MobileAds;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Sets up the ad kinds of the mask (2 rect, 4 interstitial, 8 house interstitial, 16 rewarded),
 * preloads them, reloads the interstitial queues and tears them down.
 */
public class AdsManager {
    private static final String TAG = "AdsManager";
    /** How often a queue timer asks its ads to load again. */
    private static final int QUEUE_INTERVAL_MS = 30 * 1000;
    private static AdsManager instance;

    private int adTypes = 0;
    /**
     * Accumulates every mask ever preloaded; destroy tears down only these bits, not the current
     * adTypes.
     */
    private int preloaded = 0;
    private RemoteAdsConfig remoteConfig;
    private UnityMessageListener unityMsgListener;
    private final Map<Integer, Timer> queueTimers = new HashMap<Integer, Timer>();
    private Application application;
    private Application.ActivityLifecycleCallbacks rectRelay;

    public static AdsManager getInstance() {
        if (instance == null) {
            synchronized (AdsManager.class) {
                if (instance == null) {
                    instance = new AdsManager();
                }
            }
        }
        return instance;
    }

    public RemoteAdsConfig getRemoteConfig() {
        return remoteConfig;
    }

    public void setRemoteConfig(RemoteAdsConfig config) {
        remoteConfig = config;
    }

    public void setUnityMsgLister(UnityMessageListener listener) {
        unityMsgListener = listener;
    }

    /**
     * Keeps the mask and registers, once, the relay of activity events to the rects.
     */
    public void setup(int adTypes, boolean debug) {
        // A later call replaces the mask but never registers a second relay, because rectRelay
        // stays set.
        this.adTypes = adTypes;
        BaseAd.debug = debug;
        // When the application is not known yet, no relay is registered; a later setup call, made
        // once it is known, registers it then.
        if (rectRelay == null && MkSDK.getInstance().getApplication() != null) {
            application = MkSDK.getInstance().getApplication();
            rectRelay = new RectRelay();
            application.registerActivityLifecycleCallbacks(rectRelay);
        }
    }

    public void initMediationAdsSDKs() {
        // Uses the application context, not an activity.
        MobileAds.initialize(CustomActivityManager.getInstance().getApplicationContext());
    }

    /**
     * Starts loading every kind of the mask; the managers name their preloading method hide().
     */
    public void preloadAll() {
        // Each kind is tested by its own bit. For example, adTypes 20 (4 | 16) calls hide() on the
        // interstitial and rewarded managers only.
        if ((adTypes & 2) != 0) {
            MultipleRectManager.getInstance().hide();
        }
        if ((adTypes & 4) != 0) {
            InterstitialManager.getInstance().hide();
        }
        if ((adTypes & 8) != 0) {
            HouseInterstitialManager.getInstance().hide();
        }
        if ((adTypes & 16) != 0) {
            MultipleRewardedAds.getInstance().hide();
        }
        // An OR rather than an assignment, so masks add up across calls: 20 followed by 2 leaves
        // preloaded at 22.
        preloaded |= adTypes;
    }

    /**
     * One repeating timer per type (4 interstitial, 8 house interstitial) that asks its ads to
     * load again; each requests only when not loaded or expired.
     */
    public synchronized void startQueueTimer(final int type) {
        // A second call for the same type is ignored; the int is boxed to an Integer key for the
        // map.
        if (queueTimers.containsKey(type)) {
            return;
        }
        // java.util.Timer runs its tasks on its own background thread, which is why each tick is
        // posted to the UI thread.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                BaseApplication.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Types other than 4 and 8 still get a timer, but its ticks do nothing.
                        if (type == 4) {
                            InterstitialManager.getInstance().load();
                        } else if (type == 8) {
                            HouseInterstitialManager.getInstance().load();
                        }
                    }
                });
            }
        }, QUEUE_INTERVAL_MS, QUEUE_INTERVAL_MS);
        queueTimers.put(type, timer);
    }

    /**
     * True while the app is in the background.
     */
    public boolean isAdsInterrupted() {
        return CustomActivityManager.getInstance().isAppBackground();
    }

    /**
     * Stops the timers and the relay, tears down the managers it preloaded (their teardown
     * methods are show(), and load() for the rects) and drops the singleton.
     */
    public static void destroy() {
        // Does nothing if the manager was never created or was already destroyed.
        if (instance == null) {
            return;
        }
        AdsManager m = instance;
        // Locks the same monitor as the synchronized startQueueTimer, so no timer can be added
        // while the map is being cancelled and cleared.
        synchronized (m) {
            for (Timer timer : m.queueTimers.values()) {
                timer.cancel();
            }
            m.queueTimers.clear();
        }
        if (m.rectRelay != null) {
            // application is always set when rectRelay is, since setup assigns both together.
            m.application.unregisterActivityLifecycleCallbacks(m.rectRelay);
        }
        if ((m.preloaded & 2) != 0) {
            MultipleRectManager.getInstance().load();
        }
        if ((m.preloaded & 4) != 0) {
            InterstitialManager.getInstance().show();
        }
        if ((m.preloaded & 8) != 0) {
            HouseInterstitialManager.getInstance().show();
        }
        if ((m.preloaded & 16) != 0) {
            MultipleRewardedAds.getInstance().show();
        }
        TLog.d(TAG, "ads released");
        // After this, getInstance builds a fresh manager with an empty mask, no timers and no
        // relay.
        instance = null;
    }

    /**
     * Static and stateless: each callback looks up the MultipleRectManager singleton at the moment
     * of the event and passes its arguments through unchanged.
     */
    private static class RectRelay implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            MultipleRectManager.getInstance().onActivityCreated(activity, savedInstanceState);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            MultipleRectManager.getInstance().onActivityStarted(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            MultipleRectManager.getInstance().onActivityResumed(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            MultipleRectManager.getInstance().onActivityPaused(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            MultipleRectManager.getInstance().onActivityStopped(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            MultipleRectManager.getInstance().onActivitySaveInstanceState(activity, outState);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            MultipleRectManager.getInstance().onActivityDestroyed(activity);
        }
    }
}
