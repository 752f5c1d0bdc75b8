/*
 * The kind of ad named in each AdsListener callback.
 */
package com.common.android.ads;

public enum AdType {
    AdTypeRectAds,
    AdTypeInterstitialAds,
    AdTypeRewardedAds
}
