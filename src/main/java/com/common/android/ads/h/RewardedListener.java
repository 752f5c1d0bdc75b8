/*
 * Adds a reward callback, with type, amount and full-view flag, to the ad events.
 */
package com.common.android.ads.h;

public interface RewardedListener extends AdsListener {
    void onRewarded(String rewardType,int amount,boolean isAllViewed);
}
