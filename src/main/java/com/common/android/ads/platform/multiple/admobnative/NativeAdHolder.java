/*
 * Bundles an ad id, its AdInfo and a loaded UnifiedNativeAd into one holder, set only through the
 * three-argument constructor and read back through getters.
 */
package com.common.android.ads.platform.multiple.admobnative;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class NativeAdHolder {

    private String adId = null;
    private AdInfo info;
    private UnifiedNativeAd nativeAd;

    /**
     * Leaves adId, info and nativeAd all null, so callers of the getters must handle null.
     */
    public NativeAdHolder() {}

    public AdInfo getInfo() {
        return info;
    }

    public UnifiedNativeAd getNativeAd() {
        return nativeAd;
    }

    public String getAdId() {
        return adId;
    }

    public NativeAdHolder(String adId, AdInfo info, UnifiedNativeAd nativeAd) {
        this.adId = adId;
        this.info = info;
        this.nativeAd = nativeAd;
    }
}
