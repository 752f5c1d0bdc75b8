/*
 * Keeps a set of interstitial ad instances built from a comma-separated list of unit ids. The ids
 * come from test-ads info in test mode; otherwise they come from phone or pad metadata, replaced
 * by a non-empty remote list. hide() builds the list once, then posts one request per ad to a
 * main-thread Handler, one second apart, and starts the AdsManager queue timer once every ad has
 * been requested. isReady() shows the first loaded, unexpired ad. Close and failure callbacks
 * trigger reloads, and show() destroys the ads, unregisters callbacks and clears the singleton.
 */
package com.common.android.ads.platform.multiple;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.common.android.ads.AdsManager;
import com.common.android.ads.RemoteAdsConfig;
import com.common.android.ads.i.AdsEventController;
import com.common.android.ads.i.BaseAd;
import com.common.android.ads.h.AdsListener;
import com.common.android.ads.tools.AdsTools;
import com.common.android.ads.tools.TLog;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MkSDK;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to activity lifecycle events so ads are paused in the background and resumed in the
 * foreground.
 */
public class InterstitialManager extends BaseAd implements AdPlatform, Application.ActivityLifecycleCallbacks{
	private static String logTag = "InterstitialLog";
	private List<AdUnit> adUnits = new ArrayList<AdUnit>();
	/**
	 * Holds one instance per distinct, non-empty id, in the order the ids are configured. It is
	 * set to null by show().
	 */
	private List<AdInstance> ads = new ArrayList<AdInstance>();
	private static InterstitialManager instance;
	private boolean initialized = false;
	/**
	 * Incremented once per handled request message and compared with ads.size() to start the queue
	 * timer once.
	 */
	private int readyCount = 0;

	/**
	 * Without an Application in MkSDK, no lifecycle callbacks are registered, so pause and resume
	 * never happen automatically.
	 */
	private InterstitialManager() {
		if(MkSDK.getInstance().getApplication() != null)
			MkSDK.getInstance().getApplication().registerActivityLifecycleCallbacks(this);
	}
	
	/**
	 * Returns the first ad other than currentIndex that is not loaded or has expired, or null.
	 * currentIndex is a config index, so it is compared with each ad's own getIndex().
	 */
	private AdInstance findOtherReadyAd(int currentIndex){
		for(int i = 0;i < ads.size();i++){
			AdInstance ad = ads.get(i);
			if((!ad.isLoaded() || ad.isExpired()) && ad.getIndex() != currentIndex)
				return ad;
		}
		return null;
	}
	/**
	 * Once show() sets instance to null, the next call creates a fresh manager and registers the
	 * callbacks again.
	 */
	public static InterstitialManager getInstance() {
		if (instance == null) {
			synchronized (InterstitialManager.class) {
				if (instance == null)
					instance = new InterstitialManager();
			}
		}
		return instance;
	}
	/**
	 * Remote ids win over metadata only when non-empty. In test mode, a missing test entry leaves
	 * adUnitId null, so no ads are built.
	 */
	private void loadAdUnits() {
		Context context = CustomActivityManager.getInstance().getApplicationContext();
		String adUnitId = null;
		if (AdsTools.isTestAds(context)) { // 读取测试广告
			String testAdUnitId = AdsTools.getTestAdsInfo(context, "TestAds_Interstital");

			if (testAdUnitId != null) {
				adUnitId = testAdUnitId;
			}
		} else {
			String metaDataKey = "";
			if (AdsTools.isTablet(context)) {
				metaDataKey = "Pad Interstitial";
			} else {
				metaDataKey = "Phone Interstitial";
			}
			RemoteAdsConfig rac = AdsManager.getInstance().getRemoteConfig();
			adUnitId = AdsTools.getMetaData(context,metaDataKey);
			if(rac != null){
				String remoteIds = null;
				if (AdsTools.isTablet(context)) {
					remoteIds = rac.getPadUnits();
				} else {
					remoteIds = rac.getPhoneUnits();
				}
				// 远程配置优先于本地配置
				if(!TextUtils.isEmpty(remoteIds)){
					adUnitId = remoteIds;
				}
			}
		}
		if(adUnitId != null){
			String[] adIds = adUnitId.split(",");
			if(adIds != null){
				// The index given to each ad is its position in the split string, so skipped empty
				// or duplicate ids leave gaps. For "x,,y", the two ads get indexes 0 and 2.
				for(int i = 0;i < adIds.length;i++){
					String id = adIds[i].trim();
					TLog.d(logTag, "Initiate: Ad unit["+i+"] = " + id);
					// 判断是否存在相同的广告id
					if (!TextUtils.isEmpty(id) && adUnits != null && !containsUnit(id)) {
						AdUnit adUnit = new AdUnit(id);
						adUnits.add(adUnit); // 缓存广告配置类

						// Unlike the house builder call, no load count is set here, so
						// AdInstance's default applies.
						AdInstance ad = new AdInstance.AdInstanceBuilder(context)
								.withAdsListener(adsListener)
								.withAdPlatform(this)
								.withAdVendor(adUnit.getAdVendor())
								.withAdUnitId(adUnit.getAdUnitId())
								.withIndex(i)
								.withPriority(adUnit.getAdPriority())
								.withAdList(ads)
								.build();
						ads.add(ad);
					}
				}
			}
		}
	}
	private boolean hasAds(){
		return ads != null && !ads.isEmpty();
	}
	@Override
	public void hide() {
		// init() has to come first because the handler is created there. With four ads, requests
		// are sent at 0, 1, 2 and 3 seconds.
		init();
		if(hasAds()){
			// 每个广告间隔1秒依次请求
			for(int i = 0;i < ads.size();i++){
				Message msg = handler.obtainMessage();
				msg.obj = ads.get(i);
				msg.what = 60101;
				int intervalMs = i*1000;
				handler.sendMessageDelayed(msg, intervalMs);
			}
		}
	}
	/**
	 * Forwards hide() to each instance and leaves the list, handler and callbacks in place. It
	 * requires ads to be non-null.
	 */
	@Override
	public void destroy() {
		for(AdInstance ad : ads)
			ad.hide();
	}
	/**
	 * Safe to call repeatedly: ids are parsed only once, and the handler is built only if missing.
	 * Requests always run on the main looper.
	 */
	public void init(){
		if(!initialized){
			loadAdUnits();
			initialized = true;
		}
		if(handler == null){
			handler = new Handler(Looper.getMainLooper()){
				@Override
				public void handleMessage(Message message) {
					super.handleMessage(message);
					if(message.what == 60101){
						Object content = message.obj;
						if(content instanceof AdInstance){
							AdInstance ad = (AdInstance) message.obj;
							ad.requestAd("initiate");
							readyCount++;
							// 所有广告都已发起请求后启动队列计时器
							if(ads != null && readyCount == ads.size()){
								TLog.d(logTag, "Start Interstitial queue timer");
								AdsManager.getInstance().startQueueTimer(4);
							}
						}
					}
				}
			};
		}	
	}
	/**
	 * Returns true for the first loaded, unexpired ad found, and false when the list is empty or
	 * null.
	 */
	public boolean hasReadyAd(){
		if(hasAds()){
			for(int i = 0;i < ads.size();i++){
				AdInstance ad = ads.get(i);
				if(ad.isLoaded() && !ad.isExpired())
					return true;
			}
		}
		return false;
	}
	@Override
	public void onActivityResumed(Activity activity) {
		// Only resumes when the resume did not come from an in-app activity and init() has run,
		// and skips any ad that is being shown.
		if(!CustomActivityManager.getInstance().resumeFromInAppActivity(activity)){
			if(initialized){
				TLog.d(logTag, "Native App Resumed,resume all interstitial ads");
				for(AdInstance ad:ads){
					if(!ad.isShowing()) ad.resume(); 
				}
			}
		}
	}
	@Override
	public void onActivityStopped(Activity activity) {
		// Pauses every ad only once the app as a whole is backgrounded.
		if(CustomActivityManager.getInstance().isAppBackground()){
			TLog.d(logTag, "App Paused,pause all interstitial ads");
			for(AdInstance ad:ads){
				ad.pause(); 
			}
		}
	}
	/**
	 * Updates the base listener for ads built later by loadAdUnits and pushes it to every existing
	 * ad.
	 */
	@Override
	public void setAdsListener(AdsListener adsListener) {
		super.setAdsListener(adsListener);
		if(hasAds()){
			for (AdInstance ad : ads)
				ad.setAdsListener(adsListener);
		}
	}
	@Override
	public void load() {
		for(AdInstance ad : ads)
			ad.load();
	}
	/**
	 * Message removal comes first, so a queued request cannot reach an ad destroyed just below.
	 */
	@Override
	public void show() {
		if (handler != null)
			handler.removeCallbacksAndMessages(null);
		if (ads != null) {
			for (AdInstance ad : ads) {
				ad.destroy();
			}
			ads.clear();
			ads = null;
		}
		if(MkSDK.getInstance().getApplication() != null)
			MkSDK.getInstance().getApplication().unregisterActivityLifecycleCallbacks(this);
		instance = null;
	}
	/**
	 * Example: if the ad at index 1 fails and the ad at index 0 is not loaded, the ad at index 0
	 * is requested and the log reads Ad_2 then Ad_1.
	 */
	private void requestNextAd(AdInstance adInst){
		if(hasAds() && adInst != null){
			AdInstance nextAd = findOtherReadyAd(adInst.getIndex());
			if(nextAd != null && (!nextAd.isLoaded() || nextAd.isExpired())){
				TLog.d(logTag, "Ad_"+(adInst.getIndex()+1)+" *Failed*,trigger to request Ad_"+(nextAd.getIndex()+1));
				nextAd.requestAd("show time out, request next ad_"+(nextAd.getIndex()+1));
			}
		}
	}
	@Override
	public void onAdFailed(AdInstance adInst) {
		// Resetting showed lets the next isReady() call try to show an ad rather than return true
		// at once.
		showed = false;
		requestNextAd(adInst);
	}
	/**
	 * Returns false without logging when no ad is ready. It returns true without showing anything
	 * while an ad is on screen. Otherwise it shows the first loaded, unexpired ad and logs either
	 * success or "loaded_failed".
	 */
	@Override
	public boolean isReady() {
		if(!hasReadyAd()) return false;
		if(showed){
			AdsEventController.logEvent("show_exist");
			return true;
		}
		if(hasAds()){
			for(int i = 0;i < ads.size();i++){
				AdInstance ad = ads.get(i);

				if(ad != null && ad.isLoaded() && !ad.isExpired()){	
					boolean success = ad.show();
					if(!success)
						AdsEventController.logEvent("loaded_failed");
					else
						AdsEventController.logEvent(null);
					return success;
				}
				// Expired ads met before the first usable one are re-requested while the loop
				// continues.
				if(ad.isLoaded() && ad.isExpired())
					ad.requestAd("Expired");
			}
		}
		// Reached only when the loop finds no loaded, unexpired ad.
		AdsEventController.logEvent("loaded_failed");
		return false;
	}
	/**
	 * Treats an empty id as a duplicate, so it is rejected too. Otherwise it is an exact string
	 * match against each cached unit.
	 */
	private boolean containsUnit(String adUnitId){
		if(TextUtils.isEmpty(adUnitId)) return true;
		if(adUnits != null){
			int s = adUnits.size();
			for(int i = 0;i < s;i++){
				AdUnit au = adUnits.get(i);
				if(au != null && adUnitId.equals(au.getAdUnitId()))
					return true;
			}
		}
		return false;
	}
	/**
	 * The closed ad is requested again at once, so the slot refills without waiting for the queue
	 * timer.
	 */
	private void reloadAd(AdInstance adInst){
		if(hasAds() && adInst != null){
			TLog.i(logTag, "Ad_"+(adInst.getIndex()+1)+" *Closed*,trigger to request itself one more time right now!");
			adInst.requestAd("ads_closed");
		}
	}

	@Override
	public void onAdShown(AdInstance adInst) {
		// Keeps isReady() returning true until a close or failure callback clears the flag.
		showed = true;
	}
	@Override
	public void onAdClosed(AdInstance adInst) {
		showed = false;
		reloadAd(adInst);
	}

	@Override
	public synchronized void onAdLoadFailed(AdInstance adInst, String errorCode) {
		
	}
	
	/**
	 * Empty overrides required by ActivityLifecycleCallbacks.
	 */
	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		
	}
	@Override
	public void onActivityDestroyed(Activity activity) {
		
	}
	@Override
	public void onActivityPaused(Activity activity) {
		
	}
	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
		
	}
	@Override
	public void onActivityStarted(Activity activity) {
		
	}

}
