/*
 * A single interstitial slot, created by AdInstanceBuilder and driven by its manager. requestAd
 * filters on state and on AdsManager's background check. sendRequest then creates the
 * PublisherInterstitialAd on first use, marks the slot loading and starts a load. Failed loads
 * retry after one second until loadCount attempts are spent. The inner listener moves the state
 * through loading, loaded (timestamped for the one-hour expiry), showing and closed, and passes
 * each event to the AdsListener and the owning AdPlatform.
 */
package com.common.android.ads.platform.multiple;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.common.android.ads.AdError;
import com.common.android.ads.AdType;
import com.common.android.ads.AdsManager;
import com.common.android.ads.h.AdsListener;
import com.common.android.ads.tools.TLog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

import java.util.List;

/**
 * One interstitial of a manager: loads, shows and reports to its AdsListener and AdPlatform.
 * Only vendor 1 (the Google network) has an ad to load.
 */
public class AdInstance {
    private static final String TAG = "AdInstance";
    /** A loaded ad older than this is expired. */
    private static final long EXPIRY_MS = 60 * 60 * 1000;
    /**
     * The wait before a failed load is retried, posted on this instance's own main-thread handler.
     */
    private static final int RETRY_DELAY_MS = 1000;

    private Context context;
    private AdsListener adsListener;
    private AdPlatform platform;
    private int adVendor = 1;
    private String adUnitId;
    private int index;
    /**
     * The default of 1 means one attempt per request and no retries.
     */
    private int loadCount = 1;
    /**
     * Reset to loadCount by each requestAd and decremented by each sendRequest.
     */
    private int attemptsLeft;

    private PublisherInterstitialAd interstitial;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean loading = false;
    private boolean loaded = false;
    private long loadedAt;
    private boolean showing = false;
    private boolean paused = false;

    private AdInstance(Context context) {
        this.context = context;
    }

    public int getIndex() {
        return index;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isExpired() {
        // elapsedRealtime keeps counting through deep sleep. For example, an ad loaded at 1 000 ms
        // is expired at 3 601 001 ms, since the difference of 3 600 001 exceeds 3 600 000. An ad
        // that is not loaded is never expired.
        return loaded && SystemClock.elapsedRealtime() - loadedAt > EXPIRY_MS;
    }

    public boolean isShowing() {
        return showing;
    }

    public void setAdsListener(AdsListener listener) {
        adsListener = listener;
    }

    /**
     * Loads unless loading, paused, interrupted, or loaded and fresh.
     */
    public void requestAd(String reason) {
        // A loaded but expired ad passes this check and is loaded again. A paused instance stays
        // blocked until resume, which requests on its own.
        if (loading || paused || AdsManager.getInstance().isAdsInterrupted() || (loaded && !isExpired())) {
            TLog.d(TAG, "Ad_" + (index + 1) + " request (" + reason + ") skipped");
            return;
        }
        TLog.d(TAG, "Ad_" + (index + 1) + " request (" + reason + "),ad id = " + adUnitId);
        attemptsLeft = loadCount;
        sendRequest();
    }

    public void load() {
        requestAd("load");
    }

    private void sendRequest() {
        // An ad of another vendor, or one already destroyed (context null), returns here without
        // setting loading, so each later requestAd gets this far again.
        if (adVendor != 1 || context == null) {
            return;
        }
        // The ad object and its listener are made once and reused for every later load.
        if (interstitial == null) {
            interstitial = new PublisherInterstitialAd(context);
            interstitial.setAdUnitId(adUnitId);
            interstitial.setAdListener(new InterstitialListener());
        }
        loading = true;
        loaded = false;
        // With loadCount 3, attemptsLeft reads 2, then 1, then 0 after the three sends; only a
        // failure at 0 is reported.
        attemptsLeft--;
        interstitial.loadAd(new PublisherAdRequest.Builder().build());
    }

    /**
     * True when the ad showed; an ad the network no longer holds is reported as failed.
     */
    public boolean show() {
        // Checks the network object's own isLoaded rather than the loaded flag, which can still be
        // true for an ad the network no longer holds.
        if (interstitial != null && interstitial.isLoaded()) {
            showing = true;
            interstitial.show();
            return true;
        }
        // Clearing loaded lets the next requestAd load again instead of being skipped as fresh.
        loaded = false;
        if (platform != null) {
            platform.onAdFailed(this);
        }
        return false;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        requestAd("resume");
    }

    /**
     * Stops pending work (a retry waiting to be sent).
     */
    public void hide() {
        // Clears every runnable on this instance's handler, which only ever holds retries; other
        // instances have their own handlers.
        handler.removeCallbacksAndMessages(null);
    }

    public void destroy() {
        hide();
        if (interstitial != null) {
            // Detaching the listener keeps callbacks that arrive late from reaching this instance
            // after it is torn down.
            interstitial.setAdListener(null);
            interstitial = null;
        }
        adsListener = null;
        platform = null;
        context = null;
        loading = false;
        loaded = false;
    }

    private class InterstitialListener extends AdListener {
        @Override
        public void onAdLoaded() {
            loading = false;
            loaded = true;
            loadedAt = SystemClock.elapsedRealtime();
            TLog.i(TAG, "Ad_" + (index + 1) + " loaded,ad id = " + adUnitId);
            if (adsListener != null) {
                adsListener.onAdsLoaded(AdType.AdTypeInterstitialAds);
            }
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            TLog.i(TAG, "Ad_" + (index + 1) + " failed to load,error = " + errorCode + ",ad id = " + adUnitId);
            // loading stays true while a retry waits, so requestAd skips any new request
            // meanwhile.
            if (attemptsLeft > 0) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendRequest();
                    }
                }, RETRY_DELAY_MS);
                return;
            }
            loading = false;
            if (adsListener != null) {
                // Error code 3 is reported as NETWORK_NO_FILL and every other code as UNSPECIFIED.
                adsListener.onAdsFailed(AdType.AdTypeInterstitialAds, errorCode == 3 ? AdError.NETWORK_NO_FILL : AdError.UNSPECIFIED);
            }
            if (platform != null) {
                platform.onAdLoadFailed(AdInstance.this, "" + errorCode);
            }
        }

        @Override
        public void onAdOpened() {
            // An opened ad is used up, so a later requestAd loads a new one; showing was already
            // set by show().
            loaded = false;
            if (adsListener != null) {
                adsListener.onAdsExpanded(AdType.AdTypeInterstitialAds);
            }
            if (platform != null) {
                platform.onAdShown(AdInstance.this);
            }
        }

        @Override
        public void onAdLeftApplication() {
            if (adsListener != null) {
                adsListener.onAdsClicked(AdType.AdTypeInterstitialAds);
            }
        }

        @Override
        public void onAdClosed() {
            // Clears the flag that show() set.
            showing = false;
            if (adsListener != null) {
                adsListener.onAdsCollapsed(AdType.AdTypeInterstitialAds);
            }
            if (platform != null) {
                platform.onAdClosed(AdInstance.this);
            }
        }
    }

    /**
     * The ad is built in the constructor and each with-method writes its fields directly. Calling
     * build twice returns the same instance.
     */
    public static class AdInstanceBuilder {
        private AdInstance ad;

        public AdInstanceBuilder(Context context) {
            ad = new AdInstance(context);
        }

        public AdInstanceBuilder withAdsListener(AdsListener listener) {
            ad.adsListener = listener;
            return this;
        }

        public AdInstanceBuilder withAdPlatform(AdPlatform platform) {
            ad.platform = platform;
            return this;
        }

        public AdInstanceBuilder withAdVendor(int adVendor) {
            ad.adVendor = adVendor;
            return this;
        }

        public AdInstanceBuilder withAdUnitId(String adUnitId) {
            ad.adUnitId = adUnitId;
            return this;
        }

        public AdInstanceBuilder withIndex(int index) {
            ad.index = index;
            return this;
        }

        /** The priority is not used by the ad itself. */
        public AdInstanceBuilder withPriority(int priority) {
            return this;
        }

        /** The manager keeps the list; the ad does not need it. */
        public AdInstanceBuilder withAdList(List<AdInstance> ads) {
            return this;
        }

        /** Load attempts per request. */
        public AdInstanceBuilder withLoadCount(int loadCount) {
            ad.loadCount = loadCount;
            return this;
        }

        public AdInstance build() {
            return ad;
        }
    }
}
