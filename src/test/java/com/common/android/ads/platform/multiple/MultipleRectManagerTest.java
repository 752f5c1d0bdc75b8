/*
 * Robolectric tests of how MultipleRectManager loads, re-requests, retries, pauses and resumes the
 * two rect ads, rect-a and rect-b. Each test first calls start, which sets up MkSDK and
 * HostActivity, attaches a counting listener and preloads through AdsManager. A test can cut the
 * network before start to force both loads to fail, then put it back to watch the retries. The
 * Rects listeners bump counters shared by the whole test, and tearDown quits the SDK so each test
 * starts fresh.
 */
package com.common.android.ads.platform.multiple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.common.android.ads.AdError;
import com.common.android.ads.AdType;
import com.common.android.ads.AdsManager;
import com.common.android.ads.h.AdsListener;
import com.common.android.host.Host;
import com.common.android.host.HostActivity;
import com.common.android.host.OtherActivity;
import com.common.android.utils.MkSDK;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;

@RunWith(RobolectricTestRunner.class)
public class MultipleRectManagerTest {
    /**
     * Only Rects writes these, and only for AdTypeRectAds callbacks. Every Rects instance adds to
     * the same fields, so the totals keep growing when a test swaps in a new listener, as in 2, 4,
     * then 6.
     */
    private int loaded, failed;
    private ActivityController<HostActivity> host;
    private ShadowConnectivityManager network;
    private NetworkInfo online;

    @After
    public void tearDown() {
        Host.quit();
    }

    /** The host starts the SDK and its main activity; the SDK preloads the rects of the meta-data. */
    private void start(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        network = shadowOf(cm);
        // The active NetworkInfo is kept before it may be nulled, so tests can later restore the
        // same object to go back online.
        online = cm.getActiveNetworkInfo();
        if (!connected) {
            network.setActiveNetworkInfo(null);
        }
        MkSDK.init(new MkSDK.Builder(Host.app()).setApplication(Host.app()));
        host = Robolectric.buildActivity(HostActivity.class).setup();
        // The listener is set before preloading, so both preload results are counted.
        MultipleRectManager.getInstance().setAdsListener(new Rects());
        Host.preloadAds(2);
    }

    @Test
    public void rectsFromMetaDataLoadAndAreRequestedAgainEveryTenSeconds() throws Exception {
        // Taken before start, so the sleep below ends ten seconds after the preload rather than
        // after start returns.
        long preloaded = System.currentTimeMillis();
        start(true);
        assertEquals(2, loaded);
        assertTrue(Host.logged("SingleRect", "JavaLog RectLoaded.Ad Unit id = rect-a"));
        assertTrue(Host.logged("SingleRect", "JavaLog RectLoaded.Ad Unit id = rect-b"));

        // Real time, not the looper clock, because Host.await covers work on the SDK's own
        // threads. The max keeps the sleep non-negative: if start took 300 ms, it sleeps 9700 ms.
        Thread.sleep(Math.max(0, preloaded + 10_000 - System.currentTimeMillis()));
        // On the next request each ad is already loaded, so it logs a cancel instead of loading
        // again.
        Host.await(() -> Host.logged("SingleRect", "Ad_2 already loaded,will cancel new request"));
        assertTrue(Host.logged("SingleRect", "Ad_1 already loaded,will cancel new request"));
    }

    @Test
    public void noFillRetriesAfterFiveSeconds() {
        // Offline, both preloads fail, so failed reaches 2 and loaded stays 0.
        start(false);
        assertEquals(2, failed);
        network.setActiveNetworkInfo(online);
        // The retry is due at 5000 ms. At 4999 ms nothing has loaded, and one more millisecond
        // lets both retries load.
        Host.idleFor(4_999);
        assertEquals(0, loaded);
        Host.idleFor(1);
        assertEquals(2, loaded);
    }

    @Test
    public void onlyTheMainActivityPausesAndResumesTheRects() {
        start(false);
        network.setActiveNetworkInfo(online);
        host.pause();
        Robolectric.buildActivity(OtherActivity.class).setup(); // not relayed: the rects stay paused
        // The retry falls due while the rects are paused, so it is cancelled and logged instead of
        // loading.
        Host.idleFor(5_000);
        assertEquals(0, loaded);
        assertTrue(Host.logged("SingleRect", "Ad_1 is paused, will cancel new request"));

        host.resume();
        // Resuming requests the rects again, and idling lets both loads finish.
        Host.idle();
        assertEquals(2, loaded);
    }

    @Test
    public void interruptDropsTheRetriesAndTeardownDropsTheRects() {
        start(false);
        network.setActiveNetworkInfo(online);
        // After show, the pending 5 s retries no longer fire, so idling 5 s loads nothing.
        MultipleRectManager.getInstance().show();
        Host.idleFor(5_000);
        assertEquals(0, loaded);

        // An explicit preloadAll requests the rects again, and both load.
        AdsManager.getInstance().preloadAll();
        Host.idle();
        assertEquals(2, loaded);

        // A new Rects still writes the shared counters, so two more loads bring the total to 4.
        MultipleRectManager.getInstance().load();
        MultipleRectManager.getInstance().setAdsListener(new Rects());
        AdsManager.getInstance().preloadAll();
        Host.idle();
        assertEquals(4, loaded);

        // loads still in flight when interrupted fail afterwards; recovering requests them again
        MultipleRectManager.getInstance().load();
        MultipleRectManager.getInstance().setAdsListener(new Rects());
        network.setActiveNetworkInfo(null);
        AdsManager.getInstance().preloadAll();
        MultipleRectManager.getInstance().show();
        Host.idle();
        network.setActiveNetworkInfo(online);
        MultipleRectManager.getInstance().pause();
        Host.idle();
        // Two more loads on top of the earlier four.
        assertEquals(6, loaded);
    }

    /**
     * Counts only rect callbacks, so callbacks for other ad types leave both counters unchanged.
     */
    private class Rects implements AdsListener {
        @Override public void onAdsLoaded(AdType type) { loaded += type == AdType.AdTypeRectAds ? 1 : 0; }
        @Override public void onAdsFailed(AdType type, AdError e) { failed += type == AdType.AdTypeRectAds ? 1 : 0; }
        @Override public void onAdsClicked(AdType type) { }
        @Override public void onAdsCollapsed(AdType type) { }
        @Override public void onAdsExpanded(AdType type) { }
    }
}
