/*
 * A lazily created singleton that keeps a debug flag and a platform and, once startSession has
 * run, writes each sendEvent call to the log; events sent before that are dropped. destroy clears
 * the shared instance, so the next getInstace builds a fresh one with the session not yet started.
 */
package com.common.android.analyticscenter;

import android.content.Context;

import com.common.android.ads.tools.TLog;

/**
 * Analytics entry point; no analytics provider is part of the project, so each event sent after
 * startSession is written to the log.
 */
public class AnalyticsCenter {

    private static final String TAG = "AnalyticsCenter";

    /**
     * Protected so a subclass's getInstace can fill it; whichever class creates the instance first
     * decides its runtime type for all callers.
     */
    protected static AnalyticsCenter instance;

    private boolean debugMode;
    private int plateform;
    private boolean sessionStarted;

    protected AnalyticsCenter() {
    }

    public static AnalyticsCenter getInstace() {
        if (instance == null) {
            instance = new AnalyticsCenter();
        }
        return instance;
    }

    public static void destroy() {
        instance = null;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void setPlateform(int plateform) {
        this.plateform = plateform;
    }

    public void startSession(Context context, int types) {
        // Once set, the flag is never cleared on this instance; only destroy resets it by dropping
        // the instance.
        sessionStarted = true;
        TLog.d(TAG, "session started, types = " + types);
    }

    public void sendEvent(String category, String action) {
        // Before startSession, events are dropped without any log line.
        if (sessionStarted) {
            TLog.i(TAG, "event: " + category + "," + action);
        }
    }

    public void sendEvent(String category, String action, String label, long count) {
        if (sessionStarted) {
            // For example ("game", "win", "level", 3) logs "event: game,win,level,3".
            TLog.i(TAG, "event: " + category + "," + action + "," + label + "," + count);
        }
    }
}
