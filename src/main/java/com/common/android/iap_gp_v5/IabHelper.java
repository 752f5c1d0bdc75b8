/*
 * Checks whether Google Play's billing service can be bound and reports the outcome as an
 * IabResult through the setup listener. startSetup asks the package manager for services answering
 * the billing bind intent within the Play Store package, maps found or none to code 0 or 3, logs
 * the result and posts the callback to the main looper.
 */
package com.common.android.iap_gp_v5;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import com.common.android.ads.tools.TLog;
import com.common.android.iap.IabResult;
import com.common.android.iap.OnIabSetupFinishedListener;
import com.common.android.iap.ResponseCode;

import java.util.List;

/**
 * Google Play billing helper: billing is available when the device resolves Google Play's
 * billing service.
 */
public class IabHelper {

    private static final String TAG = "IabHelper";

    private Context context;

    public IabHelper(Context context) {
        this.context = context;
    }

    /**
     * The result comes on the main thread after this call returns.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        // The package set on the intent limits the match to services of the Play Store package.
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        // Any matching service means 0 ("OK"); none, or a null list, gives 3, which ResponseCode
        // prints as "Billing unavailable".
        int response = services != null && !services.isEmpty() ? 0 : 3;
        final IabResult result = new IabResult(response, ResponseCode.getMessage(response));
        TLog.d(TAG, result.toString());
        // Posting instead of calling means the listener always runs on the main thread and never
        // before startSetup has returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // With a null listener the result is only logged.
                if (listener != null) {
                    listener.onIabSetupFinished(result);
                }
            }
        });
    }
}
