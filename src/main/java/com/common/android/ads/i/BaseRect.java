/*
 * Base for rectangle ads that leaves loading, display and teardown to subclasses and relays
 * activity resume and pause to an optional RectLifecycleListener. Only activities that AdsTools
 * reports as registered for rects are relayed; the other lifecycle hooks are empty or only log.
 */
package com.common.android.ads.i;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.common.android.ads.h.AdsListener;
import com.common.android.ads.tools.AdsTools;
import com.common.android.ads.tools.TLog;

public abstract class BaseRect {

    protected AdsListener adsListener;
    protected RectLifecycleListener rectListener;

    protected Handler handler = null;

    public abstract void load();

    public abstract void show();

    public abstract void hide();

    public abstract void pause();

    public abstract void destroy();

    public interface RectLifecycleListener {

        public void onResumed(Activity activity);

        public void onPaused(Activity activity);
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }



    public void onWindowVisibilityChanged(boolean visible) {

    }



    public void setRectListener(RectLifecycleListener listener) {
        rectListener = listener;
    }

    /**
     * Logs for every activity with no registration check, unlike resume and pause.
     */
    public void onActivityCreated(Activity activity, Bundle savedInstanceState){


        TLog.d(BaseRect.class.getSimpleName(), this+" ==>onActivityCreated->" + activity);
    }

    public void onActivityDestroyed(Activity activity) {
    }

    public void onActivityStarted(Activity activity){

    }

    public void onActivityResumed(Activity activity) {

        // Unregistered activities return before logging, so the listener hears only about
        // registered ones.
        if(!AdsTools.isContextRegisteredForRect(activity)) {
            return;
        }

        TLog.d(BaseRect.class.getSimpleName(), this+" ==>onActivityResumed->" + activity);

        // The listener is optional; with none set, resume only logs.
        if(rectListener != null) {
            rectListener.onResumed(activity);
        }
    }



    public void onActivityPaused(Activity activity) {

        if(!AdsTools.isContextRegisteredForRect(activity)) {
            return;
        }

        TLog.d(BaseRect.class.getSimpleName(), this+" ==>onActivityPaused->" + activity);

        // Mirrors resume: pause reaches the listener only for registered activities and only if
        // one is set.
        if(rectListener != null) {
            rectListener.onPaused(activity);
        }
    }

    public void onActivityStopped(Activity activity) {


    }






    public void setAdsListener(AdsListener listener) {
        adsListener = listener;
    }

}
