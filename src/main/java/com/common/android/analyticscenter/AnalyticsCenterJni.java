package com.common.android.analyticscenter;

/**
 * The Cocos2d-x entry of AnalyticsCenter; it shares the base class's singleton field.
 */
public class AnalyticsCenterJni extends AnalyticsCenter {

    protected AnalyticsCenterJni() {
    }

    /**
     * Hides the base method; whichever getInstace runs first decides the class of the shared
     * instance.
     */
    public static AnalyticsCenter getInstace() {
        if (instance == null) {
            instance = new AnalyticsCenterJni();
        }
        return instance;
    }
}
