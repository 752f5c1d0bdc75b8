/*
 * Robolectric tests of SSCIAPHelper as set up by MkSDK for a given app platform. They cover
 * billing support, which depends on whether the billing bind intent resolves; the JSON messages
 * sent through the Unity message listener; the rule for switching subscriptions; and native engine
 * calls written to a log file. start builds MkSDK with one registered sku and listeners that
 * append strings to got, names the game object "IAP", and idles the looper. engine returns only
 * the log text written since setUp.
 */
package com.common.android.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;

import com.common.android.host.Host;
import com.common.android.utils.MkSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SSCIAPHelperTest {

    private static boolean engineLoaded;
    /**
     * The engine log file is named by the COCOS_ENGINE_LOG environment variable.
     */
    private static final File ENGINE_LOG = new File(System.getenv("COCOS_ENGINE_LOG"));
    private long engineFrom;
    private final List<String> got = new ArrayList<>();

    @Before
    public void setUp() {
        if (!engineLoaded) {
            System.load(System.getProperty("cocos.lib"));
            engineLoaded = true;
        }
        // The byte length at setUp is the offset engine() starts decoding from, so earlier tests'
        // output is skipped.
        engineFrom = ENGINE_LOG.length();
    }

    @After
    public void tearDown() {
        Host.quit();
    }

    /** MkSDK started on a platform, setup result delivered, engine listeners set as the host does. */
    private SSCIAPHelper start(int platform) {
        // Cleared on each start, so logged() in a loop sees only this run's setup logs.
        ShadowLog.clear();
        MkSDK.init(new MkSDK.Builder(Host.app()).setApplication(Host.app()).appPlatform(platform)
                .registerSkus("a.vip.monthly"));
        MkSDK sdk = MkSDK.getInstance();
        // Messages are recorded as "object.method msg", for example "IAP.OnProductsInfos " with an
        // empty msg.
        sdk.setUnityMessageListener((obj, method, msg) -> got.add(obj + "." + method + " " + msg));
        sdk.setAndroidNativeIapListener(new AndroidIAPListener() {
            @Override
            public void OnRestoreFailed(String msg) {
                got.add("OnRestoreFailed " + msg);
            }

            @Override
            public void onSubscriptionInvalid(String skuPrefix) {
                got.add("invalid " + skuPrefix);
            }
        });
        // "IAP" becomes the object prefix in the Unity messages.
        sdk.getIAPHelper().setGameObjName("IAP");
        Host.idle();
        return sdk.getIAPHelper();
    }

    private String engine() throws Exception {
        byte[] all = Files.readAllBytes(ENGINE_LOG.toPath());
        return new String(all, (int) engineFrom, all.length - (int) engineFrom, "UTF-8");
    }

    @Test
    public void unavailableBillingFailsSubscriptionAndProductQueries() {
        // With no billing service resolving, setup reports unsupported. On platform 4 each query
        // answers through Unity with is_valid "0" and an empty id, and a multi-prefix query wraps
        // its entries in "subs".
        SSCIAPHelper iap = start(4);
        assertTrue(Host.logged("SSCIAPHelper", "=======Billing unsupported======"));
        iap.querySubscriptionInfo("a.vip");
        iap.querySubscriptionInfo("a.vip", "a.gold");
        iap.queryProductsInfo("a.coins");
        assertEquals(Arrays.asList(
                "IAP.OnSubscriptionStatus {\"is_valid\":\"0\",\"id_prefix\":\"a.vip\",\"id\":\"\"}",
                "IAP.OnSubscriptionStatus {\"subs\":[{\"is_valid\":\"0\",\"id_prefix\":\"a.vip\",\"id\":\"\"},"
                        + "{\"is_valid\":\"0\",\"id_prefix\":\"a.gold\",\"id\":\"\"}]}",
                "IAP.OnProductsInfos "), got);
        // Quits and clears got so the same state can be checked on a second platform within one
        // test.
        Host.quit();
        got.clear();

        // On platform 1, unsupported billing goes to onSubscriptionInvalid instead, once per
        // prefix.
        start(1).querySubscriptionInfo("a.vip", "a.gold");
        assertTrue(Host.logged("SSCIAPHelper", "=======Billing unsupported======"));
        assertEquals(Arrays.asList("invalid a.vip", "invalid a.gold"), got);
    }

    @Test
    public void availableBillingReportsNoNetworkOncePerNativeQueryOnEachPlatform() throws Exception {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        ResolveInfo billing = new ResolveInfo();
        billing.serviceInfo = new ServiceInfo();
        billing.serviceInfo.packageName = "com.android.vending";
        billing.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        // Resolving the bind intent to this service makes setup log billing support.
        shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(bind, billing);
        // Offline, so the queries below fail for lack of network.
        shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);

        // All three platforms write to the same got list and engine log. Across them, the restore
        // query yields one Android listener entry and one Unity entry in loop order, and the
        // repeated subscription queries add nothing to got.
        for (int platform : new int[] {1, 4, 2}) {
            SSCIAPHelper iap = start(platform);
            assertTrue(Host.logged("SSCIAPHelper", "=======Billing support======"));
            assertFalse(Host.logged("SSCIAPHelper", "IAP SDK is NOT available!"));
            iap.onQuery_Native(false);
            iap.querySubscriptionInfo("a.vip");
            iap.querySubscriptionInfo("a.vip");
            Host.quit();
        }
        assertEquals(Arrays.asList("OnRestoreFailed Network unavailable",
                "IAP.OnRestoreFailed {\"product_id\":\"Network unavailable\"}"), got);
        // A limit of -1 keeps trailing empty pieces, so pieces minus one counts every match.
        // Splitting "aXbX" on X gives 3 pieces, meaning 2 matches, where the default limit would
        // give 2 pieces.
        assertEquals(1, engine().split("SSCIAPHelper.queryFailed\\(11\\)", -1).length - 1);
    }

    @Test
    public void unityIapMessagesCarryTheirJson() {
        SSCIAPHelper iap = start(4);
        // The response code is passed through as response_index.
        iap.OnPurchaseFailed("a.coins", 7);
        iap.OnQuerySuccess(Arrays.asList("a.coins", "a.vip.monthly"));
        iap.OnRestoreQuerrySuccess(Collections.singletonList("a.vip.monthly"));
        // Empty lists send no message, so only three entries are expected.
        iap.OnQuerySuccess(Collections.<String>emptyList());
        iap.OnRestoreQuerrySuccess(Collections.<String>emptyList());
        assertEquals(Arrays.asList(
                "IAP.OnPurchaseFailed {\"product_id\":\"a.coins\",\"response_index\":7}",
                "IAP.OnQuerySuccess {\"product_ids\":[\"a.coins\",\"a.vip.monthly\"]}",
                "IAP.OnRestoreQuerySuccess {\"product_ids\":[\"a.vip.monthly\"]}"), got);
    }

    @Test
    public void subscriptionsSwitchOnlyWithinOnePrefix() {
        SSCIAPHelper iap = start(1);
        // The refusal is logged only when the prefixes differ: a.vip to a.vip passes, and a.vip to
        // a.gold is refused.
        String refused = "upgrade or downgrade the subscription should be among the same type ! ";
        iap.upgradeOrDowngradeSubscription("a.vip.monthly", "a.vip.yearly");
        assertFalse(Host.logged("SSCIAPHelper", refused));
        iap.upgradeOrDowngradeSubscription("a.vip.monthly", "a.gold.yearly");
        assertTrue(Host.logged("SSCIAPHelper", refused));
    }

    @Test
    public void cocosSetupResultAndTeardownReachTheEngine() throws Exception {
        // Play services are installed before start on platform 2, which here yields nativeInit and
        // a setup result of false in the engine log.
        Host.installPlayServices();
        SSCIAPHelper iap = start(2);
        assertTrue(engine().contains("SSCIAPHelper.nativeInit()\n"));
        assertTrue(engine().contains("SSCIAPHelper.NativeSetupFinished(false)\n"));
        assertFalse(engine().contains("nativeFinalize"));
        // Teardown writes nativeFinalize as the last engine line and clears the static instance.
        iap.destory();
        assertTrue(engine().endsWith("SSCIAPHelper.nativeFinalize()\n"));
        assertNull(SSCIAPHelper.getInstance());
    }
}
