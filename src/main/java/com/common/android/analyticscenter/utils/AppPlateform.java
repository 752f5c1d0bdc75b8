/*
 * Holds the engine code for the whole process: setPlateform stores it, and each isX test compares
 * it with one fixed value.
 */
package com.common.android.analyticscenter.utils;

/**
 * The engine hosting the SDK: 1 Android (default), 2 Cocos2d-x, 4 Unity3D.
 */
public class AppPlateform {

    /**
     * Starts at 1, so isAndroid is true before any set; any value other than 1, 2 or 4 makes all
     * three tests false.
     */
    private static int plateform = 1;

    public static int getPlateform() {
        return plateform;
    }

    public static void setPlateform(int p) {
        plateform = p;
    }

    public static boolean isAndroid() {
        return plateform == 1;
    }

    public static boolean isCocos2dx() {
        return plateform == 2;
    }

    public static boolean isUnity3D() {
        return plateform == 4;
    }
}
