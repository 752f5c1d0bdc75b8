/*
 * Keeps one lazily created object that groups the configured rewarded ad units into
 * SingleRewardedAd objects, one per type parsed from each unit string, and drives the one whose
 * type is 1. Unit and app-id lists come from test settings or manifest meta-data, split on commas,
 * and ensureInit builds the list once, merging units of the same type into one object. hide()
 * initializes and starts a load; isReady() reports a show in progress, or starts a show when an ad
 * is loaded. show() destroys every ad, unregisters the lifecycle callbacks and clears the
 * singleton. The inherited showing flag is set and cleared through the RewardedAdCallback methods
 * that each ad calls, and main-activity pause and resume are passed on to every ad.
 */
package com.common.android.ads.platform.multiple;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.common.android.ads.i.BaseAd;
import com.common.android.ads.h.AdsListener;
import com.common.android.ads.tools.AdsTools;
import com.common.android.ads.tools.TLog;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MkSDK;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers for activity lifecycle events so ads follow the main activity, and acts as the
 * callback target of every SingleRewardedAd it builds.
 */
public class MultipleRewardedAds extends BaseAd implements Application.ActivityLifecycleCallbacks, RewardedAdCallback {

    /**
     * Set in getInstance and cleared by show(), so the next getInstance builds a fresh object
     * whose initialized flag is false.
     */
    private static MultipleRewardedAds instance;
    /**
     * Holds at most one entry per type; show() sets it to null, and the lifecycle and listener
     * methods then skip their loops.
     */
    private List<SingleRewardedAd> rewardedAds;
    private static final String TAG = "MkMultipleRewards";
    /**
     * Makes initAds run once per instance; it is never reset, so the configuration is read again
     * only after show() discards the instance.
     */
    private boolean initialized = false;

    protected MultipleRewardedAds() {
        rewardedAds = new ArrayList<>();
        // When the application is not yet available, no lifecycle callbacks are registered and
        // activity changes never pause or resume the ads.
        if (MkSDK.getInstance().getApplication() != null) {
            MkSDK.getInstance().getApplication().registerActivityLifecycleCallbacks(this);
        }
    }

    private SingleRewardedAd findAdByName(String adUnitName) {
        // Lookup goes by the parsed type, not by the exact string, so two unit strings of the same
        // type resolve to the same ad.
        int id = AdUnit.parseId(adUnitName);

        return findAdById(id);
    }

    /**
     * Scans in list order and returns the first ad whose type equals id. Ads still at type -1 are
     * skipped, so a lookup for -1 never matches; a null or empty list gives null.
     */
    private SingleRewardedAd findAdById(int id) {
        SingleRewardedAd target = null;
        if (rewardedAds == null || rewardedAds.isEmpty()) {
            return null;
        }
        for (SingleRewardedAd csAd : rewardedAds) {
            int src = csAd.getType();
            if (src == -1) {
                continue;
            }
            if (src == id) {
                target = csAd;
                break;
            }
        }
        return target;
    }

    /**
     * Test builds read TestAds_Rewarded from the test settings; otherwise the tablet or phone
     * meta-data key is chosen by device. Entries are trimmed and blank ones dropped, so " a, ,b "
     * yields [a, b]. Returns null rather than an empty array when nothing is configured or every
     * entry is blank.
     */
    private String[] loadZoneIds() {
        String[] ids = null;
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        boolean isTestVersion = AdsTools.isTestAds(context);
        String adIds = null;
        if (isTestVersion) {
            adIds = AdsTools.getTestAdsInfo(context, "TestAds_Rewarded");
        } else {
            adIds = AdsTools.getMetaData(context, AdsTools.isTablet(context) ? "Tablet_Rewarded_Zoneid" : "Phone_Rewarded_Zoneid");
        }

        if (adIds != null) {
            String[] temp = adIds.trim().split(",");
            if (temp != null) {
                List<String> list = new ArrayList<String>();
                for (String unitId : temp) {
                    if (!TextUtils.isEmpty(unitId.trim())) {
                        list.add(unitId.trim());
                    }
                }
                if (!list.isEmpty()) {
                    ids = list.toArray(new String[list.size()]);
                }
            }
        }
        return ids;
    }

    /**
     * Parses the same way as loadZoneIds. The app ids are later matched to units by type and
     * handed to removeAdUnit.
     */
    private String[] loadAppIds() {
        String[] ids = null;
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        boolean isTestVersion = AdsTools.isTestAds(context);
        String adIds = null;
        if (isTestVersion) {
            adIds = AdsTools.getTestAdsInfo(context, "TestAds_RewardedAppid");
        } else {
            adIds = AdsTools.getMetaData(context, "Rewarded AppID");
        }

        if (adIds != null) {
            String[] temp = adIds.trim().split(",");
            if (temp != null) {
                List<String> list = new ArrayList<String>();
                for (String unitId : temp) {
                    if (!TextUtils.isEmpty(unitId.trim())) {
                        list.add(unitId.trim());
                    }
                }
                if (!list.isEmpty()) {
                    ids = list.toArray(new String[list.size()]);
                }
            }
        }
        return ids;
    }

    /**
     * Creates the object on the first call, taking the class lock only while the field is still
     * null.
     */
    public static MultipleRewardedAds getInstance() {
        if (instance == null) {
            synchronized (MultipleRewardedAds.class) {
                if (instance == null) {
                    instance = new MultipleRewardedAds();
                }
            }
        }
        return instance;
    }

    /**
     * For each unit it finds the app id of the same type, then builds a new ad for an unseen type
     * or adds the unit to the existing ad. Either way the matched app id goes to removeAdUnit. A
     * new ad's id is the list size before insertion, so ids run 0, 1, 2 in creation order.
     */
    private void initAds() {
        String[] adIds = loadZoneIds();
        String[] adAppIds = loadAppIds();
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (adIds != null && adIds.length > 0) {
            String appId = null;
            for (int index = 0; index < adIds.length; index++) {
                String id = adIds[index];
                if (adAppIds != null) {
                    appId = findMatchingId(adAppIds, AdUnit.parseId(id));
                }
                if (!hasAd(id)) {//new
                    // The builder gives the ad the current listener and this object as its
                    // callback, so ad events reach both the app and the showing flag.
                    SingleRewardedAd newItem = new SingleRewardedAd.Builder(context)
                            .setId(rewardedAds.size())
                            .addAdUnit(id)
                            .removeAdUnit(appId)
                            .setListener(adsListener)
                            .setCallback(this)
                            .setRewardAds(rewardedAds)
                            .build();
                    rewardedAds.add(newItem);
                } else {
                    SingleRewardedAd ad = findAdByName(id);
                    if (ad != null) {
                        ad.addAdUnit(id);
                        ad.removeAdUnit(appId);
                    }
                }
            }
            TLog.d(TAG, "Rewards objects count = " + rewardedAds.size());
        }
    }

    /**
     * True when an ad of the same type exists, even if this exact unit string was never added.
     */
    private boolean hasAd(String adUnit) {
        SingleRewardedAd ad = findAdByName(adUnit);
        boolean hasAd = false;
        if (ad != null) {
            hasAd = true;
        }
        return hasAd;
    }

    /**
     * Returns the first entry whose parsed type equals zoneId. Entries that parse to -1 never
     * match, and a null or empty array or no match gives null.
     */
    private String findMatchingId(String[] ids, int zoneId) {
        String matchAdId = null;
        if (ids != null && ids.length > 0) {
            for (String adId : ids) {
                int id = AdUnit.parseId(adId);
                if (id != -1 && id == zoneId) {
                    matchAdId = adId;
                    break;
                }
            }
        }

        return matchAdId;
    }

    /**
     * Tears down the group: each ad is destroyed, the list dropped and the callbacks unregistered.
     * Clearing the singleton makes the next getInstance and hide() start over from the
     * configuration.
     */
    @Override
    public void show() {
        if (rewardedAds != null && !rewardedAds.isEmpty()) {
            for (SingleRewardedAd ad : rewardedAds) {
                ad.destroy();
            }
            rewardedAds.clear();
            rewardedAds = null;
        }
        if (MkSDK.getInstance().getApplication() != null) {
            MkSDK.getInstance().getApplication().unregisterActivityLifecycleCallbacks(this);
        }
        instance = null;
    }

    /**
     * Initializes on first use, then asks the type-1 ad to load unless it already holds a loaded
     * ad. requestAd does nothing while that ad is paused.
     */
    @Override
    public void hide() {
        ensureInit();
        SingleRewardedAd ad = findAdById(1);
        if (ad == null || ad.isAdReady()) {
            return;
        }
        ad.requestAd();
    }

    /**
     * Rewarded ads load through hide() and reload themselves; teardown is show().
     */
    @Override
    public void load() {
    }

    @Override
    public void destroy() {
    }

    /**
     * Sent by the six-second show timeout in SingleRewardedAd when the video never opened, so
     * isReady stops reporting a show.
     */
    @Override
    public void onAdDismissed(int position) {
        showing = false;
    }

    /**
     * Public so a caller can build the ad list before the first hide(); later calls do nothing.
     */
    public void ensureInit() {
        if (!initialized) {
            initAds();
            initialized = true;
        }
    }

    /**
     * Only the main activity counts. Pausing marks each ad inactive, so requestAd refuses and a
     * failed load waits for resume instead of retrying.
     */
    @Override
    public void onActivityPaused(Activity activity) {
        if (rewardedAds != null && CustomActivityManager.getInstance().isMainActivity(activity)) {
            TLog.d(TAG, "Mainactivity Remued,pauseƒ all rewarded ads");
            for (SingleRewardedAd ad : rewardedAds) {
                ad.pause();
            }
        }
    }

    /**
     * Marks every ad active again, so a retry that is waiting for resume loads at its next check.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        if (rewardedAds != null && CustomActivityManager.getInstance().isMainActivity(activity)) {
            TLog.d(TAG, "Mainactivity Remued,resume all rewarded ads");
            for (SingleRewardedAd ad : rewardedAds) {
                ad.resume();
            }
        }
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * Called when show() is invoked and again when the video opens, so showing stays true from the
     * show attempt until a finish or a dismissal.
     */
    @Override
    public void onAdShowing(int position) {
        showing = true;
    }

    /**
     * While showing, returns true without touching any ad. Otherwise, if the type-1 ad is loaded,
     * it calls showAd and returns that result, so a true result also means a show was started; a
     * missing or unloaded ad gives false.
     */
    @Override
    public boolean isReady() {
        boolean isReady = false;
        if (showing) {
            isReady = true;
        } else {
            SingleRewardedAd ad = findAdById(1);
            if (ad == null || !ad.isAdReady()) {
                isReady = false;
            } else {
                isReady = ad.showAd();
            }
        }
        return isReady;
    }

    /**
     * Passes the listener to the base class and to every ad already built.
     */
    @Override
    public void setAdsListener(AdsListener adsListener) {
        super.setAdsListener(adsListener);
        if (rewardedAds != null && !rewardedAds.isEmpty()) {
            for (SingleRewardedAd ad : rewardedAds) {
                ad.setAdsListener(adsListener);
            }
        }
    }

    @Override
    public void onReloadRequest(int type, String message) {
        SingleRewardedAd ad = findAdById(type);
        if (ad != null) {
            int position = ad.getId();
        }
    }

    @Override
    public void onAdLoadedRetry(int position) {

    }

    @Override
    public void onAdLoaded(int position) {

    }

    @Override
    public void onAdStarted() {

    }

    @Override
    public void onAdStopped() {

    }

    /**
     * Sent 300 ms after the video closes, just before that ad requests its next load.
     */
    @Override
    public void onAdFinished(int position) {
        showing = false;
    }
}
