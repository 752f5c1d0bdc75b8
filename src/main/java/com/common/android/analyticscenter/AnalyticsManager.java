/*
 * A lazily created singleton that holds no state; destroy drops the instance so the next
 * getInstance makes a new one.
 */
package com.common.android.analyticscenter;

/**
 * Analytics manager singleton.
 */
public class AnalyticsManager {

    private static AnalyticsManager instance;

    public static AnalyticsManager getInstance() {
        if (instance == null) {
            instance = new AnalyticsManager();
        }
        return instance;
    }

    public static void destroy() {
        instance = null;
    }
}
