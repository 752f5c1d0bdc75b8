/*
 * Lazily created singleton that registers itself as the banner listener and forwards each banner
 * event to native code, dropping the ad type. Failures reach native code as the error's string
 * form.
 */
package com.common.android.ads.jni;

import com.common.android.ads.AdError;
import com.common.android.ads.AdType;
import com.common.android.ads.BannerAds;
import com.common.android.ads.h.AdsListener;

public class BannerAdsJni extends BannerAds implements AdsListener {

    protected BannerAdsJni() {

        // An UnsatisfiedLinkError from native setup is swallowed, so the instance is still built
        // and still becomes its own listener.
        try {
            nativeInit();
        } catch(UnsatisfiedLinkError e) {

        }

        // Registering through super bypasses the deprecated override.
        super.setAdsListener(this);
    }

    public static BannerAds getInstance() {
        // The static instance is checked again under the class lock so two threads racing here
        // build only one object.
        if(instance == null) {
            synchronized (BannerAdsJni.class) {
                if (instance == null) {
                    instance = new BannerAdsJni();
                }
            }

        }
        return instance;
    }

    @Override
    @Deprecated
    public void setAdsListener(AdsListener listener) {
        super.setAdsListener(listener);
    }

    @Override
    public void onAdsClicked(AdType adType) {
        nativeOnBannerClicked();
    }

    @Override
    public void onAdsCollapsed(AdType adType) {
        nativeOnBannerCollapsed();
    }

    @Override
    public void onAdsExpanded(AdType adType) {
        nativeOnBannerExpanded();
    }

    @Override
    public void onAdsFailed(AdType adType, AdError error) {
        nativeOnBannerFailed(error.toString());
    }

    @Override
    public void onAdsLoaded(AdType adType) {
        nativeOnBannerLoaded();
    }



    public native void nativeInit();

    public native void nativeOnBannerClicked();

    public native void nativeOnBannerLoaded();

    public native void nativeOnBannerExpanded();

    public native void nativeOnBannerCollapsed();

    public native void nativeOnBannerFailed(String errorCode);
}
