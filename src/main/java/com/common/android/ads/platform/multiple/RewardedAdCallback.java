package com.common.android.ads.platform.multiple;

/**
 * What a SingleRewardedAd reports to MultipleRewardedAds; ints are the ad's type.
 */
public interface RewardedAdCallback {

    /**
     * Callbacks with an int carry the ad's type. onAdStarted and onAdStopped carry none.
     */
    void onAdDismissed(int position);

    void onAdShowing(int position);

    void onReloadRequest(int type, String message);

    void onAdLoadedRetry(int position);

    void onAdLoaded(int position);

    void onAdStarted();

    void onAdStopped();

    void onAdFinished(int position);
}
