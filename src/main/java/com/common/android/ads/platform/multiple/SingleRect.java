/*
 * Self-loading 300 by 250 rectangle ad view that gates, retries and refreshes its own requests.
 * Every request goes through requestAd, which refuses it while an ad is loaded, a load is in
 * flight, a retry is queued, the view is paused or AdsManager reports ads interrupted. Only vendor
 * value 1 then loads through PublisherAdView. Load callbacks update the pending count and loaded
 * flag and notify the AdsListener. A failure queues a retry on a main-looper handler, and a
 * Timer-driven refresh reloads while the ad is marked shown. interrupt and destroy cancel the
 * timers and drop the handler, and recover rebuilds it.
 */
package com.common.android.ads.platform.multiple;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.common.android.ads.AdError;
import com.common.android.ads.AdType;
import com.common.android.ads.AdsManager;
import com.common.android.ads.h.AdsListener;
import com.common.android.ads.i.AdsEventController;
import com.common.android.ads.tools.TLog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SingleRect extends RelativeLayout {

    private Context context;
    private static String TAG = SingleRect.class.getSimpleName();
    private String adUnitId;
    private FrameLayout adViewParent;
    private LinearLayout container;


    private int adVendor;

    private List<SingleRect> singleRectContainer;

    /**
     * Zero-based position; logs print it plus one, so index 0 appears as Ad_1.
     */
    private int index = -1;
    protected AdsListener adsListener;
    private MultipleRectManager manager;
    /**
     * Starts true, so requests are allowed before any resume call.
     */
    private boolean resumed = true;
    /**
     * Set from outside through setShowed; it gates refresh reloads and the ads_showed event.
     */
    boolean showed = false;

    private RectAdListener listener = new RectAdListener();
    private PublisherAdView adView;

    /**
     * Loads in flight: raised by loadAd and lowered by the load callbacks and by a synchronous
     * failure. Any value above 0 blocks new requests.
     */
    protected int pendingRequests = 0;
    private boolean loaded = false;
    /**
     * True from scheduleRetry until the retry runs or the timers are cancelled; while it is set,
     * other requests are refused.
     */
    private boolean reloadScheduled = false;
    protected Handler handler = null;
    protected Runnable reloadTask = null;

    /**
     * Purges and cancels the refresh Timer and clears the field so scheduleRefresh starts from a
     * fresh one.
     */
    protected synchronized void cancelRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.purge();
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * Leaves the refresh timer alone; interrupt calls cancelRefreshTimer separately. Dropping the
     * handler means scheduleRetry and the refresh task do nothing until initHandlers runs again.
     */
    public synchronized void cancelTimers() {

        if (retryTimer != null) {
            retryTimer.purge();
            retryTimer.cancel();
            retryTimer = null;
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        // Cleared so a retry that was queued but then removed no longer blocks requests.
        reloadScheduled = false;
    }

    /**
     * Cancels the retry timer and queued messages, then destroys the ad view; the listener is
     * dropped so late callbacks notify no one.
     */
    public synchronized void destroy() {
        cancelTimers();

        if (adView != null) {
            adView.destroy();
            adView = null;
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        adsListener = null;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public int getAdVendor() {
        return adVendor;
    }

    /**
     * Returns the PublisherAdView only for vendor value 1; it returns null for other vendors, and
     * also before the first load creates the view.
     */
    public View getAdView() {
        View ret = null;


        if(getAdVendor() == 1) {
            ret = adView;
        }

        return ret;
    }

    public FrameLayout getAdViewParent() {
        return adViewParent;
    }

    public AdsListener getAdsListener() {
        return adsListener;
    }

    public int getIndex() {
        return index;
    }

    public MultipleRectManager getManager() {
        return manager;
    }

    public List<SingleRect> getSingleRectContainer() {
        return singleRectContainer;
    }

    /**
     * Always false, so a loaded ad keeps refusing requests until resetLoaded clears the flag.
     */
    public boolean isExpired() {
        return false;
    }

    /**
     * Both the layout and the ad view use the application context; initHandlers prepares the
     * handler and retry task before any request.
     */
    protected SingleRect(Context context) {
        super(context.getApplicationContext());
        this.context = context.getApplicationContext();
        initHandlers();
    }


    private void cleanupRect() {
    }

    /**
     * The view is created on first load, and the count rises before the call so the callbacks that
     * decrement it have a matching increment.
     */
    private void loadAd() {
        if (adView == null) {
            createAdView();
        }
        pendingRequests++;
        PublisherAdRequest request = new PublisherAdRequest.Builder().build();
        try {
            adView.loadAd(request);
        } catch (Exception e) {
            // A synchronous failure is reported and no longer counts as in flight, so a later
            // request is not refused as loading.
            pendingRequests--;
            if (adsListener != null) {
                adsListener.onAdsFailed(AdType.AdTypeRectAds, AdError.NETWORK_INVALID_STATE);
            }
        }
    }

    /**
     * Fixes the ad size at 300 by 250 and routes all SDK events to RectAdListener before the view
     * joins its container.
     */
    protected void createAdView() {
        adView = new PublisherAdView(context);
        adView.setAdSizes(new AdSize(300,250));
        adView.setAdUnitId(adUnitId);
        adView.setAdListener(listener);
        createContainer();
        if(container != null) {
            container.addView(adView);
        }
    }

    /**
     * Stops retries, queued messages and refresh. An in-flight load still completes, but if it
     * fails it queues no retry, since the handler is gone.
     */
    public void interrupt() {
        cancelTimers();
        cancelRefreshTimer();
        TLog.d(TAG, "Ad_" + (getIndex() + 1) + " already be interrupted. Ad Unit id =" + getAdUnitId());
    }

    public boolean isResumed() {
        return resumed;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isShowed() {
        return showed;
    }

    /**
     * Marks the view paused so requests are refused, and pauses the SDK view only for vendor value
     * 1.
     */
    public void pause() {
        resumed = false;
        TLog.d(TAG, "Ad_" + (getIndex() + 1) + " <-pause->");

        if(getAdVendor() == 1) {
            if(adView != null) {
                adView.pause();
            }
        }
    }

    /**
     * Clears the retry flag first; otherwise shouldCancelRequest would refuse this request as a
     * retry already running.
     */
    public synchronized boolean retryRequest() {

        TLog.d(TAG, "Ad_" + (getIndex() + 1) + " is picked from request queue,will try to send new request." +
                "Ad Unit id =" + getAdUnitId());
        reloadScheduled = false;

        return requestAd();
    }

    /**
     * Returns true when the request passed the checks, even if the vendor is not 1 and nothing was
     * loaded.
     */
    public synchronized boolean requestAd() {

        if (shouldCancelRequest()) {
            return false;
        }

        TLog.d(TAG, "sending a request to load Ad....." + "Ad Unit id =" + getAdUnitId());

        if(getAdVendor() == 1) {
            loadAd();
        }

        return true;
    }

    /**
     * Asks for an ad and then recreates the handler and retry task that interrupt discarded;
     * refresh is not rescheduled here.
     */
    public void recover() {
        requestAd();
        initHandlers();
        TLog.d(TAG, "Ad_" + (getIndex() + 1) + " already be recovery. Ad Unit id =" + getAdUnitId());

    }

    /**
     * A view can have only one parent, so callers detach it here before adding it to another
     * layout.
     */
    public synchronized void removeFromParent() {
        if (getParent() != null) {
            TLog.d(TAG, "Rect mParent = " + getParent());
            ViewGroup mParent = (ViewGroup) getParent();
            mParent.removeView(this);
        }
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdVendor(int adVendor) {
        this.adVendor = adVendor;
    }

    public void setAdViewParent(FrameLayout adViewParent) {
        this.adViewParent = adViewParent;
    }

    public void setAdsListener(AdsListener listener) {
        this.adsListener = listener;

    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setManager(MultipleRectManager manager) {
        this.manager = manager;
    }

    public void setShowed(boolean showed) {
        this.showed = showed;
    }

    public void setSingleRectContainer(List<SingleRect> singleRectContainer) {
        this.singleRectContainer = singleRectContainer;
    }

    /**
     * Clearing loaded lets the next requestAd pass the loaded check.
     */
    public void resetLoaded() {
        loaded = false;

        cleanupRect();
    }

    /**
     * Fills in a single SingleRect through its setters; build returns that same object each time
     * it is called.
     */
    public static class Builder {

        private SingleRect rect;

        public Builder(Context context) {
            rect = new SingleRect(context);
        }

        public Builder withAdVendor(int adVendor) {
            rect.setAdVendor(adVendor);
            return this;
        }

        public Builder withIndex(int i) {
            rect.setIndex(i);
            return this;
        }

        public Builder withAdUnitId(String adUnitId) {
            rect.setAdUnitId(adUnitId);
            return this;
        }


        public Builder withAdsListener(AdsListener listener) {
            rect.setAdsListener(listener);
            return this;
        }

        public SingleRect build() {
            TLog.d(TAG, "this ＝ " + rect);
            return rect;
        }

    }


    /**
     * Resumes the SDK view for vendor 1, then requests only when nothing is loaded; a loaded ad is
     * kept.
     */
    public void resume() {
        resumed = true;
        TLog.d(TAG, "Ad_" + (getIndex() + 1) + " <-resume->");

        if(getAdVendor() == 1) {

            if(adView != null) {
                adView.resume();
            }
        }

        if (!isLoaded() || isExpired()) {
            if (isExpired()) {

                resetLoaded();
                TLog.e(TAG, "Ad_" + (getIndex() + 1) + " is expired,reload again..." + "Ad Unit id = " + getAdUnitId());
            }

            requestAd();
        }
    }

    /**
     * Checks run in order and the first match logs its reason. For example, a paused view with a
     * load in flight is reported as loading.
     */
    private boolean shouldCancelRequest() {
        if (isLoaded() && !isExpired()) {
            TLog.d(TAG, "Ad_" + (getIndex() + 1) + " already loaded," + "will cancel new request." +
                    "Ad Unit id =" + getAdUnitId());
            return true;
        }

        if (pendingRequests > 0) {
            TLog.d(TAG, "Ad_" + (getIndex() + 1) + " is loading," +
                    "will cancel new request." + "Ad Unit id =" + getAdUnitId());
            return true;
        }

        if (reloadScheduled) {
            TLog.d(TAG, "Ad_" + (getIndex() + 1) + "'s self-reload mechanism is running," +
                    " will cancel new request," + "Ad Unit id =" + getAdUnitId());
            return true;
        }

        if (!isResumed()) {
            TLog.d(TAG, "Ad_" + (getIndex() + 1) + " is paused," +
                    " will cancel new request," + "Ad Unit id =" + getAdUnitId());
            return true;
        }

        if (AdsManager.getInstance().isAdsInterrupted()) {
            TLog.d(TAG, "Ad_" + (getIndex() + 1) + " is interrupted," +
                    " will cancel new request," + "Ad Unit id =" + getAdUnitId());
            return true;
        }

        return false;
    }

    /**
     * Runs once. The WRAP_CONTENT size is replaced by 300 by 250 dp converted to pixels, so at
     * density 2.0 the container is 600 by 500 px.
     */
    private void createContainer() {
        if(container != null) return;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        container = new LinearLayout(context);
        container.setLayoutParams(params);

        int adHeight = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 250, context.getResources()
                        .getDisplayMetrics());
        int adWidth = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 300, context.getResources()
                        .getDisplayMetrics());

        container.getLayoutParams().width = adWidth;
        container.getLayoutParams().height = adHeight;
        addView(container);
    }

    /**
     * Delays are in milliseconds: 5 s before a retry after a failure, and 10 s between refreshes.
     */
    protected int retryDelay = 5000;
    protected int refreshDelay = 10000;
    protected Timer retryTimer = null;
    private Timer refreshTimer = null;

    private void initHandlers() {
        if (handler == null) {
            // Bound to the main looper so requests from Timer threads and delayed retries run on
            // the UI thread.
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message message) {
                    super.handleMessage(message);
                    switch (message.what) {
                        // reload request
                        case 60400: {
                            requestAd();
                            break;
                        }

                        // refresh request
                        case 60401: {
                            // Refresh acts only while the ad is shown: clearing loaded lets
                            // requestAd through, and rescheduling keeps a refresh every
                            // refreshDelay, 10 s by default. When the ad is not shown, the chain
                            // stops.
                            if (isShowed()) {
                                resetLoaded();
                                requestAd();
                                scheduleRefresh(refreshDelay);
                            }
                            break;
                        }

                        default:
                            break;
                    }
                }
            };
        }

        if (reloadTask == null) {
            reloadTask = new Runnable() {
                @Override
                public void run() {
                    // Clears the flag before sending the message so the requestAd it triggers is
                    // not refused as a pending retry.
                    reloadScheduled = false;
                    handler.sendEmptyMessage(60400);
                }
            };
        }
    }

    /**
     * Replaces any earlier refresh timer, so at most one refresh timer runs.
     */
    protected synchronized void scheduleRefresh(int delay) {
        cancelRefreshTimer();

        TLog.d(TAG, "will try to refresh the ad after " + (delay/1000) + " s,ad id = " + getAdUnitId());

        refreshTimer = new Timer();
        // The timer fires on a background thread and hands off to the main looper handler, which
        // destroy and cancelTimers clear.
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (handler != null) {
                    handler.sendEmptyMessage(60401);
                }
            }
        }, delay);
    }


    protected synchronized void scheduleRetry(int delay) {
        // Without a handler nothing is queued, so requests are not blocked as a pending retry.
        if (handler != null) {
            // Removes every queued message and task, refresh messages included, so only the new
            // retry stays queued.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(reloadTask, delay);
            reloadScheduled = true;
        }
    }

    private class RectAdListener extends AdListener {
        @Override
        public void onAdClosed() {
            super.onAdClosed();
            if(adsListener != null) {
                adsListener.onAdsCollapsed(AdType.AdTypeRectAds);
            }
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            // Clamping at 0 keeps an unmatched callback from leaving a negative count. At -1 the
            // next load would raise it only to 0 and would not block a second request.
            pendingRequests--;
            if(pendingRequests < 0) pendingRequests = 0;
            TLog.d(TAG,"DFP Rect ad failed to load." +"Ad Unit id = " +getAdUnitId());


            if(adsListener != null) {
                adsListener.onAdsFailed(AdType.AdTypeRectAds, AdError.NETWORK_NO_FILL);
            }

            // Every failure queues a retry after retryDelay, 5 s by default, which blocks other
            // requests until it runs.
            scheduleRetry(retryDelay);
        }

        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();
            // Leaving the application is logged as a click.
            AdsEventController.logEvent("ads_clicked", getAdUnitId());

        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            pendingRequests --;
            if(pendingRequests < 0) pendingRequests = 0;
            // Loaded stays true until resetLoaded, so later requests are refused until then.
            loaded = true;

            TLog.i(TAG, "JavaLog RectLoaded." + "Ad Unit id = " + getAdUnitId());

            if(adsListener != null) {
                adsListener.onAdsLoaded(AdType.AdTypeRectAds);
            }

            // When the view is already marked shown, the new creative is logged as shown with
            // is_new_creative set to 1.
            if (isShowed()) {
                Bundle bundle = new Bundle();
                bundle.putString("is_new_creative", "1");
                AdsEventController.logEvent("ads_showed", getAdUnitId(), bundle);
            }

        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();

            TLog.i(TAG, "JavaLog RectExpanded. Ad Unit id = " + getAdUnitId());

            if(adsListener != null) {
                adsListener.onAdsExpanded(AdType.AdTypeRectAds);
            }
        }
    }

}
