/*
 * Keeps a list of rectangle ad views built from a comma-separated id list (test-ads info, or
 * metadata for the device type) and refreshes all of them on a repeating schedule. hide() runs on
 * the UI thread: it sets things up once, which builds the rects and handler and schedules the
 * first refresh, and then requests every rect. A java.util.Timer task fires after
 * refreshIntervalMs and posts a message to the main-thread handler. The handler requests every
 * rect and schedules the next run. show() and load() stop the timer, and load() also destroys the
 * rects and clears the singleton.
 */
package com.common.android.ads.platform.multiple;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.common.android.ads.i.BaseRect;
import com.common.android.ads.h.AdsListener;
import com.common.android.ads.tools.AdsTools;
import com.common.android.ads.tools.TLog;
import com.common.android.analyticscenter.utils.BaseApplication;
import com.common.android.utils.CustomActivityManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as the rect lifecycle listener in the constructor, so onResumed and onPaused
 * reach every rect.
 */
public class MultipleRectManager extends BaseRect implements BaseRect.RectLifecycleListener{
	private static String logTag = "MkMultipleRects";
	private List<SingleRect> rects = new ArrayList<SingleRect>();
	private static MultipleRectManager instance;
	private boolean initialized = false;
	private List<SingleRect> showingRects = new ArrayList<SingleRect>();
	/**
	 * Read by initOnce and after every refresh; 10 * 1000 gives one refresh every 10 seconds.
	 */
	protected int refreshIntervalMs = 10 * 1000;
	private Timer refreshTimer = null;

	protected MultipleRectManager(){
		setRectListener(this);
	}
	public static MultipleRectManager getInstance() {
		if (instance == null) {
			synchronized (MultipleRectManager.class) {
				if (instance == null)
					instance = new MultipleRectManager();
			}
		}
		return instance;
	}
	/**
	 * Rects are built with the current listener and their position in the split string. Duplicates
	 * are dropped only as far as SingleRect's equals() considers two rects equal.
	 */
	private void loadRects() {
		Context context = CustomActivityManager.getInstance().getApplicationContext();
		String adUnitId = null;
		
		if (AdsTools.isTestAds(context)) { // 读取测试广告
			String testAdUnitId = AdsTools.getTestAdsInfo(context, "TestAds_Rect");
			if (testAdUnitId != null) {
				adUnitId = testAdUnitId;
			}
		} else {
			String metaDataKey = "";
			if (AdsTools.isTablet(context)) {
				metaDataKey = "Pad Rect";
			} else {
				metaDataKey = "Phone Rect";
			}
			adUnitId = AdsTools.getMetaData(context,metaDataKey);
			
		}
		if(adUnitId != null){
			String[] adIds = adUnitId.split(",");
			if(adIds != null){
				for(int i = 0;i < adIds.length;i++){
					String id = adIds[i].trim();
					TLog.d(logTag, "adunit ["+i+"] = " + id);
					if (!TextUtils.isEmpty(id)) {
						AdUnit adUnit = new AdUnit(id);
						SingleRect rect = new SingleRect.Builder(context)
						   .withAdsListener(adsListener)
						   .withAdVendor(adUnit.getAdVendor())
						   .withAdUnitId(adUnit.getAdUnitId())
						   .withIndex(i)
						   .build();
						if(rects != null && !rects.contains(rect))
							rects.add(rect);
					}
				}
			}
		}
	}
	private void createHandler(){
		if (handler == null) {
			// The handler lives on the main looper, so the refresh work posted from the timer
			// thread runs on the main thread.
			handler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					// 定时刷新所有广告，然后重新计时
					if (msg.what == 131073) {
						for (SingleRect rect : rects) {
							// A rect found in showingRects has its loaded state reset before being
							// requested again.
							if(containsRect(showingRects, rect)){
								rect.resetLoaded();
								TLog.d(logTag, "Ad_"+(rect.getIndex()+1)+" is showing,prepare to refresh directly,ad id = "+rect.getAdUnitId());
							}
							rect.requestAd();
						}
						scheduleRefresh(refreshIntervalMs);
					}
				}
			};
		}
	}
	@Override
	public void pause() {
		if(rects != null && !rects.isEmpty()){
			for(SingleRect rect:rects){
				if(rect != null) rect.recover();
			}
		}
		createHandler();
	}
	@Override
	public void destroy() {
		if(rects != null && !rects.isEmpty()){
			for(SingleRect rect:rects){
				if(rect != null) rect.removeFromParent();
			}
		}
	}
	/**
	 * Shares the object lock with scheduleRefresh, so a stop and a reschedule cannot interleave.
	 * The reference is nulled because a cancelled Timer cannot schedule again.
	 */
	protected synchronized void stopRefreshTimer() {
		if (refreshTimer != null) {
			refreshTimer.purge();
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}
	/**
	 * The handler is created before the first refresh is scheduled, because the timer task posts
	 * to it.
	 */
	protected void initOnce(){
		if(!initialized){
			loadRects();
			createHandler();
			scheduleRefresh(refreshIntervalMs);
			initialized = true;
		}
	}
	/**
	 * Stops refreshing, but initialized stays true, so a later hide() requests the rects without
	 * restarting the timer.
	 */
	@Override
	public void show() {
		if(rects != null && !rects.isEmpty()){
			for(SingleRect rect:rects){
				if(rect != null) rect.interrupt();
			}
		}
		stopRefreshTimer();
	}
	@Override
	public void hide() {
		BaseApplication.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				initOnce();
				if(rects != null && !rects.isEmpty()){
					for(SingleRect rect:rects){
						rect.requestAd();
					}
				}
			}
		});
	}
	@Override
	public void setAdsListener(AdsListener adsListener) {
		super.setAdsListener(adsListener);
		if(rects != null && !rects.isEmpty()){
			for(SingleRect rect:rects){
				rect.setAdsListener(adsListener);
			}
		}
	}
	@Override
	public void load() {
		destroy();
		if(rects != null && !rects.isEmpty()){
			for(SingleRect rect:rects)
				rect.destroy();
			rects.clear();
		}
		stopRefreshTimer();
		instance = null;
	}
	@Override
	public void onResumed(Activity activity) {
		if(rects != null && !rects.isEmpty()){
			for(SingleRect rect:rects){
				rect.resume();
			}
		}
	}
	private boolean containsRect(List<SingleRect> rectList,SingleRect targetRect){
		return rectList.contains(targetRect);
	}
	@Override
	public void onPaused(Activity activity) {
		if(rects != null && !rects.isEmpty()){
			for(SingleRect rect:rects){
				rect.pause();
			}
		}
	}
	/**
	 * Any existing timer is cancelled first, so only one refresh is ever pending. The log uses
	 * integer division: 10000 ms prints as 10 s.
	 */
	protected synchronized void scheduleRefresh(int intervalMs) {
		stopRefreshTimer();
		TLog.d(logTag, "will try to refresh all ads after " + intervalMs / 1000 + " s");
		refreshTimer = new Timer();
		refreshTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(131073);
			}
		}, intervalMs);
	}
	
	
}
