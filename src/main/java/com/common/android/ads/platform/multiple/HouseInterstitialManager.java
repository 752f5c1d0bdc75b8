/*
 * Keeps a set of house interstitial ad instances built from a comma-separated list of unit ids.
 * The ids come from test-ads info in test mode; otherwise they come from manifest metadata for the
 * device type, replaced by remote config when that is non-empty. hide() builds the list once and
 * queues one request per ad on a main-thread Handler, one second apart; when the last queued
 * request has run, it starts the AdsManager queue timer. isReady() shows the first loaded,
 * unexpired ad, and the ad callbacks reload a closed ad or pass a failure on to another ad. show()
 * tears everything down and clears the singleton.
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
 * Registers itself for activity lifecycle callbacks so it can pause all ads when the app goes to
 * the background and resume them when it comes back.
 */
public class HouseInterstitialManager extends BaseAd implements AdPlatform, Application.ActivityLifecycleCallbacks{
	private static String logTag = "HouseLog";
	private List<AdUnit> adUnits = new ArrayList<AdUnit>();
	/**
	 * Holds one instance per distinct, non-empty configured id, in config order. show() sets this
	 * to null, after which hasAds() returns false.
	 */
	private List<AdInstance> ads = new ArrayList<AdInstance>();
	private static HouseInterstitialManager instance;
	private boolean initialized = false;
	/**
	 * Counts handler messages that have issued a request; the queue timer starts when this equals
	 * ads.size().
	 */
	private int readyCount = 0;

	/**
	 * Lifecycle callbacks are only registered when MkSDK already holds the Application; otherwise
	 * the pause and resume hooks below never run.
	 */
	private HouseInterstitialManager() {
		if(MkSDK.getInstance().getApplication() != null)
			MkSDK.getInstance().getApplication().registerActivityLifecycleCallbacks(this);
	}
	/**
	 * Returns the first ad in list order that still needs a request (not loaded, or loaded but
	 * expired) and whose config index differs from currentIndex, or null when no other ad needs
	 * one.
	 */
	private AdInstance findOtherReadyAd(int currentIndex){
		for(int i = 0;i < ads.size();i++){
			AdInstance ad = ads.get(i);

			// currentIndex is the position in the comma-separated config, as is getIndex(); the
			// list position differs when empty or duplicate ids were skipped.
			if((!ad.isLoaded() || ad.isExpired()) && ad.getIndex() != currentIndex)
				return ad;
		}

		return null;
	}
	/**
	 * After show() clears instance, the next call builds a new manager with empty lists and
	 * registers the lifecycle callbacks again.
	 */
	public static HouseInterstitialManager getInstance() {
		if (instance == null) {
			synchronized (HouseInterstitialManager.class) {
				if (instance == null)
					instance = new HouseInterstitialManager();
			}
		}
		return instance;
	}
	/**
	 * In test mode, only the test-ads entry is read, and adUnitId stays null if there is none.
	 * Otherwise, the metadata value for the tablet or phone key is the default, and a non-empty
	 * remote id list replaces it.
	 */
	private void loadAdUnits() {
		Context context = CustomActivityManager.getInstance().getApplicationContext();
		String adUnitId = null;
		if (AdsTools.isTestAds(context)) { // 读取测试广告
			String testAdUnitId = AdsTools.getTestAdsInfo(context, "TestAds_House_Interstital");
			if (testAdUnitId != null) {
				adUnitId = testAdUnitId;
			}
		} else {
			String metaDataKey = "";
			if (AdsTools.isTablet(context)) {
				metaDataKey = "Pad House Interstitial";
			} else {
				metaDataKey = "Phone House Interstitial";
			}
			RemoteAdsConfig rac = AdsManager.getInstance().getRemoteConfig();
			adUnitId = AdsTools.getMetaData(context,metaDataKey);
			if(rac != null){
				String remoteIds = null;
				if (AdsTools.isTablet(context)) {
					remoteIds = rac.getPadHouseUnits();
				} else {
					remoteIds = rac.getPhoneHouseUnits();
				}
				// 远程配置优先于本地配置
				if(!TextUtils.isEmpty(remoteIds)){
					adUnitId = remoteIds;
				}
			}
		}
		if(adUnitId != null){
			// Example: "a1, ,a2,a1" splits into four parts. Index 0 adds a1, index 1 is empty and
			// skipped, index 2 adds a2 with index 2, and index 3 is a duplicate and skipped. The
			// result is two ads whose indexes are 0 and 2.
			String[] adIds = adUnitId.split(",");
			if(adIds != null){
				for(int i = 0;i < adIds.length;i++){
					String id = adIds[i].trim();
					TLog.d(logTag, "Initiate: Ad unit["+i+"] = " + id);
					// 判断是否存在相同的广告id
					if (!TextUtils.isEmpty(id) && adUnits != null && !containsUnit(id)) {
						AdUnit adUnit = new AdUnit(id);
						adUnits.add(adUnit); // 缓存广告配置类

						// The builder gets the current listener, this manager as the platform to
						// call back, the shared ads list, the config index i and a load count of
						// 1.
						AdInstance ad = new AdInstance.AdInstanceBuilder(context)
								.withAdsListener(adsListener)
								.withAdPlatform(this)
								.withAdVendor(adUnit.getAdVendor())
								.withAdUnitId(adUnit.getAdUnitId())
								.withIndex(i)
								.withAdList(ads)
								.withPriority(adUnit.getAdPriority())
								.withLoadCount(1)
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
	/**
	 * init() must run first because it creates the handler used below. Ad i's message is delayed
	 * i*1000 ms, so three ads are requested at 0, 1 and 2 seconds.
	 */
	@Override
	public void hide() {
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
	 * Forwards hide() to each instance but keeps the list, handler and callbacks. It must not be
	 * called after show() has set ads to null.
	 */
	@Override
	public void destroy() {
		for(AdInstance ad : ads)
			ad.hide();
	}
	/**
	 * Ids are parsed only on the first call. The handler is created lazily on the main looper, so
	 * every queued request runs on the main thread.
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
								TLog.d(logTag, "Start House Interstitial queue timer");
								AdsManager.getInstance().startQueueTimer(8);
							}
						}
					}
				}
			};
		}	
	}
	/**
	 * Returns true as soon as any ad is loaded and not expired, and false for an empty or null
	 * list.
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
		// Resumes from an in-app activity are ignored. Before init() there are no ads to resume,
		// and an ad that is on screen is left alone.
		if(!CustomActivityManager.getInstance().resumeFromInAppActivity(activity)){
			if(initialized){
				TLog.d(logTag, "Native App Resumed,resume all interstitial ads");
				for(AdInstance ad:ads){
					if(ad != null && !ad.isShowing())
						ad.resume();
				}
			}
		}
	}
	@Override
	public void onActivityStopped(Activity activity) {
		// Only acts when the whole app is in the background, not on every activity stop.
		if(CustomActivityManager.getInstance().isAppBackground()){
			TLog.d(logTag, "App Paused,pause all interstitial ads");
			for(AdInstance ad:ads){
				if(ad != null)
					ad.pause();
			}
		}
	}
	/**
	 * Ads built later pick up the listener through withAdsListener in loadAdUnits; existing ones
	 * are updated here.
	 */
	@Override
	public void setAdsListener(AdsListener adsListener) {
		super.setAdsListener(adsListener);
		if(hasAds()){
			for (AdInstance ad : ads) {
				ad.setAdsListener(adsListener);
			}
		}
	}
	@Override
	public void load() {
		for(AdInstance ad : ads)
			ad.load();
	}
	/**
	 * Pending messages are removed first, so no staggered request runs on a destroyed ad. Then the
	 * ads are destroyed and the list is dropped. Finally the callbacks are unregistered and the
	 * singleton is cleared, so getInstance() starts over.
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
	 * Example: with ads at indexes 0 and 2, if ad 0 fails while ad 2 is not loaded, this logs
	 * "Ad_1 *Failed*,trigger to request Ad_3" and requests ad 2.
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
		// Clearing showed lets isReady() try to show an ad again instead of reporting one as
		// already on screen.
		showed = false;
		requestNextAd(adInst);
	}

	/**
	 * Returns false when nothing is loaded and fresh. It returns true while an ad is already on
	 * screen, without showing another. Otherwise it shows the first loaded, unexpired ad in list
	 * order and returns that show() result.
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
				
				// Only loaded but expired ads that come before the shown ad in the list are
				// re-requested here.
				if(ad.isLoaded() && ad.isExpired())
					ad.requestAd("Expired");
			}
		}
		
		AdsEventController.logEvent("loaded_failed");
		return false;
	}
	/**
	 * An empty id counts as already present, so it is never added. Ids are compared exactly, after
	 * trimming by the caller.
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
	 * After a close, the same ad is requested again right away so it is ready for the next show.
	 */
	private void reloadAd(AdInstance adInst){
		if(hasAds() && adInst != null){
			TLog.i(logTag, "Ad_"+(adInst.getIndex()+1)+" *Closed*,trigger to request itself one more time right now!");
			adInst.requestAd("ads_closed");
		}
	}
	@Override
	public void onAdShown(AdInstance adInst) {
		// While showed is true, isReady() returns true without calling show() on any ad.
		showed = true;
	}
	@Override
	public void onAdClosed(AdInstance adInst) {
		showed = false;
		reloadAd(adInst);
	}
	/**
	 * Load failures do nothing here; moving on to another ad happens only through onAdFailed.
	 */
	@Override
	public synchronized void onAdLoadFailed(AdInstance adInst, String errorCode) {
	}
	
	/**
	 * These remaining lifecycle hooks are empty because only resume and stop events matter to this
	 * manager.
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
