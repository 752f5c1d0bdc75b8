package com.common.android.iap;

/**
 * Told the result of the billing setup.
 */
public interface OnIabSetupFinishedListener {

    /**
     * IabHelper calls this on the main thread, after startSetup has returned.
     */
    void onIabSetupFinished(IabResult result);
}
