package com.common.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.common.android.InternalInterfaceManager;
import com.common.android.analyticscenter.utils.AppPlateform;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MkSDKStartTest {

    @After
    public void tearDown() {
        if (MkSDK.checkSDKInited()) {
            MkSDK.destroy();
        }
    }

    @Test
    public void initStartsEveryPartAndASecondInitIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);

        MkSDK.init(new MkSDK.Builder(app).setApplication(app).appPlatform(1)
                .checkNetwork(false).needDataSync(true));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(MkSDK.checkSDKInited());
        assertTrue(AppPlateform.isAndroid());
        assertNotNull(MkSDK.getInstance().getIAPHelper().mHelper);
        assertTrue(logged("SSCIAPHelper", "=======Billing unsupported======"));
        assertFalse(InternalInterfaceManager.getInstance().isAllowedToCheckNetwork());
        assertTrue(InternalInterfaceManager.getInstance().isAllowedUserDataSync());
        MkSDK.getInstance().onAnalytics("level", "start");
        assertTrue(logged("AnalyticsCenter", "event: level,start"));
        File icon = new File(app.getFilesDir(), "app_icon.png");
        for (int i = 0; i < 50 && !icon.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(icon.exists());

        try {
            MkSDK.init(app, app);
            fail("a second init must throw");
        } catch (RuntimeException expected) {
            assertEquals("MK SDK is already initialized! ", expected.getMessage());
        }
        MkSDK.destroy();
        assertFalse(MkSDK.checkSDKInited());
        MkSDK.getInstance();
        assertTrue(MkSDK.checkSDKInited());
    }

    static boolean logged(String tag, String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.equals(msg)) {
                return true;
            }
        }
        return false;
    }
}
