/*
 * Drives the example activity as a Robolectric test. It sets the remote config path, fakes an
 * installed com.google.android.gms package, then builds and starts the activity and idles the main
 * looper so posted work can run. It then prints both readiness checks and waits up to five seconds
 * for the moregames icons. Last, it prints what was fetched and destroys the SDK.
 */
package com.common.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.common.android.utils.MkSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Runs the example host app under Robolectric, on a device with Google Play services, and lets
 * the user see an interstitial and a rewarded ad.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        // Set before the activity is built, since onCreate is what starts the SDK.
        System.setProperty("remoteconfig.file", "example/remote_config.json");
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // Installing a bare PackageInfo with this name is enough to make the package manager
        // report the package as present.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);

        // setup() takes the activity through create, start and resume, so onCreate and preProcess
        // have run by the next line.
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // Advances the main looper's clock by three seconds and runs the tasks that fall due in
        // that window.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        ExampleActivity.print("show interstitial: " + activity.showInterstitial());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ExampleActivity.print("show rewarded: " + activity.showRewarded());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        File icons = new File(activity.getFilesDir(), "moregames");
        // Waits with real sleeps, at most 50 × 100 ms = 5 s, and stops once the directory lists
        // two or more entries. list() returns null while the directory does not exist yet.
        for (int i = 0; i < 50 && (icons.list() == null || icons.list().length < 2); i++) {
            Thread.sleep(100);
        }
        String[] names = icons.list();
        // A missing directory prints "none"; an existing but empty one prints an empty list.
        ExampleActivity.print("more games icons fetched: " + (names == null ? "none" : String.join(", ", names)));
        MkSDK.destroy();
    }
}
