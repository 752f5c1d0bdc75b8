package com.common.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.common.android.ads.AdsManager;
import com.common.android.utils.MkSDK;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** What the tests' host app does around the SDK: its device, its meta-data, its main looper. */
public class Host {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The device has Google Play services. */
    public static void installPlayServices() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // Only the package entry is added. Nothing of the package itself is installed.
        shadowOf(app().getPackageManager()).installPackage(playServices);
    }

    /** The host's manifest meta-data, to change for one test. */
    public static Bundle metaData() {
        // This is the shadow's own package info, so a change here is seen by later reads of the
        // meta-data.
        return shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
                .applicationInfo.metaData;
    }

    /** A remote config file served by the remote config stand-in. */
    public static void remoteConfig(String json) throws IOException {
        File file = File.createTempFile("remote", ".json");
        file.deleteOnExit();
        try (FileWriter out = new FileWriter(file)) {
            out.write(json);
        }
        // The property outlives the test in the JVM, so quit() clears it.
        System.setProperty("remoteconfig.file", file.getPath());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper's work of the next ms milliseconds. */
    public static void idleFor(long ms) {
        // This advances the main looper's clock and runs the tasks that come due. The following
        // idle() runs what those tasks posted for now.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        idle();
    }

    /** What MkSDK's remote config handling does for the ads of the mask. */
    public static void preloadAds(int adTypes) {
        AdsManager.getInstance().setup(adTypes, false);
        AdsManager.getInstance().initMediationAdsSDKs();
        AdsManager.getInstance().preloadAll();
        idle();
    }

    /** Waits up to 5 s for work of the SDK's own threads, running the main looper meanwhile. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // 100 tries of 50 ms make 5 s. idle() runs between the sleeps so that main-looper
        // callbacks posted from the SDK's threads run.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
            idle();
        }
        // Checked once more after the last idle, so a condition met on the final pass still
        // counts.
        if (!condition.call()) {
            throw new AssertionError("condition not met in 5 s");
        }
    }

    public static boolean logged(String tag, String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // A substring match, so a test can pass just part of a message, such as a unit id.
            if (item.msg.contains(msg)) {
                return true;
            }
        }
        return false;
    }

    /** Ends the SDK as a host does when it quits. */
    public static void quit() {
        System.clearProperty("remoteconfig.file");
        // destroy() is called only after init, because some tests end without starting the SDK or
        // have already destroyed it.
        if (MkSDK.checkSDKInited()) {
            MkSDK.destroy();
        }
    }
}
