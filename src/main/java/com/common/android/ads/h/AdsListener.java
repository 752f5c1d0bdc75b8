package com.common.android.ads.h;

import com.common.android.ads.AdError;
import com.common.android.ads.AdType;

/**
 * Every event carries the AdType it concerns.
 */
public interface AdsListener {

    void onAdsClicked(AdType adType);

    void onAdsCollapsed(AdType adType);

    void onAdsExpanded(AdType adType);

    void onAdsLoaded(AdType adType);

    void onAdsFailed(AdType adType, AdError error);
}
