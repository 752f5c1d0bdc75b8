package com.common.android.ads;

import com.common.android.ads.h.AdsListener;

/**
 * Banner ads entry for the engines; the project has no banner ad of its own, so it only keeps
 * the listener.
 */
public class BannerAds {
    protected static BannerAds instance;
    protected AdsListener adsListener;

    /**
     * Only stores the listener. Nothing in this class calls it.
     */
    public void setAdsListener(AdsListener listener) {
        adsListener = listener;
    }
}
