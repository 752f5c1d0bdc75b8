package com.common.android.ads;

import com.common.android.ads.h.AdsListener;
import com.common.android.ads.platform.multiple.MultipleRewardedAds;

/**
 * Rewarded ads entry for the engines: events of the rewarded ads go to its listener.
 */
public class RewardedAds {
    protected static RewardedAds instance;

    /**
     * Hands the listener straight to MultipleRewardedAds. This class keeps no reference.
     */
    public void setAdsListener(AdsListener listener) {
        MultipleRewardedAds.getInstance().setAdsListener(listener);
    }
}
