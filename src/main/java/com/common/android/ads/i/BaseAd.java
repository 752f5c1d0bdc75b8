package com.common.android.ads.i;

import android.os.Handler;

import com.common.android.ads.h.AdsListener;

/**
 * Base for full-screen style ads; subclasses report readiness via isReady before show.
 */
public abstract class BaseAd {
    protected AdsListener adsListener;
    protected String adName;

    protected Handler handler = null;
    /** An ad of this kind is on screen (interstitials: set by their shown/closed callbacks). */
    protected boolean showed = false;
    /** A rewarded ad is on screen. */
    protected boolean showing = false;
    /**
     * Global flag shared by every BaseAd subclass.
     */
    public static boolean debug = false;

    protected BaseAd() {

    }


    public String getAdName() {
        return adName;
    }

    public abstract void load();

    public abstract void show();

    public abstract void hide();

    public abstract void destroy();

    public abstract boolean isReady();

    public void setAdsListener(AdsListener listener) {
        adsListener = listener;
    }

    public void onWindowVisibilityChanged(boolean visible) {

    }



}
