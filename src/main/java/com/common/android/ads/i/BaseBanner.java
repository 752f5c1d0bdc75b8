/*
 * Base for banner ads that keeps one subclass-supplied ad view attached to whichever registered
 * activity is in front. Subclasses create the view and implement loading, showing and teardown.
 * The base forwards activity lifecycle events and ignores activities that AdsTools does not report
 * as registered for banners. On activity creation and resume the view is moved out of any old
 * parent into the activity's content frame. On resume and pause the optional lifecycle listener is
 * told, after that move.
 */
package com.common.android.ads.i;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.common.android.ads.h.AdsListener;
import com.common.android.ads.tools.AdsTools;
import com.common.android.ads.tools.TLog;
import com.common.android.ads.view.AdViewParent;

public abstract class BaseBanner {
    protected FrameLayout.LayoutParams layoutParams;
    protected ViewGroup adViewContainer;
    protected AdsListener adsListener;
    protected BannerLifecycleListener bannerListener;
    protected String adUnitId;

    protected boolean visible = false;

    public abstract void setLayoutParams(FrameLayout.LayoutParams layoutParams);

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public abstract View getAdView();

    public String getAdUnitId() {
        return adUnitId;
    }

    /**
     * Returns the measured height in pixels, which stays 0 until the view has been through a
     * layout pass, and 0 when there is no view.
     */
    public int getAdHeight() {
        int ret = 0;
        if(getAdView() != null) {
            ret = getAdView().getMeasuredHeight();
        }

        TLog.d(BaseBanner.class.getSimpleName(),"Banner width = "+ret);

        return ret;
    }

    public FrameLayout.LayoutParams getLayoutParams() {
        return layoutParams;
    }

    public int getAdWidth() {
        int ret = 0;
        if(getAdView() != null) {
            ret = getAdView().getMeasuredWidth();
        }

        TLog.d(BaseBanner.class.getSimpleName(),"Banner width = "+ret);

        return ret;
    }

    public abstract void load();

    public abstract void show();

    public abstract void hide();

    public abstract void pause();

    public abstract void destroy();

    public abstract void init();

    public interface BannerLifecycleListener {

        public void onResumed(Activity activity);

        public void onPaused(Activity activity);
    }

    // Moves the ad view from its current parent into the activity's content view.
    protected void attachToActivity(Activity activity) {
        View adview = getAdView();

        // A view may have only one parent, so it is removed from the old one first; adding it
        // while it is still attached elsewhere would throw.
        if(adview != null && (adview.getParent() != null)) {
            TLog.d(BaseBanner.class.getSimpleName(),"adview.getParent() ->"+adview.getParent()+"\n[Remove view] -> adview ="+adview);
            ((ViewGroup)adview.getParent()).removeView(adview);
        }


        // The content frame becomes the container even when the view is not added below.
        ViewGroup viewGroup = activity.findViewById(android.R.id.content);
        adViewContainer = viewGroup;

        // The view is added only once, and only if it is an AdViewParent that is not detached and
        // is visible, so a hidden or detached banner is left out of the new activity.
        if(adview != null && viewGroup != null && viewGroup.indexOfChild(adview) < 0 && adview instanceof AdViewParent &&
                !(((AdViewParent)adview).isDetached()) && adview.getVisibility() == View.VISIBLE) {
            TLog.d(BaseBanner.class.getSimpleName(),"adViewContainer ->"+adViewContainer+"\n[Add view] <-> adview ="+adview);
            adViewContainer.addView(adview);
        }
    }
    public void onActivityResumed(Activity activity) {

        // Activities not registered for banners are skipped entirely, so neither reattachment nor
        // the listener runs for them.
        if(!AdsTools.isContextRegisteredForBanner(activity)) {
            return;
        }

        TLog.d(BaseBanner.class.getSimpleName(), this+" ==>onActivityResumed->" + activity);

        attachToActivity(activity);

        // The listener runs after attachment, so it sees the view already in the new content
        // frame.
        if(bannerListener != null) {
            bannerListener.onResumed(activity);
        }
    }



    public void onActivityPaused(Activity activity) {

        if(!AdsTools.isContextRegisteredForBanner(activity)) {
            return;
        }

        TLog.d(BaseBanner.class.getSimpleName(), this+" ==>onActivityPaused->" + activity);

        if(bannerListener != null) {
            bannerListener.onPaused(activity);
        }
    }

    public void onActivityStopped(Activity activity) {


    }


    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    public void setBannerListener(BannerLifecycleListener listener) {
        bannerListener = listener;
    }

    public void onWindowVisibilityChanged(int visibility){

    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState){

        if(!AdsTools.isContextRegisteredForBanner(activity)) {
            return;
        }

        TLog.d(BaseBanner.class.getSimpleName(), this+" ==>onActivityCreated->" + activity);

        attachToActivity(activity);
    }

    public void onActivityDestroyed(Activity activity) {
    }

    public void onActivityStarted(Activity activity){

    }

    public void setAdsListener(AdsListener listener) {
        adsListener = listener;
    }

    public void setUserVisible(boolean visible) {

    }
}
