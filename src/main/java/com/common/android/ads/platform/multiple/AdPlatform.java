package com.common.android.ads.platform.multiple;

/**
 * What an AdInstance reports to the manager that owns it.
 */
public interface AdPlatform {

    /**
     * Called when show() finds nothing to show. Load failures arrive through onAdLoadFailed.
     */
    void onAdFailed(AdInstance adInst);

    void onAdShown(AdInstance adInst);

    void onAdClosed(AdInstance adInst);

    void onAdLoadFailed(AdInstance adInst, String errorCode);
}
