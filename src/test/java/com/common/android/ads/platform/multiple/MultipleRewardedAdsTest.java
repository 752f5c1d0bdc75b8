/*
 * Robolectric tests of rewarded ads for unit reward-x. A load leads to an ad shown behind a
 * loading view, a reward, a close after 300 ms and a reload. A failed load is retried after 10 s,
 * and a paused main activity keeps the closed ad from reloading. Native bridge calls are appended
 * to an engine log file. Each test gets a fresh MkSDK and HostActivity, with any leftover
 * LoadingView dismissed first. Events records callbacks as strings in order, so tests compare
 * whole sequences.
 */
package com.common.android.ads.platform.multiple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.common.android.ads.AdError;
import com.common.android.ads.AdType;
import com.common.android.ads.AdsManager;
import com.common.android.ads.BannerAds;
import com.common.android.ads.RewardedAds;
import com.common.android.ads.h.RewardedListener;
import com.common.android.ads.jni.BannerAdsJni;
import com.common.android.ads.jni.RewardedAdsJni;
import com.common.android.host.Host;
import com.common.android.host.HostActivity;
import com.common.android.utils.MkSDK;
import com.common.android.view.LoadingView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MultipleRewardedAdsTest {
    /**
     * Static, so the native library is loaded once for the class rather than once per test.
     */
    private static boolean engineLoaded;
    private final List<String> events = new ArrayList<>();
    private ActivityController<HostActivity> host;

    @Before
    public void setUp() {
        // LoadingView is a singleton, so a view an earlier test left showing is dismissed before
        // this test starts.
        LoadingView.getInstance().dismiss();
        MkSDK.init(new MkSDK.Builder(Host.app()).setApplication(Host.app()));
        host = Robolectric.buildActivity(HostActivity.class).setup();
    }

    @After
    public void tearDown() {
        Host.quit();
    }

    @Test
    public void typeOneAdOfUnitXLoadsShowsWithTheLoadingViewRewardsAndReloadsOnClose() {
        // The listener is attached before the preload, so the first "loaded" is recorded.
        new RewardedAds().setAdsListener(new Events());
        Host.preloadAds(16);
        assertEquals(Arrays.asList("loaded"), events);
        assertTrue(Host.logged("SingleReward", "preload Rewarded ads,adid = reward-x"));

        ViewGroup content = host.get().findViewById(android.R.id.content);
        assertTrue(MultipleRewardedAds.getInstance().isReady());
        // The loading view is taken as the last child before idling, so its removal can be checked
        // afterwards.
        ViewGroup loading = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        assertTrue(loading.getChildAt(0) instanceof ProgressBar);
        // Idling runs the show: the loading view leaves the content (index -1), and the expanded
        // and rewarded events are recorded.
        Host.idle();
        assertEquals(-1, content.indexOfChild(loading));
        assertEquals(Arrays.asList("loaded", "expanded", "rewarded coins 1 true"), events);

        // The close comes 300 ms later. At 299 ms only three events exist, and the next
        // millisecond adds "collapsed" and then the reload's "loaded".
        Host.idleFor(299);
        assertEquals(3, events.size());
        Host.idleFor(1);
        assertEquals(Arrays.asList("loaded", "expanded", "rewarded coins 1 true", "collapsed", "loaded"), events);
        assertFalse(Host.logged("SingleReward", "reward-y"));
        assertFalse(Host.logged("SingleReward", "reward-z"));
    }

    @Test
    public void aRequestWhileTheNetworkHoldsTheAdKeepsItReady() {
        AdsManager.getInstance().initMediationAdsSDKs();
        // The unit string "1:reward-x" is passed as it stands.
        SingleRewardedAd ad = new SingleRewardedAd.Builder(Host.app()).addAdUnit("1:reward-x").build();
        ad.requestAd();
        Host.idle();
        // A second request while the first ad is held must leave it ready, as the assertion below
        // checks.
        ad.requestAd();
        Host.idle();
        assertTrue(ad.isAdReady());
    }

    @Test
    public void failedLoadIsRetriedAfterTenSeconds() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // Offline, the preload fails with error UNSPECIFIED and the SDK logs a retry in 10 s.
        shadowOf(cm).setActiveNetworkInfo(null);
        MultipleRewardedAds.getInstance().setAdsListener(new Events());
        // Taken just before the preload, so the sleep below ends ten seconds after the failure.
        // The retry is awaited in real time.
        long failed = System.currentTimeMillis();
        Host.preloadAds(16);
        assertEquals(Arrays.asList("failed UNSPECIFIED"), events);
        assertTrue(Host.logged("SingleReward", "Ad_1 will try to load after 10s,(id = reward-x)"));

        shadowOf(cm).setActiveNetworkInfo(online);
        Thread.sleep(Math.max(0, failed + 10_000 - System.currentTimeMillis()));
        // Waits for the retry's "loaded" to follow the failure.
        Host.await(() -> events.size() == 2);
        assertEquals(Arrays.asList("failed UNSPECIFIED", "loaded"), events);
    }

    @Test
    public void pausedWithTheMainActivityTheClosedAdDoesNotReload() {
        MultipleRewardedAds.getInstance().setAdsListener(new Events());
        Host.preloadAds(16);
        assertTrue(MultipleRewardedAds.getInstance().isReady());
        host.pause(); // the ad's screen covers the main activity until after the close
        Host.idle();
        // The 300 ms close still reports "collapsed", but no reload follows while the main
        // activity is paused.
        Host.idleFor(300);
        assertEquals(Arrays.asList("loaded", "expanded", "rewarded coins 1 true", "collapsed"), events);
        assertTrue(Host.logged("SingleReward", "Ad_1 paused,request will be canceled.(id = reward-x)"));
    }

    @Test
    public void jniBridgesRegisterAndTellTheEngineTheRewardedEvents() throws Exception {
        if (!engineLoaded) {
            // The library path comes from the cocos.lib system property.
            System.load(System.getProperty("cocos.lib"));
            engineLoaded = true;
        }
        File log = new File(System.getenv("COCOS_ENGINE_LOG"));
        // Counts the log lines already present, so only lines this test appends are compared.
        int before = log.exists() ? Files.readAllLines(log.toPath()).size() : 0;
        // Clears the static RewardedAds and BannerAds instances, so the getInstance calls below
        // build new bridges that each log nativeInit.
        Engine.restart();

        // The order of these calls sets the order of the two nativeInit lines.
        RewardedAdsJni.getInstance();
        BannerAdsJni.getInstance();
        Host.preloadAds(16);
        assertTrue(MultipleRewardedAds.getInstance().isReady());
        Host.idle();
        Host.idleFor(300);

        List<String> lines = Files.readAllLines(log.toPath());
        // The native calls follow the same sequence as the Events list in the first test: load,
        // expand, reward, collapse, reload.
        assertEquals(Arrays.asList("RewardedAdsJni.nativeInit()", "BannerAdsJni.nativeInit()",
                "RewardedAdsJni.nativeOnRewardedLoaded()", "RewardedAdsJni.nativeOnRewardedExpanded()",
                "RewardedAdsJni.nativeOnRewarded(coins, 1, true)", "RewardedAdsJni.nativeOnRewardedCollapsed()",
                "RewardedAdsJni.nativeOnRewardedLoaded()"), lines.subList(before, lines.size()));
    }

    /** A new engine run: the bridges are made anew. */
    private static class Engine extends RewardedAds {
        /**
         * Subclassing gives access to RewardedAds' protected static instance. It also resets the
         * banner singleton, so both bridges start anew.
         */
        static void restart() {
            instance = null;
            Banners.restart();
        }
    }

    private static class Banners extends BannerAds {
        /**
         * Same reset for the BannerAds singleton.
         */
        static void restart() {
            instance = null;
        }
    }

    private class Events implements RewardedListener {
        @Override public void onAdsLoaded(AdType type) { events.add("loaded"); }
        /**
         * AdError's string form is appended, such as "failed UNSPECIFIED".
         */
        @Override public void onAdsFailed(AdType type, AdError e) { events.add("failed " + e); }
        @Override public void onAdsExpanded(AdType type) { events.add("expanded"); }
        @Override public void onAdsCollapsed(AdType type) { events.add("collapsed"); }
        @Override public void onAdsClicked(AdType type) { events.add("clicked"); }
        /**
         * For example, "rewarded coins 1 true".
         */
        @Override public void onRewarded(String type, int amount, boolean allViewed) {
            events.add("rewarded " + type + " " + amount + " " + allViewed);
        }
    }
}
