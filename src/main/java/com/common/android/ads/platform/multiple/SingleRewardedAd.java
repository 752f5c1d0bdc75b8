/*
 * Wraps one platform rewarded video instance for a group of ad units sharing one type, rotating
 * through those units on each load. Loads, shows and overlay changes are posted to the UI thread,
 * and results go to the app's AdsListener and to a RewardedAdCallback owner. A failed load arms a
 * Timer that, after retryDelay, posts a message to a main-looper Handler, which reloads at once or
 * waits for resume. After a close, a 300 ms delay passes before the finish callback and a reload,
 * and a show that never opens is ended by a six-second timeout.
 */
package com.common.android.ads.platform.multiple;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.common.android.ads.AdError;
import com.common.android.ads.AdType;
import com.common.android.ads.AdsManager;
import com.common.android.ads.i.AdsEventController;
import com.common.android.ads.h.AdsListener;
import com.common.android.ads.h.RewardedListener;
import com.common.android.ads.tools.AdsTools;
import com.common.android.ads.tools.TLog;
import com.common.android.analyticscenter.utils.BaseApplication;
import com.common.android.utils.CustomActivityManager;
import com.common.android.view.LoadingView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SingleRewardedAd {
    /**
     * Assigned by the owner; log lines print it as id + 1.
     */
    private int id = -1;
    private String adUnitId;
    private Context context;
    private RewardedVideoAd rewardedVideoAd;
    /**
     * adLoaded mirrors whether the SDK holds a ready ad, and loading blocks a second request while
     * one is in flight. Failure, opening and the show timeout clear both.
     */
    private boolean adLoaded = false;
    private boolean loading = false;
    private AdsListener adsListener;
    private RewardedAdCallback callback;
    private boolean rewarded = false;
    protected Handler handler = null;
    /**
     * Milliseconds before a failed load is retried or a paused ad checks again: 10 * 1000 gives 10
     * s.
     */
    protected int retryDelay = 10 * 1000;
    protected Timer retryTimer = null;
    /**
     * Raised for each request sent; lowered on load success and before each retry-driven request.
     */
    protected int retryCount = 0;
    /**
     * Grows without bound; nextAdUnitId takes it modulo the unit count, so the units are used in
     * turn.
     */
    private int unitIndex = 0;
    /**
     * Makes sure the SDK instance is fetched and given its listener only once.
     */
    private boolean listenerSet = false;
    /**
     * Cleared by pause() and set by resume(); while false, requestAd does nothing and failed loads
     * keep waiting.
     */
    private boolean active = true;
    private RewardedVideoAdListener rewardedVideoAdListener;

    private RewardedAdGroup group;
    private List<SingleRewardedAd> allRewards = new ArrayList<>();

    /**
     * Non-null only from a show until it opens, is dismissed or times out.
     */
    private Timer timeoutTimer;

    public SingleRewardedAd(Context context) {
        this.context = context;
        group = new RewardedAdGroup();
        initHandler();
    }

    private void initRewardedVideoAd() {
        if (!listenerSet) {
            rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
            rewardedVideoAd.setRewardedVideoAdListener(getRewardListener());
            listenerSet = true;
        }
    }

    /**
     * Runs on the main looper, so retries fired from Timer threads call requestAd on the main
     * thread. Message 60300 reloads straight away; 70001 reloads only when active and otherwise
     * rearms itself for another retryDelay, polling until resume.
     */
    private void initHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case 60300:
                            // requestAd still refuses while paused, so a 60300 retry that arrives
                            // after pause ends without loading.
                            retryCount--;
                            requestAd();
                            break;
                        case 70001:
                            if (isActive()) {
                                retryCount--;
                                requestAd();
                            } else {
                                scheduleRetry(retryDelay, 70001);
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
        }
    }

    public RewardedVideoAdListener getRewardListener() {
        if (rewardedVideoAdListener == null) {
            rewardedVideoAdListener = new RewardedVideoAdListener() {
                @Override
                public void onRewardedVideoAdLoaded() {
                    onAdLoaded();
                    loading = false;
                    adLoaded = true;
                }

                @Override
                public void onRewardedVideoAdOpened() {
                    TLog.i("SingleReward", AdUnit.typeLabel(getType()) + " onRewardedVideoExpanded,adid = " + adUnitId);
                    if (adsListener != null) {
                        adsListener.onAdsExpanded(AdType.AdTypeRewardedAds);
                    }
                    if (callback != null) {
                        // tryShow already reported showing when show() was called; opening reports
                        // it a second time.
                        callback.onAdShowing(getType());
                    }
                    Bundle params = new Bundle();
                    params.putString("is_new_creative", "1");
                    AdsEventController.logEvent("ads_showed", adUnitId, params);

                    // Opening cancels the show timeout and removes the overlay; adLoaded is
                    // cleared because the ad being shown can't be shown again.
                    dismissLoading();
                    resetLoadingState();
                }

                @Override
                public void onRewardedVideoStarted() {

                }

                @Override
                public void onRewardedVideoAdClosed() {
                    // The close work runs 300 ms later on the main looper: it reports collapse and
                    // finish, then loads the next ad.
                    scheduleCloseCallback();
                }

                // The network rewards only an ad watched through, so the reward is passed on as
                // fully viewed.
                @Override
                public void onRewarded(final RewardItem item) {
                    String name = item.getType();
                    int amount = item.getAmount();
                    TLog.i("SingleReward", AdUnit.typeLabel(getType()) + " onRewarded,adid = " + adUnitId + ",Reward name : " + name + ";Reward amount :" + amount);
                    rewarded = true;
                    if (adsListener != null) {
                        // Only a listener that implements RewardedListener receives the reward; a
                        // plain AdsListener gets nothing for this event.
                        if (adsListener instanceof RewardedListener) {
                            RewardedListener rewardedListener = (RewardedListener) adsListener;
                            rewardedListener.onRewarded(name, amount, rewarded);
                        }
                    }
                }

                @Override
                public void onRewardedVideoAdLeftApplication() {
                    // Leaving the app goes to the owner as onAdLoadedRetry, which
                    // MultipleRewardedAds leaves empty.
                    if (callback != null) {
                        callback.onAdLoadedRetry(getType());
                    }
                    AdsEventController.logEvent("ads_clicked", adUnitId);
                }

                @Override
                public void onRewardedVideoCompleted() {

                }

                @Override
                public void onRewardedVideoAdFailedToLoad(int errorCode) {
                    // The flags are cleared first so the next loadAd is not blocked. The retry
                    // picks 60300 when active, reloading after the delay, or 70001 when paused,
                    // waiting for resume.
                    resetLoadingState();
                    TLog.i("SingleReward", AdUnit.typeLabel(getType()) + " rewarded video is not available with an error = " + errorCode + ",adid = " + adUnitId + "，will try to reload after " + retryDelay + "ms");
                    if (adsListener != null) {
                        adsListener.onAdsFailed(AdType.AdTypeRewardedAds, AdError.UNSPECIFIED);
                    }
                    if (callback != null) {
                        callback.onReloadRequest(getType(), "" + errorCode);
                    }
                    if (isActive()) {
                        scheduleRetry(retryDelay, 60300);
                    } else {
                        scheduleRetry(retryDelay, 70001);
                    }
                }
            };
        }
        return rewardedVideoAdListener;
    }

    /**
     * Cancelling the retry timer keeps a pending retry from firing once an ad has loaded.
     */
    private void onAdLoaded() {
        TLog.i("SingleReward", AdUnit.typeLabel(getType()) + " onRewardedVideoLoadSuccess,adid = " + adUnitId);
        if (adsListener != null) {
            adsListener.onAdsLoaded(AdType.AdTypeRewardedAds);
        }
        if (callback != null) {
            callback.onAdLoaded(getType());
        }
        adLoaded = true;
        loading = false;
        cancelRetryTimer();
        retryCount--;
    }

    private void scheduleCloseCallback() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                TLog.i("SingleReward", AdUnit.typeLabel(getType()) + "  rewarded video collposed,adid = " + adUnitId);
                if (adsListener != null) {
                    adsListener.onAdsCollapsed(AdType.AdTypeRewardedAds);
                }
                if (callback != null) {
                    callback.onAdFinished(getType());
                }
                requestAd();
            }
        }, 300);
    }

    private void resetLoadingState() {
        adLoaded = false;
        loading = false;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Only a group of type 1 can be ready; any other type, including the unset -1, never reports
     * ready even when the SDK holds an ad.
     */
    public boolean isAdReady() {
        if (getType() != 1) {
            return false;
        }

        return adLoaded;
    }

    public void pause() {
        active = false;
    }

    /**
     * Adds a log line, then behaves exactly like requestAd.
     */
    public synchronized boolean requestFromQueue() {
        TLog.d("SingleReward", "Ad_" + (getId() + 1) + " is picked from request queue,will try to send new request.Ad Unit id =" + adUnitId);
        return requestAd();
    }

    /**
     * Returns false only while paused. When active it returns true even if the type is not 1 and
     * nothing is loaded.
     */
    public synchronized boolean requestAd() {
        if (!isActive()) {
            TLog.d("SingleReward", "Ad_" + (getId() + 1) + " paused,request will be canceled.(id = " + adUnitId + ")");
            return false;
        }
        if (getType() == 1) {
            loadAd();
        }
        return true;
    }

    public void resume() {
        active = true;
    }

    /**
     * Types other than 1 are never shown and return false.
     */
    public synchronized boolean showAd() {
        if (getType() == 1) {
            return tryShow();
        }
        return false;
    }

    /**
     * Arms the timer only if none is running, so repeated shows share the first deadline. If the
     * video has not opened after six seconds, the task drops the overlay, reports a playback error
     * and a dismissal, clears the flags and reloads. That task runs on the Timer's own thread, not
     * the main thread.
     */
    private void startShowTimeout() {
        if (timeoutTimer == null) {
            timeoutTimer = new Timer();
            timeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    dismissLoading();
                    if (adsListener != null) {
                        adsListener.onAdsFailed(AdType.AdTypeRewardedAds, AdError.VIDEO_PLAYBACK_ERROR);
                    }
                    if (callback != null) {
                        callback.onAdDismissed(getType());
                    }
                    resetLoadingState();
                    requestAd();
                }
            }, 6 * 1000);
        }
        // The loading overlay is shown over the top activity while the video is starting;
        // dismissLoading removes it.
        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoadingView.getInstance().show(CustomActivityManager.getInstance().getTopActivity(), -1000, 0x99);
            }
        });
    }

    /**
     * Returns at once while a request is in flight. On the UI thread it creates the SDK instance
     * if needed, takes the next unit, and sends a request only when the SDK holds no loaded ad.
     */
    private void loadAd() {
        if (loading) {
            return;
        }
        if (context != null) {
            BaseApplication.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (rewardedVideoAd == null) {
                        initRewardedVideoAd();
                    }

                    // The unit advances on every attempt, even when the SDK already holds a loaded
                    // ad and no request is sent; that ad stays ready to show.
                    adUnitId = nextAdUnitId();
                    if (rewardedVideoAd != null && !rewardedVideoAd.isLoaded()) {
                        loading = true;
                        retryCount++;
                        TLog.i("SingleReward", AdUnit.typeLabel(getType()) + "  preload Rewarded ads,adid = " + adUnitId);
                        AdRequest adRequest = new AdRequest.Builder().build();
                        rewardedVideoAd.loadAd(adUnitId, adRequest);
                    }
                    // Syncs the flag to the SDK, so an ad that is already loaded makes isAdReady
                    // true without any callback.
                    adLoaded = rewardedVideoAd != null && rewardedVideoAd.isLoaded();
                }
            });
        }
    }

    /**
     * Needs a network, a ready type-1 ad and a context. Returns true once the show is posted;
     * whether the video opens is reported later through the callbacks or the timeout.
     */
    private boolean tryShow() {
        if (!AdsTools.isNetworkAvailable(context) || !isAdReady() || context == null) {
            return false;
        }

        if (context != null) {
            BaseApplication.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (rewardedVideoAd.isLoaded()) {
                        TLog.i("SingleReward", AdUnit.typeLabel(getType()) + "  Rewarded ads show,adid = " + adUnitId);
                        // The timeout is armed before show() so that a video that never opens
                        // still clears the overlay and triggers a reload.
                        startShowTimeout();
                        rewardedVideoAd.show();
                        if (callback != null) {
                            callback.onAdShowing(getType());
                        }
                    }
                }
            });
        }

        return true;
    }

    /**
     * Cancels both timers and removes pending handler messages. Setting the handler to null makes
     * a retry Timer that is already running drop its message. Clearing context stops later loads
     * and overlay dismissals from posting work to the UI thread.
     */
    public void destroy() {
        cancelRetryTimer();
        dismissLoading();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        if (rewardedVideoAd != null) {
            rewardedVideoAd.destroy(context);
            rewardedVideoAd = null;
        }
        adsListener = null;
        rewardedVideoAdListener = null;
        context = null;
        callback = null;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public int getId() {
        return id;
    }

    /**
     * The type comes from the group, so it stays -1 until a unit is accepted.
     */
    public int getType() {
        int actualType = -1;
        if (group != null) {
            actualType = group.getType();
        }
        return actualType;
    }

    public void removeAdUnit(String id) {
        if (group != null) {
            group.removeAdUnit(id);
        }
    }

    /**
     * Round robin: with units [a, b] and unitIndex 0, successive calls return a, b, a as the index
     * goes 0, 1, 2. An empty group returns null and leaves the index unchanged.
     */
    public String nextAdUnitId() {
        String id = null;
        if (group != null && !group.getAdUnits().isEmpty()) {
            int index = unitIndex % group.getAdUnits().size();
            AdUnit unit = group.getAdUnits().get(index);
            id = unit.getAdUnitId();
            unitIndex++;
        }
        return id;
    }

    public void setCallback(RewardedAdCallback callback) {
        this.callback = callback;
    }

    public void cancelRetryTimer() {
        if (retryTimer != null) {
            retryTimer.purge();
            retryTimer.cancel();
            retryTimer = null;
        }
    }

    /**
     * Cancels the show timeout first so it cannot fire after the overlay is gone. The overlay
     * removal is posted only while context is still set.
     */
    private void dismissLoading() {
        if (timeoutTimer != null) {
            timeoutTimer.purge();
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        if (context != null) {
            BaseApplication.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LoadingView.getInstance().dismiss();
                }
            });
        }
    }

    /**
     * Each setter applies to the ad immediately, and build returns that same object, so one
     * Builder yields one ad.
     */
    public static class Builder {
        private SingleRewardedAd singleAd;

        public Builder(Context context) {
            singleAd = new SingleRewardedAd(context);
        }

        public Builder setId(int id) {
            singleAd.setId(id);
            return this;
        }

        public Builder addAdUnit(String adUnitId) {
            singleAd.addAdUnit(adUnitId);
            return this;
        }

        public Builder removeAdUnit(String adUnitId) {
            singleAd.removeAdUnit(adUnitId);
            return this;
        }

        public Builder setListener(AdsListener listener) {
            singleAd.setAdsListener(listener);
            return this;
        }

        public Builder setCallback(RewardedAdCallback callback) {
            singleAd.setCallback(callback);
            return this;
        }

        public Builder setRewardAds(List<SingleRewardedAd> allReward) {
            singleAd.setRewardAds(allReward);
            return this;
        }

        public SingleRewardedAd build() {
            TLog.d("SingleReward", "this \uff1d " + singleAd);
            return singleAd;
        }
    }

    public void setAdsListener(AdsListener listener) {
        this.adsListener = listener;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void addAdUnit(String adUnitId) {
        if (group != null) {
            group.addAdUnit(adUnitId);
        }
    }


    public void setRewardAds(List<SingleRewardedAd> allRewards) {
    }


    /**
     * Replaces any pending retry. While AdsManager reports ads interrupted, no retry is scheduled
     * and the ad stays idle until another request arrives.
     */
    protected synchronized void scheduleRetry(int delay, final int what) {
        cancelRetryTimer();
        if (AdsManager.getInstance().isAdsInterrupted()) {
            TLog.d("SingleReward", "Ad_" + (getId() + 1) + " is interrupted,(id = " + adUnitId + ")");
            return;
        }
        if (what == 60300) {
            TLog.d("SingleReward", "Ad_" + (getId() + 1) + " will try to load after " + delay / 1000 + "s,(id = " + adUnitId + ")");
        } else {
            TLog.d("SingleReward", "Ad_" + (getId() + 1) + " is waitting for being resumed,check in" + (delay / 1000) + "s,(id = " + adUnitId + ")");
        }
        // The Timer thread only posts the message; the handler then runs the retry on the main
        // thread.
        retryTimer = new Timer();
        retryTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (handler != null) {
                    handler.sendEmptyMessage(what);
                }
            }
        }, delay);
    }
}
