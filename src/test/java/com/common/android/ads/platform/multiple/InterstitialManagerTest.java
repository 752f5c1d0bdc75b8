/*
 * Robolectric tests of the interstitial and house interstitial managers under the test host's
 * meta-data. start initialises MkSDK with ad types 12, launches HostActivity, records each
 * AdsListener call as its method name and first argument through a dynamic proxy, then runs
 * preProcess; the tests advance the main looper and check logged lines and recorded events.
 * tearDown calls Host.quit after each test.
 */
package com.common.android.ads.platform.multiple;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.common.android.ads.AdsManager;
import com.common.android.ads.h.AdsListener;
import com.common.android.host.Host;
import com.common.android.host.HostActivity;
import com.common.android.utils.MkSDK;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Meta-data: "Phone Interstitial" = " ,inter-a, ,inter-b,inter-a", "Phone House Interstitial" = "house-a". */
@RunWith(RobolectricTestRunner.class)
public class InterstitialManagerTest {
    /**
     * The event the proxy records when an interstitial loads.
     */
    private static final String LOADED = "onAdsLoaded AdTypeInterstitialAds";
    /**
     * JUnit makes a new test object for each test, so the list starts empty every time.
     */
    private final List<String> events = new ArrayList<>();

    @After
    public void tearDown() {
        Host.quit();
    }

    /** The host starts the SDK with interstitials and house interstitials (mask 4 | 8). */
    private ActivityController<HostActivity> start() {
        // 12 is 4 | 8, the two ad types whose queue timers the last test expects.
        MkSDK.init(new MkSDK.Builder(Host.app()).setApplication(Host.app()).checkNetwork(false).setAdTypes(12));
        ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).setup();
        InterstitialManager.getInstance().setAdsListener((AdsListener) Proxy.newProxyInstance(
                AdsListener.class.getClassLoader(), new Class<?>[] {AdsListener.class}, (p, m, args) -> {
                    // Records e.g. "onAdsLoaded AdTypeInterstitialAds"; every listener method is
                    // handled the same way and returns null.
                    events.add(m.getName() + " " + args[0]);
                    return null;
                }));
        // The listener is set before preProcess so the first load event is already caught.
        MkSDK.getInstance().preProcess(host.get());
        Host.idle();
        return host;
    }

    private static long count(String tag, String msg) {
        return ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.contains(msg)).count();
    }

    @Test
    public void interstitialsLoadOneASecondShowAndReloadOnCloseUntilTeardown() {
        start();
        InterstitialManager inter = InterstitialManager.getInstance();
        // Right after start only one load has been reported, though the meta-data lists two
        // distinct units.
        assertEquals(asList(LOADED), events);
        // After two more seconds two requests have run. In " ,inter-a, ,inter-b,inter-a" the blank
        // entries and the repeated inter-a add none; inter-a is entry 2 and inter-b entry 4, hence
        // Ad_2 and Ad_4.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(2, count("AdInstance", "request (initiate),ad id = inter-"));
        assertTrue(Host.logged("AdInstance", "Ad_2 loaded,ad id = inter-a"));
        assertTrue(Host.logged("AdInstance", "Ad_4 loaded,ad id = inter-b"));
        assertEquals(asList(LOADED, LOADED), events);

        // On a loaded ad isReady also shows it: once the looper idles, the events add expanded,
        // collapsed and a new load after the close.
        assertTrue(inter.isReady());
        Host.idle();
        assertEquals(asList(LOADED, LOADED, "onAdsExpanded AdTypeInterstitialAds",
                "onAdsCollapsed AdTypeInterstitialAds", LOADED), events);
        assertTrue(Host.logged("InterstitialLog", "Ad_2 *Closed*,trigger to request itself"));

        // After MkSDK.destroy the manager no longer holds a loaded ad.
        MkSDK.destroy();
        assertFalse(inter.isReady());
    }

    @Test
    public void aShowTheNetworkNoLongerHoldsRequestsTheOtherAdNotItself() {
        // Here the house units are entries 2 and 3, house-a and house-b, giving Ad_2 and Ad_3.
        Host.metaData().putString("Phone House Interstitial", " ,house-a,house-b");
        start();
        // The first show's callbacks have not run yet, so the second show finds the ad gone.
        assertTrue(InterstitialManager.getInstance().isReady());
        assertFalse(InterstitialManager.getInstance().isReady());
        assertTrue(HouseInterstitialManager.getInstance().isReady());
        assertFalse(HouseInterstitialManager.getInstance().isReady());
        Host.idle();
        // The failed Ad_2 passes the request on to the other unit, Ad_4 here and Ad_3 for the
        // house list, never to itself.
        assertTrue(Host.logged("InterstitialLog", "Ad_2 *Failed*,trigger to request Ad_4"));
        assertFalse(Host.logged("InterstitialLog", "trigger to request Ad_2"));
        assertTrue(Host.logged("AdInstance", "Ad_4 loaded,ad id = inter-b"));
        assertTrue(Host.logged("HouseLog", "Ad_2 *Failed*,trigger to request Ad_3"));
        assertFalse(Host.logged("HouseLog", "trigger to request Ad_2"));
    }

    @Test
    public void remoteUnitsReplaceTheManifestsWhereGiven() throws Exception {
        // The remote phoneUnits value replaces the manifest's interstitial units, so inter-r
        // becomes Ad_1.
        Host.remoteConfig("{\"remote_config\": {\"phoneUnits\": \"inter-r\"}}");
        start();
        assertTrue(Host.logged("AdInstance", "Ad_1 loaded,ad id = inter-r"));
        // No house key is given remotely, so the house unit still comes from the manifest.
        assertTrue(Host.logged("AdInstance", "Ad_1 loaded,ad id = house-a"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(Host.logged("AdInstance", "ad id = inter-a"));
    }

    @Test
    public void theAppInTheBackgroundPausesTheAdsAndItsReturnResumesThem() {
        ActivityController<HostActivity> host = start();
        // Pausing and stopping the only activity puts the app in the background, so the timed
        // request for Ad_4 is skipped and logged.
        host.pause().stop();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(Host.logged("AdInstance", "Ad_4 request (initiate) skipped"));
        assertFalse(Host.logged("AdInstance", "Ad_4 loaded"));

        // Restarting and resuming brings the app back, and after idling the skipped unit loads.
        host.restart().resume();
        Host.idle();
        assertTrue(Host.logged("AdInstance", "Ad_4 loaded,ad id = inter-b"));
    }

    @Test
    public void houseInterstitialsUseTheirOwnKeysAndQueueTimer() throws Exception {
        start();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // One house request, as the default meta-data lists only house-a.
        assertEquals(1, count("AdInstance", "request (initiate),ad id = house-"));
        assertTrue(Host.logged("AdInstance", "Ad_1 loaded,ad id = house-a"));
        assertTrue(HouseInterstitialManager.getInstance().isReady());
        Host.idle();
        assertTrue(Host.logged("HouseLog", "Ad_1 *Closed*,trigger to request itself"));

        // Reflection reads AdsManager's private queueTimers map; its keys are the two ad types 4
        // and 8, one timer each.
        Field timers = AdsManager.class.getDeclaredField("queueTimers");
        timers.setAccessible(true);
        assertEquals(new HashSet<>(asList(4, 8)), ((Map<?, ?>) timers.get(AdsManager.getInstance())).keySet());
    }
}
