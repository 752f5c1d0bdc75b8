/*
 * A singleton overlay: show adds a dimmed, clickable full-screen FrameLayout with a centred
 * ProgressBar to an activity's content view, and dismiss removes it. At most one overlay exists at
 * a time, and a show while one is up does nothing. With a non-negative timeout, a delayed runnable
 * on the main looper calls dismiss; dismiss cancels that runnable first, so an old timer cannot
 * remove a later overlay.
 */
package com.common.android.view;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A dimmed full-screen view with a ProgressBar over an activity's content.
 */
public class LoadingView {

    private static LoadingView instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The overlay now shown; null when none is.
     */
    private FrameLayout view;

    /**
     * One runnable object for every show, so removeCallbacks in dismiss can cancel it.
     */
    private final Runnable timeoutDismiss = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    public static LoadingView getInstance() {
        if (instance == null) {
            instance = new LoadingView();
        }
        return instance;
    }

    /**
     * A negative timeoutMs keeps the view until dismiss() is called.
     */
    public void show(Activity activity, int timeoutMs, int dimAlpha) {
        // A null activity or an overlay already shown leaves everything as it was, including an
        // earlier timeout.
        if (activity == null || view != null) {
            return;
        }
        FrameLayout content = activity.findViewById(android.R.id.content);
        view = new FrameLayout(activity);
        // dimAlpha is the 0 to 255 alpha of black, e.g. 0x99 gives 153.
        view.setBackgroundColor(Color.argb(dimAlpha, 0, 0, 0));
        // Clickable so touches are taken by the overlay instead of reaching the views below.
        view.setClickable(true);
        ProgressBar progressBar = new ProgressBar(activity);
        view.addView(progressBar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Fills the content view and, added last, is drawn above its other children.
        content.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A timeout of 0 dismisses on a later pass of the main looper; a negative one posts
        // nothing.
        if (timeoutMs >= 0) {
            handler.postDelayed(timeoutDismiss, timeoutMs);
        }
    }

    public void dismiss() {
        handler.removeCallbacks(timeoutDismiss);
        if (view != null) {
            // The parent is checked because the view may already have been removed from it.
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
            view = null;
        }
    }
}
