/*
 * Under Robolectric, checks that one MkSDK.init call sets up billing, analytics, the network-check
 * and data-sync flags and the app icon file. It also checks that a second init throws, and that
 * destroy followed by getInstance leaves the SDK initialized again.
 */
package com.common.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.common.android.InternalInterfaceManager;
import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MkSDKStartTest {

    @After
    public void tearDown() {
        Host.quit();
    }

    @Test
    public void initStartsEveryPartAndASecondInitIsRefused() throws Exception {
        final Application app = Host.app();
        Host.installPlayServices();

        // The asserts below read back each of these builder options: appPlatform(1) must make
        // AppPlateform.isAndroid() true, and checkNetwork(false) and needDataSync(true) must
        // surface through InternalInterfaceManager.
        MkSDK.init(new MkSDK.Builder(app).setApplication(app).appPlatform(1)
                .checkNetwork(false).needDataSync(true));
        Host.idle();

        assertTrue(MkSDK.checkSDKInited());
        assertTrue(AppPlateform.isAndroid());
        assertNotNull(MkSDK.getInstance().getIAPHelper().mHelper);
        // Billing is reported as unsupported in this environment, yet the helper object asserted
        // above must still exist.
        assertTrue(Host.logged("SSCIAPHelper", "=======Billing unsupported======"));
        assertFalse(InternalInterfaceManager.getInstance().isAllowedToCheckNetwork());
        assertTrue(InternalInterfaceManager.getInstance().isAllowedUserDataSync());
        MkSDK.getInstance().onAnalytics("level", "start");
        assertTrue(Host.logged("AnalyticsCenter", "event: level,start"));
        // The icon file is checked with a wait-until-true condition, not a single check, since it
        // may appear later than init returns.
        Host.await(() -> new File(app.getFilesDir(), "app_icon.png").exists());

        try {
            // The two-argument init must reject an already initialized SDK with exactly this
            // message, trailing space included.
            MkSDK.init(app, app);
            fail("a second init must throw");
        } catch (RuntimeException expected) {
            assertEquals("MK SDK is already initialized! ", expected.getMessage());
        }
        MkSDK.destroy();
        assertFalse(MkSDK.checkSDKInited());
        // After destroy, calling getInstance by itself is enough to make checkSDKInited true
        // again.
        MkSDK.getInstance();
        assertTrue(MkSDK.checkSDKInited());
    }
}
