/*
 * Central entry point that sets up in-app billing, analytics, ads, permissions, more-games and
 * remote configuration for a game host, through one instance and a static initialised flag. A
 * Builder creates the instance, records settings and calls init(), which runs initSDK() once to
 * start billing, analytics and native bindings. The host then calls preProcess() from an Activity:
 * once the network is available, Firebase Remote Config is fetched against a 10-second timer, and
 * each key goes through initConfigs(), which caches it and starts ads or more-games. Unity hosts
 * also call unityIsReady(), so ad loading and status messages wait until the engine can receive
 * them.
 */
package com.common.android.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.common.android.InternalInterfaceManager;
import com.common.android.ads.AdsManager;
import com.common.android.ads.RemoteAdsConfig;
import com.common.android.ads.i.AdsEventController;
import com.common.android.ads.tools.TLog;
import com.common.android.analyticscenter.AnalyticsCenter;
import com.common.android.analyticscenter.AnalyticsCenterJni;
import com.common.android.analyticscenter.AnalyticsManager;
import com.common.android.analyticscenter.listener.UnityMessageListener;
import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.auth.signin;
import com.common.android.auth.signin.SignInListener;
import com.common.android.config.ConfigLoadListener;
import com.common.android.config.NetworkCheckListener;
import com.common.android.datasync.DataSyncListener;
import com.common.android.iap.AndroidIAPListener;
import com.common.android.iap.IabResult;
import com.common.android.iap.OnIabSetupFinishedListener;
import com.common.android.iap.SSCIAPHelper;
import com.common.android.moregame.MoreGames;
import com.common.android.moregame.MoreGamesJni;
import com.common.android.permission.PermissionHelper;
import com.common.android.permission.PermissionJNI;
import com.common.android.system.SystemFunction;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

/**
 * SDK admin.
 *
 * 该类是SDK总入口 包括 广告 事件追踪 权限申请等管理 <br>
 */
public class MkSDK {

    private static final String TAG = "MkSDK";
    private static MkSDK instance;

    /**
     * Holds the application context rather than an Activity, so the long-lived instance does not
     * keep a screen alive.
     */
    private Context context;
    private Application application = null;
    private int appPlatform = 1;
    /**
     * Store code 32 is the one for which initIAP() reads the GpIapKey public key from the
     * manifest.
     */
    private int appStoreCode = 32;
    /**
     * -1 means unset; initAds() replaces it with 31 before handing it to AdsManager.
     */
    private int adType = -1;
    /**
     * -1 means unset; initAnalytics() replaces it with 64 before starting the session.
     */
    private int analyticsType = -1;
    /**
     * Static, so it outlives a single instance: destroy() clears it while keeping the instance,
     * and the next getInstance() call reinitialises with the same settings.
     */
    private static boolean bSdkInited = false;
    private boolean debugMode = false;
    private boolean IapAlphaTest = false;
    private boolean needRateUsDlg = false;
    private boolean checkNetwork = true;
    private boolean showCheckNetworkProgress = false;
    private boolean needDataSync = false;
    private boolean needIAP = true;
    private boolean bFirstPreloadAds = true;
    /**
     * Set only by unityIsReady(); until then a Unity host gets no ad preload or network status.
     */
    private boolean bUnityIsReady = false;
    /**
     * Passed to fetch() as the cache lifetime; 0 asks for a fetch each time instead of reusing a
     * recent result.
     */
    private long cacheExpirationSeconds = 0;
    private boolean enableRemoteConfig = true;
    private boolean enableAdsEvent = false;
    /**
     * Written on the Timer thread and read in the fetch callback, so volatile keeps the timeout
     * visible across those threads.
     */
    private volatile boolean bFetchConfigTimeout = false;

    /**
     * Applied only after billing setup reports success, so it must be registered before setup
     * finishes, for example through the Builder.
     */
    private String mSkusForGP = null;
    private UnityMessageListener unityMessageListener;

    /**
     * Remains null when needIAP is false, which is why each caller checks it first.
     */
    protected SSCIAPHelper mIAPHelper;

    private InternalInterfaceManager.NetworkStateListener networkCheckLister;

    public void enableRemoteConfig(boolean enable) {
        enableRemoteConfig = enable;
    }

    public void enableAdsEvent(boolean enable) {
        enableAdsEvent = enable;
    }

    /**
     * Also publishes itself as the static instance, so merely constructing a Builder makes
     * getInstance() usable; that call would then run init().
     */
    protected MkSDK(Context context) {
        if(context instanceof  Activity) {
            this.context = context.getApplicationContext();
        } else {
            this.context = context;
        }
        instance = this;
    }

    /**
     * Requires a finished init() and a live Activity, and starts the network-dependent work:
     * remote config and, if allowed, anonymous sign-in followed by data sync.
     */
    public void preProcess(Activity activity) {

        if(MkSDK.checkSDKInited() == false) {
            throw new RuntimeException("MkSDK is not initialized! ");
        }

        if(activity == null) {
            throw new RuntimeException("preProcess(activity):this method must be called in Activity! ");
        }
        checkNetwork(activity);
    }


    /**
     * When checks are allowed, the work waits for a check reporting a connection; a result without
     * network does nothing and leaves the listener waiting. When checks are off, the work runs at
     * once.
     */
    private void checkNetwork(final Activity activity) {
        if (NetworkUtil.getInstance().isAllowedToCheckNetwork()) {
            NetworkUtil.getInstance().setNetworkListener(new NetworkCheckListener() {
                @Override
                public void onPreCheck(NetworkUtil util) {
                }

                @Override
                public void onPostCheck(NetworkUtil util, boolean hasNetwork) {
                    if (hasNetwork) {
                        fetchRemoteConfigOrNot();
                        if (InternalInterfaceManager.getInstance().isAllowedUserDataSync()) {
                            signInAnonymous(activity);
                        }
                        // Removing the listener after the first positive result keeps remote
                        // config and sign-in from running again on later checks.
                        NetworkUtil.getInstance().setNetworkListener(null);
                    }
                }
            });
        } else {
            fetchRemoteConfigOrNot();
            if (InternalInterfaceManager.getInstance().isAllowedUserDataSync()) {
                signInAnonymous(activity);
            }
        }
    }

    /**
     * 获取广告 分析 权限等内部管理对象<br>
     * 该方法用于游戏使用底层接口 方法<br>
     */
    public InternalInterfaceManager getInternalManager() {
        return InternalInterfaceManager.getInstance();
    }

    /**
     * Lazily finishes a pending or destroyed setup: if an instance exists but the flag is false,
     * it runs init() before returning; with no instance at all it throws.
     */
    public static MkSDK getInstance() {
        if (!bSdkInited) {
            if (instance != null) {
                instance.init();
            } else {
                throw new RuntimeException("MkSDK need to be initialized first!");
            }
        }
        return instance;
    }


    /**
     * Tears down the subsystem singletons and clears the flag; the instance and its settings stay,
     * so a later getInstance() starts everything again.
     */
    public static void destroy() {

        TLog.d("MKSDK", "releasing MK SDK..... ");
        InternalInterfaceManager.destroy();
        AnalyticsCenter.destroy();
        AnalyticsManager.destroy();
        PermissionHelper.destroy();
        AdsManager.destroy();
        CustomActivityManager.destroy();
        bSdkInited = false;
    }

    /**
     * 注册iap时需要用到的sku<br>
     */
    public void registerSkusForIAP(String skus) {
        mSkusForGP = skus;
    }

    public int getAppPlatform() {
        return appPlatform;
    }

    public void setAppPlatform(int appPlatform) {
        // Also pushes the code to AppPlateform, which every platform switch in this class reads.
        this.appPlatform = appPlatform;
        AppPlateform.setPlateform(appPlatform);
    }

    public int getAppStoreCode() {
        return appStoreCode;
    }

    public void setAppStoreCode(int appStoreCode) {
        this.appStoreCode = appStoreCode;
    }

    public int getAdType() {
        return adType;
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }

    public int getAnalyticsType() {
        return analyticsType;
    }

    public void setAnalyticsType(int analyticsType) {
        this.analyticsType = analyticsType;
    }

    public static boolean checkSDKInited() {
        return bSdkInited;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public boolean isIapAlphaTest() {
        return IapAlphaTest;
    }

    public void setIapAlphaTest(boolean iapAlphaTest) {
        IapAlphaTest = iapAlphaTest;
    }

    public boolean isNeedRateUsDlg() {
        return needRateUsDlg;
    }

    public void setNeedRateUsDlg(boolean needRateUsDlg) {
        this.needRateUsDlg = needRateUsDlg;
    }

    public boolean isNeedDataSync() {
        return needDataSync;
    }

    public void setNeedDataSync(boolean needDataSync) {
        this.needDataSync = needDataSync;
    }

    public boolean isCheckNetwork() {
        return checkNetwork;
    }

    public void setCheckNetwork(boolean checkNetwork) {
        this.checkNetwork = checkNetwork;
    }

    /**
     * 是否在检测网络的时候显示loading界面，默认 false <br>
     */
    public void setShowCheckNetworkProgress(boolean showCheckNetworkProgress) {
        this.showCheckNetworkProgress = showCheckNetworkProgress;
    }

    public boolean isShowCheckNetworkProgress() {
        return showCheckNetworkProgress;
    }

    public boolean isNeedIAP() {
        return needIAP;
    }

    public void setNeedIAP(boolean needIAP) {
        this.needIAP = needIAP;
    }

    /**
     * 设置Android原生应用（apk）时的IAP回调监听
     *
     */
    public void setAndroidNativeIapListener(AndroidIAPListener listener) {
        // Only logs on non-Android platforms and still goes on to set the listener.
        if (!AppPlateform.isAndroid()) {
            TLog.e(TAG, "Method [setAndroidNativeIapListener] is only apply for android native app!");
        }
        // With IAP disabled there is no helper, so the listener is silently dropped.
        if (getIAPHelper() != null) {
            getIAPHelper().setAndroidIapListener(listener);
        }
    }

    public SSCIAPHelper getIAPHelper() {
        return mIAPHelper;
    }

    public Application getApplication() {
        return application;
    }
  
    public void setApplication(Application application) {
        this.application = application;
        // Forwarded at once so the activity manager has the application before initSDK() runs.
        CustomActivityManager.getInstance().setApplication(this.application);
    }

    private static String loadLibsVersion = "1.0.1";

    public static String getPublicLibsVersion() {
        return loadLibsVersion;
    }

    /**
     * Reads the DebugMode manifest meta-data flag; a missing key reads as false, while a package
     * lookup failure falls back to true.
     */
    public static boolean getDebugMode(Context context) {
        ApplicationInfo appInfo;
        try {
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return appInfo.metaData.getBoolean("DebugMode");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Reads PlatformCode from manifest meta-data; a missing key reads as 0, and a package lookup
     * failure returns 32.
     */
    public static int getPlatformCode(Context context) {
        ApplicationInfo appInfo;
        try
        {
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return appInfo.metaData.getInt("PlatformCode");
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return 32;
    }

    /**
     * Public key for billing verification from the GpIapKey meta-data entry; null when the package
     * lookup fails.
     */
    private String getGPIapKey() {
        ApplicationInfo appInfo;
        try
        {
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return appInfo.metaData.getString("GpIapKey");
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Expects Category, Action and Label entries and sends them with a count of -1; a null or
     * empty map sends nothing.
     */
    public void onAdsAnalytics(HashMap<String, Object> map) {
        if (map == null||map.isEmpty()) {
            return;
        }
        String categoryId = map.get("Category").toString();
        String actionId = map.get("Action").toString();
        String labelId = map.get("Label").toString();
        AnalyticsCenter.getInstace().sendEvent(categoryId, actionId, labelId, -1);
    }

    public void onAnalytics(String categoryId, String actionId) {
        AnalyticsCenter.getInstace().sendEvent(categoryId, actionId);
    }

    public void onAnalytics(String categoryId, String actionId, String labelId,long count) {
        AnalyticsCenter.getInstace().sendEvent(categoryId, actionId, labelId,count);
    }

    /**
     * Throws on a second call, so build() may run only once per instance. The flag is set before
     * initSDK(), so a getInstance() call made during setup returns the instance instead of
     * re-entering init() and throwing.
     */
    private void init() {

        TLog.e(TAG, "MKSDK init call------");
        if (bSdkInited) {
            throw new RuntimeException("MK SDK is already initialized! ");
        }
        bSdkInited = true;
        initSDK();
    }

    private void initSDK() {
        // destroy() drops the activity manager, so a restart hands the application on again.
        CustomActivityManager.getInstance().setApplication(application);
        AppPlateform.setPlateform(getAppPlatform());
        // Runs before registerUnityMessageListener() so the new IAP helper exists and receives the
        // Unity listener.
        initIAP();
        // a listener set on the Builder, or kept over destroy(), reaches the helpers made since
        registerUnityMessageListener();
        initAnalytics();

        // Network, data-sync and loading-view settings are copied from the instance fields into
        // the shared managers, because the network check and sync code read them there.
        InternalInterfaceManager.getInstance().setAllowedToCheckNetwork(isCheckNetwork());
        InternalInterfaceManager.getInstance().setAllowedUserDataSync(isNeedDataSync());
        NetworkUtil.getInstance().setAllowedToShowLoadingView(isShowCheckNetworkProgress());
        setupNativeEnvironment();
    }

    /**
     * The static platformCode is set before the helper is constructed and setup is started last,
     * once the public key, setup listener and alpha-test flag are in place, so the completion
     * callback always finds them set.
     */
    private void initIAP() {
        if (!isNeedIAP()) {
            return;
        }
        SSCIAPHelper.platformCode = getAppStoreCode();
        mIAPHelper = new SSCIAPHelper(context);
        mIAPHelper.setDebugMode(isDebugMode());
        mIAPHelper.initIAP();

        if (getAppStoreCode() == 32) {

            String publicKey = getGPIapKey();
            // An empty key is only logged and still passed to the helper.
            if (TextUtils.isEmpty(publicKey)) {
                TLog.e("SSCIAPHelper", "Google IAP needs a public key,check whether the 'GpIapKey' value is null ?");
            }
            mIAPHelper.setPublicKey(publicKey);
        }
        mIAPHelper.setSetupBillingListener(new OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    TLog.i("SSCIAPHelper", "=======Billing unsupported======");
                } else {
                    TLog.i("SSCIAPHelper", "=======Billing support======");
                    if (mSkusForGP != null) {
                        mIAPHelper.configSkus(mSkusForGP);
                    }
                }
            }
        });
        mIAPHelper.setAlphaTesting(isIapAlphaTest());
        mIAPHelper.onStartSetupBilling();
    }

    /**
     * Cocos2dx sessions go through the JNI analytics wrapper; Android and Unity share the Java
     * AnalyticsCenter. Both receive the same debug, store code and analytics type.
     */
    private void initAnalytics() {
        if (getAnalyticsType() == -1) {
            analyticsType = 64;
        }

        if (AppPlateform.isCocos2dx()) {
            AnalyticsCenterJni.getInstace().setDebugMode(isDebugMode());
            AnalyticsCenterJni.getInstace().setPlateform(getAppStoreCode());
            AnalyticsCenterJni.getInstace().startSession(context, analyticsType);
        } else {
            AnalyticsCenter.getInstace().setDebugMode(isDebugMode());
            AnalyticsCenter.getInstace().setPlateform(getAppStoreCode());
            AnalyticsCenter.getInstace().startSession(context, analyticsType);
        }
    }

    /**
     * Runs from initConfigs() once the remote ad config is known, not during init, so ads are
     * configured only after remote config is applied or has failed.
     */
    private void initAds() {
        if (getAdType() == -1) {
            adType = 31;
        }

        AdsManager.getInstance().setup(adType, isDebugMode());

    }

    /**
     * setup unity listener.
     */
    private void registerUnityMessageListener() {
        // Has effect only on Unity3D. It is called both from the Builder, before the IAP helper
        // exists, and again from initSDK(), which is what reaches the helper.
        if (AppPlateform.isUnity3D()) {
            AdsManager.getInstance().setUnityMsgLister(unityMessageListener);
            InternalInterfaceManager.getInstance().setUnityMessageListener(unityMessageListener);
            AnalyticsManager.getInstance();
            PermissionHelper.getInstance().setUnityMessageListener(unityMessageListener);
            if (mIAPHelper != null) {
                mIAPHelper.setUnityMessageListener(unityMessageListener);
            }
        }
    }

    /**
     * Preloads every ad type through AdsManager; only reached through
     * loadAdsAndNotifyNetWorkStatus2GameEngine().
     */
    private void loadAds() {
        AdsManager.getInstance().preloadAll();
        bFirstPreloadAds = false;
    }

    /**
     * The host Activity must forward its results here; billing sees them first, then the internal
     * manager.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mIAPHelper != null) {
            mIAPHelper.handleActivityResult(requestCode, resultCode, data);
        }
        InternalInterfaceManager.getInstance().handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the listener and registers it at once with the subsystems that exist so far.
     */
    public void setUnityMessageListener(UnityMessageListener listener) {
        unityMessageListener = listener;
        registerUnityMessageListener();
    }

    public UnityMessageListener getUnityMessageListener() {
        return unityMessageListener;
    }

    /**
     * 初始化原生环境（Cocos2dx JNI、权限、更多游戏等）<br>
     */
    public void setupNativeEnvironment() {

        if (!Utils.checkPlayServices(context)) {
            return;
        }

        // Cocos2dx binds the system, IAP and permission JNI layers; other platforms only create
        // the system helper and reset the permission context.
        if (AppPlateform.isCocos2dx()) {
            SystemFunction.getInstance(context, getAppStoreCode()).setupJni();
            if (mIAPHelper!= null) {
                mIAPHelper.initNativeEnv();
            }
            PermissionJNI.setup();
        }

        else  {
            SystemFunction.getInstance(context,getAppStoreCode());
            PermissionHelper.getInstance().setContext(null);
        }
        initMoreGames();
        InternalInterfaceManager.getInstance().saveAppIcon();
    }

    /**
     * Passes the listener straight to the internal manager, which reports data-sync results to a
     * native Android host.
     */
    public void setAndroidDataSyncListener(InternalInterfaceManager.AndroidDataSyncListener listener) {
        getInternalManager().setDataSyncListener(listener);
    }

    /**
     * The finish listener is installed before the sync starts so the completion cannot be missed.
     */
    private void doDataSync() {
        InternalInterfaceManager.getInstance().setDataBackupSyncListener(new DataSyncListener() {

            @Override
            public void onSyncFinished() {
                notifyDataSyncStatus2GameEngine();
            }
        });
        InternalInterfaceManager.getInstance().userDataSync();
    }

    private void tryDataSyncPermissions(Activity activity) {
        doDataSync();
    }

    /**
     * Only a successful sign-in leads to data sync; a failure is ignored and no sync is tried.
     */
    private void signInAnonymous(final Activity activity) {
        signin.getInstance().signInAnonymously(new SignInListener() {

            @Override
            public void onSignInSuccess() {
                tryDataSyncPermissions(activity);
            }

            @Override
            public void onSignInFailed() {
            }
        });
    }

    /**
     * Reads a whole asset file and decodes it as UTF-8; returns null when the asset cannot be
     * opened or read.
     */
    public String loadLocalJsonFromAssets(String file) {
        String data = null;
        try {
            InputStream is = context.getAssets().open(file);
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            data = new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Type 2 marks every key as local/cached, so initConfigs() reads each from the stored JSON
     * config. Only these six keys are covered; common_key, custom_icon_banner and tag_for_child
     * are not reloaded here.
     */
    private void initLocalOrCachedConfigs() {
        // remote config disabled, failed or timed out: use local or cached configs
        initConfigs("remote_config", null, 2);
        initConfigs("enable_ads_event", null, 2);
        initConfigs("test_lab", null, 2);
        initConfigs("main_app_urls", null, 2);
        initConfigs("disable_subscription", null, 2);
        initConfigs("more_games", null, 2);
    }

    /**
     * Used when the fetch succeeds after the timeout has already applied local values: it only
     * stores the new values, which take effect through the local path on a later start.
     */
    private void cacheFetchedValueAfterTimeout(FirebaseRemoteConfig firebaseRemoteConfig) {
        String value = firebaseRemoteConfig.getString("remote_config");
        InternalInterfaceManager.updateLocalJsonConfig("remote_config", value);

        // Read as a number and turned into text, so a remote 1 is stored as "1", matching the
        // check in initConfigs().
        value = firebaseRemoteConfig.getLong("enable_ads_event")+"";
        InternalInterfaceManager.updateLocalJsonConfig("enable_ads_event", value);

        value = firebaseRemoteConfig.getString("test_lab");
        InternalInterfaceManager.updateLocalJsonConfig("test_lab", value);

        value = firebaseRemoteConfig.getString("main_app_urls");
        InternalInterfaceManager.updateLocalJsonConfig("main_app_urls", value);

        value = firebaseRemoteConfig.getString("disable_subscription");
        InternalInterfaceManager.updateLocalJsonConfig("disable_subscription", value);

        value = firebaseRemoteConfig.getString("more_games");
        InternalInterfaceManager.updateLocalJsonConfig("more_games", value);

        value = firebaseRemoteConfig.getString("common_key");
        InternalInterfaceManager.updateLocalJsonConfig("common_key", value);

        value = firebaseRemoteConfig.getString("custom_icon_banner");
        InternalInterfaceManager.updateLocalJsonConfig("custom_icon_banner", value);

        value = firebaseRemoteConfig.getString("tag_for_child");
        InternalInterfaceManager.updateLocalJsonConfig("tag_for_child", value);
    }

    /**
     * With remote config off, local or cached values are applied at once. Otherwise a 10-second
     * timer races the fetch, and whichever finishes first applies the configs.
     */
    private void fetchRemoteConfigOrNot() {
        if (!enableRemoteConfig) {
            initLocalOrCachedConfigs();
            return;
        }
        final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .build();
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        final Timer timer = new Timer();
        // The timer thread applies local or cached configs, so ads can start even when the fetch
        // never returns; the flag is set first, so a fetch that completes meanwhile only caches.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                TLog.i(TAG, " remote time out, use local config");
                bFetchConfigTimeout = true;
                initLocalOrCachedConfigs();
            }
        }, 10 * 1000);

        firebaseRemoteConfig.fetch(cacheExpirationSeconds)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        // Cancelling first stops the fallback from running after a completed
                        // fetch, whatever the result.
                        timer.cancel();
                        if (task.isSuccessful()) {
                            firebaseRemoteConfig.activateFetched();

                            // After a timeout the ads have already been started from local values,
                            // so applying remote values now would run the remote_config setup a
                            // second time.
                            if (bFetchConfigTimeout) {
                                TLog.i(TAG, "Fetched successfully after time out(10s),cache value directly");
                                cacheFetchedValueAfterTimeout(firebaseRemoteConfig);
                                return;
                            }
                            // Type 1 marks the values as remote, so each non-empty value is also
                            // written back to the local JSON cache.
                            String value = firebaseRemoteConfig.getString("tag_for_child");
                            initConfigs("tag_for_child", value, 1);

                            value = firebaseRemoteConfig.getString("remote_config");
                            initConfigs("remote_config", value, 1);

                            value = firebaseRemoteConfig.getString("enable_ads_event");
                            initConfigs("enable_ads_event", value, 1);

                            value = firebaseRemoteConfig.getString("test_lab");
                            initConfigs("test_lab", value, 1);

                            value = firebaseRemoteConfig.getString("main_app_urls");
                            initConfigs("main_app_urls", value, 1);

                            value = firebaseRemoteConfig.getString("disable_subscription");
                            initConfigs("disable_subscription", value, 1);

                            value = firebaseRemoteConfig.getString("more_games");
                            initConfigs("more_games", value, 1);

                            value = firebaseRemoteConfig.getString("common_key");
                            initConfigs("common_key", value, 1);

                            value = firebaseRemoteConfig.getString("custom_icon_banner");
                            initConfigs("custom_icon_banner", value, 1);

                        } else {
                            TLog.i(TAG, " remote failed, use local config ");
                            initLocalOrCachedConfigs();
                        }
                    }
                });

    }

    /**
     * Picks the value to use and acts on it per key. Empty input falls back to the stored JSON
     * config for that key; non-empty input is stored first. type 1 means remote and 2 means
     * local/cached.
     */
    private void initConfigs(String key, String value, int type) {
        // the value as passed in, before any local/cached fallback
        String remoteValue = value;

        if (TextUtils.isEmpty(value)) {
            value = InternalInterfaceManager.getLocalJsonConfig(key);
            TLog.d(TAG, "Local/Cached config: key = " + key + ",value = " + value);

        } else {
            InternalInterfaceManager.updateLocalJsonConfig(key, value);
            TLog.d(TAG, "Remote config: key = " + key + ",value = " + value);
        }

        switch (key) {
            case "remote_config":
                // Skipped before init, since initAds() and the mediation setup rely on a
                // configured instance.
                if (!checkSDKInited()) {
                    break;
                }
                RemoteAdsConfig ac = null;
                // An empty value leaves the config null; AdsManager then receives null and ads are
                // still set up and preloaded.
                if (!TextUtils.isEmpty(value)) {
                    ac = AppUtils.fromJson(value, RemoteAdsConfig.class);
                }
                AdsManager.getInstance().setRemoteConfig(ac);
                initAds();
                AdsManager.getInstance().initMediationAdsSDKs();
                loadAdsAndNotifyNetWorkStatus2GameEngine();
                break;
            case "enable_ads_event":
                // Remote or cached "1" enables ad events and any other non-empty value, such as
                // "0", disables them; only when no value exists does the Builder's enableAdsEvent
                // setting decide.
                if ("1".equals(value)) {
                    AdsEventController.enable();
                    TLog.d(TAG, "Enable ads event");
                } else if (TextUtils.isEmpty(value)) {
                    if (enableAdsEvent) {
                        AdsEventController.enable();
                        TLog.d(TAG, "Local Enable ads event");
                    } else {
                        AdsEventController.disable();
                        TLog.d(TAG, "Local Disable ads event1");
                    }
                } else {
                    AdsEventController.disable();
                    TLog.d(TAG, "Disable ads event2");
                }
                break;
            case "test_lab":
            case "main_app_urls":
            case "disable_subscription":
                break;
            case "more_games":
               // Remote type 1 becomes 2, which keeps the stored JSON; local type 2 becomes 1,
               // which restores the saved JSON or the bundled asset first.
               initMoreGameConfig(type == 2 ? 1 : 2);
            break;
            default:
                // Keys without their own case, such as common_key, are stored with the value as
                // passed in rather than the fallback read above.
                InternalInterfaceManager.updateLocalJsonConfig(key, remoteValue);
                break;
        }
    }

    /**
     * Downloads the more-games JSON on the internal thread pool. On an HTTP 200 with a non-empty
     * body it stores the body as more_games and starts the remote more-games flow. A malformed URL
     * or I/O error falls back to the local flow and reports the failure; other status codes
     * produce no callback at all.
     */
    private void loadAliCloudMoreGamesConfig(final ConfigLoadListener configLoadListener) {
        if (context == null) {
            return;
        }
        TLog.i(TAG, "China area, loading more games config from ali yun");
        final String url = "https://moregame-cdn.games-studio.example/gp/json/" + context.getPackageName() + "/moregames.json";
        final File targetDirFile = context.getFilesDir();
        if (!targetDirFile.exists()) {
            targetDirFile.mkdirs();
        }
        InternalInterfaceManager.getInstance().getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                String path = targetDirFile.getAbsolutePath() + "/moregames.json";
                final File targetFile = new File(path);
                // Any earlier moregames.json in the files directory is deleted before the request.
                if (targetFile.exists()) {
                    targetFile.delete();
                }
                int statusCode = 200;
                HttpsURLConnection connection = null;
                URL aliYunCDNUrl;
                try {
                    aliYunCDNUrl = new URL(url);
                    connection = (HttpsURLConnection) aliYunCDNUrl.openConnection();
                    connection.setDoOutput(false);
                    connection.setRequestMethod("GET");
                    statusCode = connection.getResponseCode();
                    if (statusCode == 200) {
                        InputStream inputStream = connection.getInputStream();
                        StringBuilder response = new StringBuilder();
                        BufferedReader streamReader = new BufferedReader(new InputStreamReader(inputStream));
                        String inputStr;
                        // readLine() drops line breaks, so the stored JSON is the body's lines
                        // joined with nothing between them.
                        while ((inputStr = streamReader.readLine()) != null) {
                            response.append(inputStr);
                        }
                        inputStream.close();

                        String json = response.toString();
                        if (!TextUtils.isEmpty(json)) {

                            TLog.d(TAG, "fetch ali moregame json = " + json);
                            InternalInterfaceManager.updateLocalJsonConfig("more_games", json);
                            initMoreGameConfig(2);
                            TLog.e(TAG, "download success,ali:" + url);
                            if (configLoadListener != null) {
                                configLoadListener.onConfigLoaded(targetFile.getAbsolutePath());
                            }
                        }
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    TLog.e(TAG, "download failed,ali:" + url);
                    initMoreGameConfig(1);
                    if (configLoadListener != null) {
                        configLoadListener.onConfigLoadFailed(e);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    TLog.e(TAG, "download failed,ali:" + url);
                    initMoreGameConfig(1);
                    if (configLoadListener != null) {
                        configLoadListener.onConfigLoadFailed(e);
                    }
                }
            }
        });
    }

    /**
     * Hands the chosen source to the platform's downloader; Unity also receives the listener first
     * so it can be told the result, and unknown platforms do nothing.
     */
    private void loadMoreGames(int fromCMD) {
        // platform 1: Android, 2: Cocos2dx, 4: Unity3D
        switch (AppPlateform.getPlateform()) {
            case 2:
                MoreGamesJni.getInstance().download(fromCMD);
                break;

            case 4:
                MoreGames.getInstance(context).setUnityMessageListener(unityMessageListener);
                MoreGames.getInstance(context, getAppStoreCode()).download(fromCMD);
                break;

            case 1:
                MoreGames.getInstance(context, getAppStoreCode()).download(fromCMD);
                break;

            default:
                break;
        }
    }

    /**
     * fromCMD 1 means local: the saved LastMoreGameJson wins, otherwise the bundled moregames.json
     * asset, and the chosen text is written into more_games before the download step. fromCMD 2
     * uses what is already stored.
     */
    private void initMoreGameConfig(int fromCMD) {
        if (fromCMD == 1) {
            String json = InternalInterfaceManager.getLocalJsonConfig("LastMoreGameJson");
            if (TextUtils.isEmpty(json)) {
                json = loadLocalJsonFromAssets("moregames.json");
                if (!TextUtils.isEmpty(json)) {
                    InternalInterfaceManager.updateLocalJsonConfig("more_games", json);
                    TLog.d(TAG, "Force to read project's moregames.json");
                } else {
                    Log.e(TAG, "Parse local more games json failed");
                }
            } else {
                InternalInterfaceManager.updateLocalJsonConfig("more_games", json);
            }
        }
        if (AppUtils.isDebug()) {
            String json = InternalInterfaceManager.getLocalJsonConfig("more_games");
            TLog.d(TAG, (fromCMD == 1 ? "Local-pre-set/Cached" : "remote set") + " moregame.json = " + json);
        }
        loadMoreGames(fromCMD);
    }

    /**
     * Only creates the platform's more-games object here; the download happens later in
     * loadMoreGames() once config is known.
     */
    private void initMoreGames() {
        // platform 1: Android, 2: Cocos2dx, 4: Unity3D
        switch (AppPlateform.getPlateform()) {
            case 2:
                MoreGamesJni.setup(context, getAppStoreCode());
                break;

            case 4:
            case 1:
                MoreGames.getInstance(context, getAppStoreCode());
                break;

            default:
                break;
        }
    }

    /**
     * Unity may become ready after the network: ads and network status deferred until then are
     * delivered here. The Unity host calls it when its scene can take messages.
     */
    public void unityIsReady() {
        bUnityIsReady = true;
        // Flushes work that arrived before the engine was ready: ad loading and network status if
        // the network already came up, and the sync result if data was already synced.
        if (InternalInterfaceManager.getInstance().isNetworkIsReady()) {
            loadAdsAndNotifyNetWorkStatus2GameEngine();
            if (InternalInterfaceManager.getInstance().isUserDataSynced()){
                notifyDataSyncStatus2GameEngine();
            }
        }
    }

    private void notifyDataSyncStatus2GameEngine() {
        String data = InternalInterfaceManager.getInstance().getUserData();
        // Null or empty user data is sent as an empty string so the engine always gets a string.
        if (TextUtils.isEmpty(data)) {
            data = "";
        }
        if (AppPlateform.isUnity3D() && bUnityIsReady) {
            InternalInterfaceManager.getInstance().notifyDataSync(data);
        } else {
            InternalInterfaceManager.getInstance().notifyDataSync(data);
        }
    }

    /**
     * Records the network as ready first, so unityIsReady() can replay this later. On Unity it
     * loads ads and reports status only after unityIsReady(); other platforms do both at once.
     */
    private void loadAdsAndNotifyNetWorkStatus2GameEngine() {
        InternalInterfaceManager.getInstance().setNetworkIsReady(true);
        if (AppPlateform.isUnity3D()) {
            if (bUnityIsReady) {
                loadAds();
                InternalInterfaceManager.getInstance().notifyNetworkStatus(true);
            }
        } else {
            loadAds();
            InternalInterfaceManager.getInstance().notifyNetworkStatus(true);
        }
    }

    /**
     * build() runs init(), so this both creates and initialises the instance; a null builder
     * throws.
     */
    public static void init(Builder builder) {
        if (builder == null) {
            throw new RuntimeException("Mk SDK can not be initialized, builder must not be null! ");
        }
        instance = builder.build();
    }

    /**
     * Shortcut with default settings plus the given application; also throws if init already ran.
     */
    public static void init(Context context, Application application) {
        if (context == null) {
            throw new RuntimeException("Mk SDK can not be initialized, context must not be null ! ");
        }
        instance = new Builder(context).setApplication(application).build();
    }

    /**
     * Each setter writes straight into the instance created by the constructor, and build()
     * initialises it, so all settings must come before build(); a second build() throws.
     */
    public static class Builder {
        private MkSDK sdk;

        public Builder(Context context) {
            sdk = new MkSDK(context);
        }

        public Builder setApplication(Application app) {
            sdk.setApplication(app);
            return this;
        }

        /**
         * set debug mode.
         *
         * @param open default false
         * @return builder
         */
        public Builder debugMode(boolean open) {
            sdk.setDebugMode(open);
            return this;
        }

        /**
         * 设置appPlaform
         * @return builder
         */
        public Builder appPlatform(int appPlatform) {
            sdk.setAppPlatform(appPlatform);
            return this;
        }

        /**
         * Sets the flag that initIAP() passes on to the IAP helper's alpha testing.
         */
        @Deprecated
        public Builder alphaTest(boolean open) {
            sdk.setIapAlphaTest(open);
            return this;
        }

        public Builder setAdTypes(int adType) {
            sdk.setAdType(adType);
            return this;
        }

        /**
         * Called before build(), so it reaches the subsystems that exist then; initSDK() registers
         * the listener again once the IAP helper exists.
         */
        public Builder setUnityMessageListener(UnityMessageListener listener) {
            sdk.setUnityMessageListener(listener);
            return this;
        }

        public Builder setAnalyticTypes(int analyticTypes) {
            sdk.setAnalyticsType(analyticTypes);
            return this;
        }

        public Builder registerSkus(String skus) {
            sdk.registerSkusForIAP(skus);
            return this;
        }

        public Builder appStoreCode(int appStoreCode) {
            sdk.setAppStoreCode(appStoreCode);
            return this;
        }

        public Builder needRateUsDialog(boolean need) {
            sdk.setNeedRateUsDlg(need);
            return this;
        }

        public Builder checkNetwork(boolean needCheck) {
            sdk.setCheckNetwork(needCheck);
            return this;
        }

        public Builder needShowNetwrokCheckingProgress(boolean need) {
            sdk.setShowCheckNetworkProgress(need);
            return this;
        }

        public Builder needDataSync(boolean need) {
            sdk.setNeedDataSync(need);
            return this;
        }

        public Builder enableRemoteConfig(boolean enabled) {
            sdk.enableRemoteConfig(enabled);
            return this;
        }

        public Builder enableAdsEvent(boolean enabled) {
            sdk.enableAdsEvent(enabled);
            return this;
        }

        public Builder needIAP(boolean need) {
            sdk.setNeedIAP(need);
            return this;
        }

        /**
         * Calls init(), which throws if this instance was already initialised.
         */
        public MkSDK build() {
            sdk.init();
            return sdk;
        }

    }

}
