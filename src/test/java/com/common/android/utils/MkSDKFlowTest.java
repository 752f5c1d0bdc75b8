/*
 * Robolectric tests of MkSDK's startup flow. The remote config comes from the file named by
 * remoteconfig.file, and its ads unit, ads-event flag and more-games list apply once the network
 * is up. If the fetch is late, local values apply after a 10 s timer and the late answer is cached
 * for the next start. Unity receives its messages only after unityIsReady, user data goes to Unity
 * or Android listeners, and analytics and meta-data helpers are checked. start runs init and then
 * preProcess with a set-up HostActivity. setUp resets the MoreGames singleton by reflection and
 * turns ads events off.
 */
package com.common.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.common.android.InternalInterfaceManager;
import com.common.android.ads.i.AdsEventController;
import com.common.android.ads.platform.multiple.InterstitialManager;
import com.common.android.host.Host;
import com.common.android.host.HostActivity;
import com.common.android.moregame.MoreGames;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MkSDKFlowTest {

    /**
     * A JSON fragment whose remote_config value is itself a JSON string, escaped once for JSON and
     * again for Java. It reads "remote_config":"{\"phoneUnits\":\"remote-inter\"}".
     */
    private static final String REMOTE_ADS = "\"remote_config\":\"{\\\"phoneUnits\\\":\\\"remote-inter\\\"}\"";
    /**
     * A more-games list with one game, whose icon file is racing.png.
     */
    private static final String RACING = "{\"games\":[{\"name\":\"Racing Kids\",\"icon\":\"file:example/icons/racing.png\"}]}";

    /**
     * Synchronized because the test reads it while the SDK's own threads may add messages.
     */
    private final List<String> unity = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        // static across the tests of a class: MoreGames keeps the first test's context
        Field moreGames = MoreGames.class.getDeclaredField("instance");
        moreGames.setAccessible(true);
        moreGames.set(null, null);
        // Each test starts with ads events off, so whether a show is logged depends on the config
        // that gets applied.
        AdsEventController.disable();
    }

    @After
    public void tearDown() {
        Host.quit();
    }

    private static void start(MkSDK.Builder builder) {
        MkSDK.init(builder.setApplication(Host.app()));
        MkSDK.getInstance().preProcess(Robolectric.buildActivity(HostActivity.class).setup().get());
    }

    /** Shows the interstitial once loaded; true when AdsEventController logged the show. */
    private static boolean showLogsAdsEvent() {
        // Five seconds of looper time let the interstitial load before readiness is asserted.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(InterstitialManager.getInstance().isReady());
        // Returns the result rather than asserting it, so tests can check both the enabled and the
        // disabled flag.
        return Host.logged("AnalyticsCenter", "event: interstitial_show,shown");
    }

    private static File icon(String name) {
        // More-games icons are downloaded to moregames/<name> under the app's files directory.
        return new File(Host.app().getFilesDir(), "moregames/" + name);
    }

    @Test
    public void remoteConfigIsFetchedOnceTheNetworkIsUpAndApplied() throws Exception {
        Host.remoteConfig("{" + REMOTE_ADS + ",\"enable_ads_event\":\"1\",\"more_games\":" + JSONObject.quote(RACING) + "}");
        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // Started offline, so no config is fetched and no interstitial is initiated.
        shadowOf(cm).setActiveNetworkInfo(null);
        start(new MkSDK.Builder(Host.app()));
        Host.idle();
        assertFalse(Host.logged("InterstitialLog", "Initiate"));

        shadowOf(cm).setActiveNetworkInfo(online);
        // The connectivity broadcast sets off the fetch. The remote unit takes slot 0 in place of
        // inter-a, events are enabled, and only the remote list's racing icon is downloaded.
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle();
        assertTrue(Host.logged("InterstitialLog", "Initiate: Ad unit[0] = remote-inter"));
        assertFalse(Host.logged("InterstitialLog", "inter-a"));
        assertTrue(showLogsAdsEvent());
        Host.await(() -> icon("racing.png").exists());
        assertFalse(icon("puzzle.png").exists());
    }

    @Test
    public void onTimeoutLocalValuesApplyAndTheLateFetchIsCachedForTheNextStart() throws Exception {
        Host.remoteConfig("{" + REMOTE_ADS + ",\"enable_ads_event\":\"0\"}");
        // The local flag (true) is the opposite of the remote "0", so the log shows which one was
        // applied.
        start(new MkSDK.Builder(Host.app()).enableAdsEvent(true));
        // the fetch answers on the main looper: left idle, the 10 s timer applies the local configs
        for (int i = 0; i < 300 && !Host.logged("MkSDK", "Local Enable ads event"); i++) {
            Thread.sleep(50);
        }
        Host.idle();
        // The local unit inter-a sits at index 1, and the local flag leaves the show event on.
        assertTrue(Host.logged("InterstitialLog", "Initiate: Ad unit[1] = inter-a"));
        assertFalse(Host.logged("InterstitialLog", "remote-inter"));
        assertTrue(showLogsAdsEvent());
        // The late fetch is stored under LastMoreGameJson, and by then icons from both the local
        // and remote lists exist.
        Host.await(() -> InternalInterfaceManager.getLocalJsonConfig("LastMoreGameJson") != null);
        assertTrue(icon("puzzle.png").exists() && icon("racing.png").exists());

        MkSDK.destroy();
        // No remote file this time, so the second start can use only what the first one cached.
        System.clearProperty("remoteconfig.file");
        ShadowLog.clear();
        start(new MkSDK.Builder(Host.app()).enableAdsEvent(true));
        // The cached list is replaced with RACING before idling, and that is what ends up in
        // more_games.
        InternalInterfaceManager.updateLocalJsonConfig("LastMoreGameJson", RACING);
        Host.idle();
        // The cached remote config applies: remote-inter at index 0 and events off, so no show is
        // logged.
        assertTrue(Host.logged("InterstitialLog", "Initiate: Ad unit[0] = remote-inter"));
        assertFalse(showLogsAdsEvent());
        assertEquals(RACING, InternalInterfaceManager.getLocalJsonConfig("more_games"));
    }

    @Test
    public void unityGetsAdsNetworkStatusAndUserDataOnlyOnceReady() throws Exception {
        // Seeded before start. commit writes synchronously, so the sync reads it.
        Host.app().getSharedPreferences("mk_user_data", Context.MODE_PRIVATE).edit()
                .putString("user_data", "{\"coins\":5}").commit();
        start(new MkSDK.Builder(Host.app()).appPlatform(4).needDataSync(true)
                .setUnityMessageListener((object, method, msg) -> unity.add(object + "." + method + ":" + msg)));
        // The sync completes, but the interstitial and network status wait for unityIsReady.
        Host.await(() -> InternalInterfaceManager.getInstance().isUserDataSynced());
        Host.idle();
        assertFalse(Host.logged("InterstitialLog", "Initiate"));
        assertFalse(unity.contains("MkSDKManager.OnNetworkStatus:1"));

        // unityIsReady releases the held work: interstitial init with inter-a, network status 1
        // and the synced data.
        MkSDK.getInstance().unityIsReady();
        assertTrue(Host.logged("InterstitialLog", "Initiate: Ad unit[1] = inter-a"));
        assertTrue(unity.contains("MkSDKManager.OnNetworkStatus:1"));
        assertTrue(unity.contains("MkSDKManager.OnDataSync:{\"coins\":5}"));

        MkSDK.getInstance().getIAPHelper().setGameObjName("IAP"); // the builder's listener reached IAP
        MkSDK.getInstance().getIAPHelper().queryProductsInfo("a.coins");
        assertTrue(unity.contains("IAP.OnProductsInfos:"));
    }

    @Test
    public void androidHostGetsTheSyncedUserData() throws Exception {
        Host.app().getSharedPreferences("mk_user_data", Context.MODE_PRIVATE).edit()
                .putString("user_data", "{\"coins\":7}").commit();
        // A one-element array lets the lambda store the result.
        final String[] synced = new String[1];
        start(new MkSDK.Builder(Host.app()).needDataSync(true));
        MkSDK.getInstance().setAndroidDataSyncListener(data -> synced[0] = data);
        Host.await(() -> synced[0] != null);
        assertEquals("{\"coins\":7}", synced[0]);
    }

    @Test
    public void analyticsEventsAndHelpers() {
        // needIAP(false) means no IAP helper is created.
        MkSDK.init(new MkSDK.Builder(Host.app()).setApplication(Host.app()).needIAP(false));
        MkSDK sdk = MkSDK.getInstance();
        sdk.onAnalytics("level", "end", "3", 2);
        HashMap<String, Object> map = new HashMap<>();
        map.put("Category", "ads");
        map.put("Action", "click");
        map.put("Label", "rect");
        sdk.onAdsAnalytics(map);
        // An empty map logs nothing. The count of 3 is the two events plus "session started".
        sdk.onAdsAnalytics(new HashMap<String, Object>());
        assertTrue(Host.logged("AnalyticsCenter", "event: level,end,3,2"));
        // Without a Value entry, the event ends in -1.
        assertTrue(Host.logged("AnalyticsCenter", "event: ads,click,rect,-1"));
        assertEquals(3, ShadowLog.getLogsForTag("AnalyticsCenter").size()); // with "session started"

        assertFalse(MkSDK.getDebugMode(Host.app()));
        // 32 comes from the manifest meta-data. Removing the key makes the lookup return 0, and
        // DebugMode reads false until it is set.
        assertEquals(32, MkSDK.getPlatformCode(Host.app()));
        Host.metaData().putBoolean("DebugMode", true);
        Host.metaData().remove("PlatformCode");
        assertTrue(MkSDK.getDebugMode(Host.app()));
        assertEquals(0, MkSDK.getPlatformCode(Host.app()));
        // A missing asset gives null instead of throwing.
        assertNull(sdk.loadLocalJsonFromAssets("missing.json"));
        assertTrue(sdk.loadLocalJsonFromAssets("moregames.json").contains("Racing Kids"));
        sdk.handleActivityResult(1, 0, null); // without an IAP helper there is nothing to hand on
    }
}
