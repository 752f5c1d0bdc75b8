/*
 * Starts the SDK and acts as the host app's screen. onCreate initializes the SDK with this
 * activity, the application and platform value 1. It then registers itself as the listener of both
 * the interstitial and the rewarded manager, and calls preProcess last. Each ad event arrives at
 * one of the callbacks below and is printed with an "[example]" prefix. The two show methods only
 * return each manager's isReady() result.
 */
package com.common.android.example;

import android.app.Activity;
import android.os.Bundle;

import com.common.android.ads.AdError;
import com.common.android.ads.AdType;
import com.common.android.ads.h.RewardedListener;
import com.common.android.ads.platform.multiple.InterstitialManager;
import com.common.android.ads.platform.multiple.MultipleRewardedAds;
import com.common.android.utils.MkSDK;

/**
 * The example host app's screen: starts the SDK, listens to its ads and shows them.
 */
public class ExampleActivity extends Activity implements RewardedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init must come first, because the getInstance() calls below, including
        // MkSDK.getInstance(), expect a started SDK.
        MkSDK.init(new MkSDK.Builder(this).setApplication(getApplication()).appPlatform(1));
        InterstitialManager.getInstance().setAdsListener(this);
        MultipleRewardedAds.getInstance().setAdsListener(this);
        // Called after both listeners are set, so any ad event raised while it runs already
        // reaches this activity.
        MkSDK.getInstance().preProcess(this);
    }

    /**
     * Returns the interstitial manager's readiness; the test prints it.
     */
    public boolean showInterstitial() {
        return InterstitialManager.getInstance().isReady();
    }

    public boolean showRewarded() {
        return MultipleRewardedAds.getInstance().isReady();
    }

    /**
     * Static and package-visible so that ExampleApp can print through the same prefix.
     */
    static void print(String what) {
        System.out.println("[example] " + what);
    }

    @Override
    public void onAdsLoaded(AdType adType) {
        print(adType + " loaded");
    }

    @Override
    public void onAdsExpanded(AdType adType) {
        print(adType + " shown");
    }

    @Override
    public void onAdsCollapsed(AdType adType) {
        print(adType + " closed");
    }

    @Override
    public void onAdsClicked(AdType adType) {
        print(adType + " clicked");
    }

    @Override
    public void onAdsFailed(AdType adType, AdError error) {
        print(adType + " failed: " + error);
    }

    @Override
    public void onRewarded(String rewardType, int amount, boolean isAllViewed) {
        // For onRewarded("coins", 10, true) this prints "[example] rewarded 10 coins, watched
        // through"; with false the suffix is left off.
        print("rewarded " + amount + " " + rewardType + (isAllViewed ? ", watched through" : ""));
    }
}
