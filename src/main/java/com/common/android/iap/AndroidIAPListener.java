package com.common.android.iap;

/**
 * IAP events delivered to a native Android app.
 */
public interface AndroidIAPListener {

    void OnRestoreFailed(String msg);

    /**
     * Receives a SKU prefix, not a full SKU.
     */
    void onSubscriptionInvalid(String skuPrefix);
}
