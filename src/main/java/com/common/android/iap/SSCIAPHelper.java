/*
 * Runs in-app billing for a game host and reports results to whichever front end AppPlateform
 * names: native library methods for cocos2d-x, named string messages through UnityMessageListener
 * for Unity, or AndroidIAPListener for plain Android. onStartSetupBilling starts IabHelper setup,
 * and its result sets setupPrepared and bBillingAvailable, which every query entry point checks
 * before doing anything. The helper registers itself as its own UnityIAPListener, so its On*
 * callbacks turn events into JSON sent to the game object set by setGameObjName. Native methods
 * are called only after initNativeEnv, and destory undoes that.
 */
package com.common.android.iap;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.common.android.ads.tools.TLog;
import com.common.android.analyticscenter.listener.UnityMessageListener;
import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.iap_gp_v5.IabHelper;
import com.common.android.utils.Utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 内购的帮助类
 */
public class SSCIAPHelper implements UnityIAPListener {
    private static final String TAG = "SSCIAPHelper";

    public static final String FLOW_TYPE_INAPP = "inapp";
    public static final String FLOW_TYPE_SUBS = "subs";

    public static final String SKU_TYPE_MANAGE = "Managed";
    public static final String SKU_TYPE_UNMANAGE = "Unmanaged";

    /**
     * Static reference to the most recently constructed helper; getInstance returns null before
     * any construction and after destory.
     */
    private static SSCIAPHelper instance;

    private String gameObjName;
    private boolean mIsDebugMode;
    private UnityIAPListener unityIAPListener;
    private AndroidIAPListener androidIapListener;
    private Map<String, String> cacheSkus;
    protected Context mContext;

    private UnityMessageListener unityMessageListener;

    /**
     * Static and shared by all instances; initIAP, queryProductsInfo and
     * querySubcriptionInfoWithCallback act only when it is 32, so it must be set before they are
     * called.
     */
    public static int platformCode;

    private boolean consumeNative;
    /**
     * queryNative is set by onQuery_Native and cleared by nativeQueryFailed, so a query failure is
     * reported only for queries started from the native side, and only once per such query.
     */
    private boolean purchaseNative;
    private boolean queryNative;

    private OnIabSetupFinishedListener setupListener;
    private QueryInventoryFinishedListener queryListener;

    /**
     * 是否在内购API可用和setup步骤执行完成之后
     */
    private boolean setupPrepared;

    /**
     * Null until onStartSetupBilling runs; each call to that method replaces it.
     */
    public IabHelper mHelper;
    /**
     * Stays false until a setup result reports success; together with setupPrepared it gates
     * configSkus and the product and subscription queries.
     */
    private boolean bBillingAvailable = false;
    private boolean bAlphaTesting = false;

    private boolean bRestoreOrQuerry = true;

    private String lastPurchaseKey;

    /**
     * Set by initNativeEnv and cleared by init_IAP_GP; guards NativeSetupFinished and
     * nativeFinalize so native methods run only after nativeInit.
     */
    private boolean mBNativeInited;

    // Records the setup result, then forwards it to the external listener and the native side
    private OnIabSetupFinishedListener _setupListener = new OnIabSetupFinishedListener() {
        @Override
        public void onIabSetupFinished(IabResult result) {
            // Marked true whether or not setup succeeded; the success outcome is kept separately
            // in bBillingAvailable.
            setupPrepared = true;
            bBillingAvailable = result.isSuccess();
            if (setupListener != null) {
                setupListener.onIabSetupFinished(result);
            }
            // The native side hears the setup result only if initNativeEnv ran before setup
            // finished; a later initNativeEnv does not replay it.
            if (mBNativeInited) {
                NativeSetupFinished(result.isSuccess());
            }
        }
    };

    public SSCIAPHelper(Context context) {
        this.mContext = context;
        this.cacheSkus = new HashMap<String, String>();
        this.setupPrepared = false;

        // Each construction replaces the static instance, so getInstance returns the newest
        // helper.
        instance = this;

        // Self-registration means Unity restore failures raised by nativeQueryFailed go through
        // OnRestoreFailed below and become Unity messages, unless another listener is set later.
        setUnityIAPListener(this);
    }

    public static SSCIAPHelper getInstance() {
        return instance;
    }


    /**
     * Chooses one front end by platform: cocos2d-x gets the raw code through queryFailed, while
     * Unity and Android get the text from ResponseCode.getMessage. The Unity branch needs both
     * unityMessageListener and unityIAPListener to be set; otherwise nothing is sent, but the flag
     * is still cleared.
     */
    private void nativeQueryFailed(int responseCode) {
        TLog.d(TAG, "nativeQueryFailed called");
        if (queryNative) {
            if (AppPlateform.isCocos2dx()) {
                queryFailed(responseCode);
            } else if (AppPlateform.isUnity3D() && unityMessageListener != null) {
                if (unityIAPListener != null) {
                    unityIAPListener.OnRestoreFailed(ResponseCode.getMessage(responseCode));
                }
            } else if (AppPlateform.isAndroid()) {
                if (getAndroidIapListener() != null) {
                    getAndroidIapListener().OnRestoreFailed(ResponseCode.getMessage(responseCode));
                }
            }
            queryNative = false;
        }
    }

    /**
     * Unity learns of the failure from an OnProductsInfos message with an empty payload; the
     * cocos2d-x and Android branches only log.
     */
    private void notifyProductInfosQueryFailed() {
        if (AppPlateform.isCocos2dx()) {

            Log.d(TAG, "query products info failed, cocos2dx does not implement!");

        } else if (AppPlateform.isUnity3D()) {

            if (getUnityMessageListener() != null) {
                getUnityMessageListener().sendMessage(getGameObjName(), "OnProductsInfos", "");
            }
        } else if (AppPlateform.isAndroid()) {

            Log.d(TAG, "query products info failed, android native does not implement!");
        }
    }

    /**
     * For a single prefix "a.b", Unity receives {"is_valid":"0","id_prefix":"a.b","id":""}; for
     * two or more, the same objects are wrapped as {"subs":[...]}. Android gets one
     * onSubscriptionInvalid call per prefix, and cocos2d-x gets nothing.
     */
    private void notifySubscriptionQueryFailed(String... skus) {
        List<String> list = Arrays.asList(skus);
        if (AppPlateform.isUnity3D()) {
            JSONObject jObj = new JSONObject();
            if (list.size() == 1) {
                try {
                    jObj.put("is_valid", "0");
                    jObj.put("id_prefix", list.get(0));
                    jObj.put("id", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    JSONArray arr = new JSONArray();
                    JSONObject jsonObject = null;
                    for (String skuprefix : list) {
                        jsonObject = new JSONObject();
                        jsonObject.put("is_valid", "0");
                        jsonObject.put("id_prefix", skuprefix);
                        jsonObject.put("id", "");
                        arr.put(jsonObject);
                    }
                    jObj.putOpt("subs", arr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            if (getUnityMessageListener() != null) {
                getUnityMessageListener().sendMessage(getGameObjName(), "OnSubscriptionStatus", jObj.toString());
            }
        } else if (AppPlateform.isAndroid()) {

            if (getAndroidIapListener() != null) {
                for (String skuprefix : list) {
                    getAndroidIapListener().onSubscriptionInvalid(skuprefix);
                }
            }
        }
    }

    /**
     * Without a network connection, the failure is reported as code 11 through nativeQueryFailed,
     * which does nothing unless queryNative is set.
     */
    private void queryFromServer() {
        boolean hasNetwork = Utils.checkNetwork(mContext);
        if (!hasNetwork) {
            nativeQueryFailed(11);
            TLog.e(TAG, "没有网络，return！！");
            return;
        }
    }

    /**
     * The sku argument is ignored; Unity receives an empty payload.
     */
    @Override
    public void OnNoRestore(String sku) {
        if (unityMessageListener != null) {
            unityMessageListener.sendMessage(getGameObjName(), "OnNoRestore", "");
        }
    }

    /**
     * Unity sees purchase begin and end under the names OnProductRequestBegin and
     * OnProductRequestEnd.
     */
    @Override
    public void OnPurchaseBegin() {
        if (unityMessageListener != null) {
            unityMessageListener.sendMessage(getGameObjName(), "OnProductRequestBegin", "");
        }
    }

    @Override
    public void OnPurchaseEnd() {
        if (unityMessageListener != null) {
            unityMessageListener.sendMessage(getGameObjName(), "OnProductRequestEnd", "");
        }
    }

    /**
     * Payload example: sku "x" with index 3 gives {"product_id":"x","response_index":3}, which is
     * also logged.
     */
    @Override
    public void OnPurchaseFailed(String sku, int responseIndex) {
        if (unityMessageListener != null) {
            try {
                JSONObject jObj = new JSONObject();
                jObj.put("product_id", sku);
                jObj.put("response_index", responseIndex);
                String msg = jObj.toString();
                Log.d(TAG, msg);
                unityMessageListener.sendMessage(getGameObjName(), "OnPurchaseFailed", msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void OnPurchaseSuccess(String sku) {
        if (unityMessageListener != null) {
            try {
                JSONObject jObj = new JSONObject();
                jObj.put("product_id", sku);
                String msg = jObj.toString();
                unityMessageListener.sendMessage(getGameObjName(), "OnPurchaseSuccess", msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null or empty list sends nothing, so Unity gets no message for an empty query result.
     */
    @Override
    public void OnQuerySuccess(List<String> skus) {
        if (unityMessageListener != null && skus != null && !skus.isEmpty()) {
            try {
                JSONObject jObj = new JSONObject();
                jObj.put("product_ids", new JSONArray(skus));
                String msg = jObj.toString();
                unityMessageListener.sendMessage(getGameObjName(), "OnQuerySuccess", msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void OnRestoreFailed(String sku) {
        if (unityMessageListener != null) {
            try {
                JSONObject jObj = new JSONObject();
                jObj.put("product_id", sku);
                String msg = jObj.toString();
                unityMessageListener.sendMessage(getGameObjName(), "OnRestoreFailed", msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The message name sent is OnRestoreQuerySuccess, which is spelled differently from this
     * method's name; a null or empty list sends nothing.
     */
    @Override
    public void OnRestoreQuerrySuccess(List<String> skus) {
        if (unityMessageListener != null && skus != null && !skus.isEmpty()) {
            try {
                JSONObject jObj = new JSONObject();
                jObj.put("product_ids", new JSONArray(skus));
                String msg = jObj.toString();
                unityMessageListener.sendMessage(getGameObjName(), "OnRestoreQuerySuccess", msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void OnRestoreSuccess(String sku) {
        if (unityMessageListener != null) {
            try {
                JSONObject jObj = new JSONObject();
                jObj.put("product_id", sku);
                String msg = jObj.toString();
                unityMessageListener.sendMessage(getGameObjName(), "OnRestoreSuccess", msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Finalizes native state only if initNativeEnv ran, then clears the static instance.
     */
    public void destory() {
        if (mBNativeInited) {
            nativeFinalize();
        }
        instance = null;
    }

    public boolean getDebugMode() {
        return mIsDebugMode;
    }

    /**
     * Call this before setup finishes if the native side needs the setup result and query
     * failures.
     */
    public void initNativeEnv() {
        nativeInit();
        mBNativeInited = true;
    }

    /**
     * 设置接口文档中对应的游戏对象名称
     *
     * @param gameObjName 游戏对象名称
     */
    public void setGameObjName(String gameObjName) {
        this.gameObjName = gameObjName;
    }

    public String getGameObjName() {
        return gameObjName;
    }

    public void setUnityIAPListener(UnityIAPListener unityIAPListener) {
        this.unityIAPListener = unityIAPListener;
    }

    public void setAndroidIapListener(AndroidIAPListener listener) {
        this.androidIapListener = listener;
    }

    public void setDebugMode(boolean isDebugMode) {
        this.mIsDebugMode = isDebugMode;
    }

    public AndroidIAPListener getAndroidIapListener() {
        return androidIapListener;
    }

    public void setSetupBillingListener(OnIabSetupFinishedListener listener) {
        this.setupListener = listener;
    }

    public UnityMessageListener getUnityMessageListener() {
        return unityMessageListener;
    }

    public void setUnityMessageListener(UnityMessageListener unityMsgListener) {
        this.unityMessageListener = unityMsgListener;
    }

    /**
     * Compares the part before the last dot of each SKU. For example, "pkg.sub.monthly" and
     * "pkg.sub.yearly" share "pkg.sub" and pass, while differing prefixes log an error and return.
     * The check is skipped when either SKU is empty.
     */
    public void upgradeOrDowngradeSubscription(String oldSku, String newSku) {
        if (!TextUtils.isEmpty(oldSku) && !TextUtils.isEmpty(newSku)) {
            int lastIndex = oldSku.lastIndexOf(".");
            String oldPrefixSku = oldSku.substring(0, lastIndex);
            lastIndex = newSku.lastIndexOf(".");
            String newPrefixSku = newSku.substring(0, lastIndex);
            if (!oldPrefixSku.equals(newPrefixSku)) {
                Log.e(TAG, "upgrade or downgrade the subscription should be among the same type ! ");
                return;
            }
        }
    }

    public void handleActivityResult(int requestCode, int resultCode,
                                     Intent data) {
    }

    public void onSbuscription_Native(String sku, String payload) {
    }

    /**
     * Sets the flag before onQuery so that failures during this query are routed back through
     * nativeQueryFailed.
     */
    public void onQuery_Native(boolean notif) {
        queryNative = true;
        onQuery(notif, null);
    }

    public void onPurchase_Native(String sku, String extro) {
    }

    public void onQuery(boolean notifyImmediately,
                        QueryInventoryFinishedListener listener) {
    }

    /**
     * The setup result arrives asynchronously at _setupListener, which records it before
     * forwarding it.
     */
    public void onStartSetupBilling() {
        mHelper = new IabHelper(mContext);
        mHelper.startSetup(_setupListener);
    }

    /**
     * Only platform code 32 (Google Play) triggers any initialization.
     */
    public void initIAP() {
        // 32: Google Play
        if (platformCode == 32) {
            init_IAP_GP();
        }
    }

    public void configSkus(String paths) {
        // Works only after setup has finished and reported billing as available; otherwise it just
        // logs.
        if (setupPrepared && bBillingAvailable) {

        } else {
            TLog.e(TAG, "IAP SDK is NOT available!");
        }
    }


    public boolean isAlphaTesting() {
        return this.bAlphaTesting;
    }

    protected void init_IAP_GP() {

        // Clears the native flag, so native callbacks stay off until initNativeEnv is called
        // again.
        mBNativeInited = false;
    }

    /**
     * Query the information of the subscription products.
     *
     * @param listener the callback to sync the status of the subscription.
     * @param skus     the subscription sku prefixes to be queried.
     */
    private void querySubcriptionInfoWithCallback(SubsQueryListener listener, String... skus) {
        // When billing is ready and skus is not null, code 32 registers the observer first and
        // then starts the server query. When billing is not ready, a supplied listener gets
        // onUnkownException; without one, the failure goes to the platform front end.
        if (setupPrepared && bBillingAvailable) {
            if (skus == null) {
                return;
            }
            if (platformCode == 32) {
                addObserverForQueriedSubscriptions(listener, skus);
                queryFromServer();
            }
        } else {
            if (listener != null) {
                listener.onUnkownException();
            } else {
                TLog.d(TAG, "querySubcriptionInfo failed, notify engine with invalid subscription status");
                notifySubscriptionQueryFailed(skus);
            }
        }
    }

    private void addObserverForQueriedPurchases() {
    }

    private void addObserverForQueriedSubscriptions(SubsQueryListener subslistener, String... skus) {
    }

    /**
     * Query the informations of the products.
     *
     * @param skuList the SKU IDs of the products.
     */
    public void queryProductsInfo(String... skuList) {
        // If billing is not ready, the failure is reported through notifyProductInfosQueryFailed;
        // a null list returns silently.
        if (setupPrepared && bBillingAvailable) {
            if (skuList == null) {
                return;
            }
            if (platformCode == 32) {
                List<String> list = Arrays.asList(skuList);
            }
        } else {
            notifyProductInfosQueryFailed();
        }
    }

    /**
     * Query the subscription information.
     *
     * @param skuList the SKU IDs of the products.
     */
    public void querySubscriptionInfo(String... skuList) {
        // Passing a null listener sends a not-ready failure to the platform front end through
        // notifySubscriptionQueryFailed.
        querySubcriptionInfoWithCallback(null, skuList);
    }


    public void setPublicKey(final String string) {
    }

    @Deprecated
    public void setAlphaTesting(boolean isAlphaTesting) {
        // Only stores the flag read by isAlphaTesting.
        bAlphaTesting = isAlphaTesting;
    }

    /**
     * The methods below are implemented in the native library and are called on the cocos2d-x
     * path. The responseCode values are billing response codes.
     */
    public native void querySuccess(String[] skuArryStr);

    public native void queryFailed(int responseCode);

    public native void purchaseSuccess(String productId);

    public native void purchaseFailed(String productId, int responseCode);

    public native void consumeSuccess(String productId);

    public native void consumeFailed(int responseCode, String msg);

    /**
     * Invoked from _setupListener with the setup success flag, and only when mBNativeInited is
     * set.
     */
    public native void NativeSetupFinished(boolean availble);

    /**
     * nativeInit and nativeFinalize are paired through initNativeEnv and destory.
     */
    private native void nativeInit();

    private native void nativeFinalize();

    private void nativePurchaseBegin() {
    }

    private void nativePurchaseEnd() {
    }

    private void nativePurchaseFailed(int responseCode) {
    }

    private void nativePurchaseSuccess(String purchaseDataResult) {
    }

    private void nativeQuerySuccess(String[] jsonData) {
    }
}
