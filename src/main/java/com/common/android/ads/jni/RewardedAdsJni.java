/*
 * Lazily created singleton that listens to its own rewarded-ad events and passes each one to
 * native code. Failures go across as the error's string form, and rewards go across as type,
 * amount and full-view flag unchanged.
 */
package com.common.android.ads.jni;

import com.common.android.ads.AdError;
import com.common.android.ads.AdType;
import com.common.android.ads.RewardedAds;
import com.common.android.ads.h.RewardedListener;

public class RewardedAdsJni extends RewardedAds implements RewardedListener{

    protected RewardedAdsJni() {
        // Native setup may be missing; the UnsatisfiedLinkError is caught so construction and
        // self-registration still happen.
        try {
            nativeInit();
        } catch(UnsatisfiedLinkError e) {

        }

        super.setAdsListener(this);
    }

    public static RewardedAds getInstance() {

        // The null check repeats under the class lock so racing callers build a single instance.
        if(instance == null) {
            synchronized (RewardedAdsJni.class) {
                if (instance == null) {
                    instance = new RewardedAdsJni();
                }
            }

        }
        return instance;
    }

    /**
     * Each event callback drops the ad type and calls its matching native method.
     */
    @Override
    public void onAdsClicked(AdType adType) {
        nativeOnRewardedClicked();
    }

    @Override
    public void onAdsCollapsed(AdType adType) {
        nativeOnRewardedCollapsed();
    }

    @Override
    public void onAdsExpanded(AdType adType) {
        nativeOnRewardedExpanded();
    }

    @Override
    public void onAdsFailed(AdType adType, AdError error) {
        nativeOnRewardedFailed(error.toString());
    }

    @Override
    public void onAdsLoaded(AdType adType) {
        nativeOnRewardedLoaded();
    }

    @Override
    public void onRewarded(String rewardType,int amount,boolean isAllViewed) {
        nativeOnRewarded(rewardType,amount,isAllViewed);
    }

    public native void nativeInit();

    public native void nativeOnRewardedClicked();

    public native void nativeOnRewardedLoaded();

    public native void nativeOnRewardedExpanded();

    public native void nativeOnRewardedCollapsed();

    public native void nativeOnRewardedFailed(String errorCode);

    public native void nativeOnRewarded(String rewardType,int amount,boolean isAllViewed);

}
