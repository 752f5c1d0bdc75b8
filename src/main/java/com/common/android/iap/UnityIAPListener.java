/*
 * Callbacks through which the IAP code tells Unity about purchases, restores and queries; single
 * results carry one sku, queries carry lists of skus.
 */
package com.common.android.iap;

import java.util.List;

/**
 * IAP events delivered to Unity.
 */
public interface UnityIAPListener {

    void OnNoRestore(String sku);

    void OnPurchaseBegin();

    void OnPurchaseEnd();

    void OnPurchaseFailed(String sku, int responseIndex);

    void OnPurchaseSuccess(String sku);

    void OnQuerySuccess(List<String> skus);

    void OnRestoreFailed(String sku);

    void OnRestoreQuerrySuccess(List<String> skus);

    void OnRestoreSuccess(String sku);
}
