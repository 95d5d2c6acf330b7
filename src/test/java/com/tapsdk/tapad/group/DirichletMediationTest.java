/*
 * Exercises mediation under Robolectric, with MediationConfigServer started for each test.
 * DirichletSdk.init fetches the media config and starts each named network through the manager
 * class registered in DirichletSdkImpl.MANAGERS. DirichletAdNativeImpl looks up loaders in LOADERS
 * by network and ad type to run a space's code bits. Tests steer the server through the system
 * properties mediation.networks, mediation.space.N and mediation.key, and they swap in the nested
 * manager and loaders, which record into the static events list. tearDown restores the registry
 * entries and clears the properties so that one test cannot affect the next.
 */
package com.tapsdk.tapad.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.cocos.game.AppActivity;
import com.sdk.TapADNSdk;
import com.tapsdk.tapad.AdType;
import com.tapsdk.tapad.group.ads.DirichletBannerInnerAd;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;
import com.tapsdk.tapad.group.config.DirichletSdkImpl;
import com.tapsdk.tapad.group.config.MediaConfig;
import com.tapsdk.tapad.lib_csjadapter.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import mediation.server.MediationConfigServer;

@RunWith(RobolectricTestRunner.class)
public class DirichletMediationTest {
    /**
     * Static so that the nested network classes, which the SDK creates from their class names, can
     * record here; setUp clears it.
     */
    static final List<String> events = new ArrayList<>();
    /**
     * The media key given to init. StartingManager records its length, 64, in the init event.
     */
    public static final String KEY = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
    private AppActivity activity;

    /** Starts as a network manager would. */
    public static class StartingManager implements IAdNetworkManager {
        @Override public AdNetworkType getAdNetworkType() { return AdNetworkType.AD_TAP; }
        /**
         * Records the media id and key length it was given, then reports success at once without
         * doing any work.
         */
        @Override public void init(Context c, MediaConfig m, IAdIpc.IInitListener l) {
            events.add("init " + m.getMediaId() + " key " + m.getMediaKey().length());
            l.onInitSuccess();
        }
    }

    /** A network with no fill. */
    public static class EmptyLoader extends AdLoadRunnable<DirichletRewardVideoAd> {
        /**
         * Records the code bit's network space id, then fails at once with 40001.
         */
        @Override protected void loadAd(@NonNull Context c, @NonNull DirichletAdRequest r, @NonNull IAdIpc.IAdLoadListener<DirichletRewardVideoAd> l) {
            events.add("load " + config.getNetworkSpaceId());
            l.onLoadFail(40001, "none");
        }
    }

    /** A network that fills with an ad that rewards and closes as it is shown. */
    public static class FillingLoader extends AdLoadRunnable<DirichletRewardVideoAd> {
        /**
         * Fills with one ad whose show fires show, a verified reward and close back to back. This
         * gives the order the waterfall test asserts.
         */
        @Override protected void loadAd(@NonNull Context c, @NonNull DirichletAdRequest r, @NonNull IAdIpc.IAdLoadListener<DirichletRewardVideoAd> l) {
            events.add("load " + config.getNetworkSpaceId());
            l.onLoadSuccess(Collections.singletonList(new DirichletRewardVideoAd() {
                RewardAdInteractionListener listener;
                @Override public void setRewardAdInteractionListener(RewardAdInteractionListener listener) { this.listener = listener; }
                @Override public void show(Activity a) {
                    listener.onAdShow();
                    listener.onRewardVerify(true, 1, "coin", 0, "");
                    listener.onAdClose();
                }
            }));
        }
    }

    /** A network that fills banners, each with a view of its own. */
    public static class BannerLoader extends AdLoadRunnable<DirichletBannerInnerAd> {
        /**
         * Every ad this loader creates, in order, so that tests can match the shown and queued
         * banners by view.
         */
        static final List<DirichletBannerInnerAd> loaded = new ArrayList<>();

        @Override protected void loadAd(@NonNull Context c, @NonNull DirichletAdRequest r, @NonNull IAdIpc.IAdLoadListener<DirichletBannerInnerAd> l) {
            View view = new View(c);
            loaded.add(new DirichletBannerInnerAd() {
                @Override public View getBannerView() { return view; }
                @Override public boolean isValid() { return true; }
            });
            // Delivers the ad just created, which is the last one in the list.
            l.onLoadSuccess(Collections.singletonList(loaded.get(loaded.size() - 1)));
        }
    }

    private final DirichletAdNative.RewardVideoAutoAdListener recorder = new DirichletAdNative.RewardVideoAutoAdListener() {
        @Override public void onAdShow() { events.add("show"); }
        @Override public void onAdClose() { events.add("close"); }
        @Override public void onAdClick() { events.add("click"); }
        @Override public void onError(int code, String msg) { events.add("error " + code); }
        @Override public void onRewardVerify(boolean v, int amount, String name, int code, String msg) { events.add("reward " + v); }
    };

    /** Lets the main looper run until the config server's answers have done what the test waits for. */
    public static void await(BooleanSupplier done) {
        // Up to 500 rounds of idling, with a 10 ms park between them, lasting about 5 s in all.
        // Unlike waitUntil it does not assert, so callers check the outcome afterwards.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!done.getAsBoolean()) java.util.concurrent.locks.LockSupport.parkNanos(10_000_000);
        }
    }

    @Before
    public void setUp() throws Exception {
        MediationConfigServer.start();
        events.clear();
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Puts back the real manager and loader class names that tests override, and removes the
        // AD_TT reward entry that tests add.
        DirichletSdkImpl.MANAGERS.put(AdNetworkType.AD_TAP, "com.tapsdk.tapad.lib_tapadadapter.TapTapADNManagerHolder");
        DirichletAdNativeImpl.LOADERS.remove(AdNetworkType.AD_TT + "/" + AdType.RewardedAd);
        DirichletAdNativeImpl.LOADERS.put(AdNetworkType.AD_TAP + "/" + AdType.Banner, "com.tapsdk.tapad.lib_tapadadapter.TapTapADNBannerLoadRunnable");
        DirichletAdNativeImpl.LOADERS.put(AdNetworkType.AD_TAP + "/" + AdType.RewardedAd, "com.tapsdk.tapad.adapter.TapTapADNRewardedAdLoadRunnable");
        System.clearProperty("mediation.networks");
        System.clearProperty("mediation.space.7");
        System.clearProperty("mediation.key");
    }

    private DirichletAdNative initWithStartingManager() {
        DirichletSdkImpl.MANAGERS.put(AdNetworkType.AD_TAP, StartingManager.class.getName());
        // Events from before this call are skipped. The wait ends at the first new event starting
        // with init, from either the manager or the init listener.
        int before = events.size();
        // Media id 0 is sent; the manager then records id 1000, which comes from the server's
        // media config.
        DirichletSdk.init(activity, new DirichletAdConfig.Builder().withMediaId(0L).withMediaKey(KEY).build(), new DirichletSdk.InitListener() {
            @Override public void onInitSuccess() { events.add("init ok"); }
            @Override public void onInitFail(int code, String desc) { events.add("init fail " + desc); }
        });
        await(() -> events.stream().skip(before).anyMatch(e -> e.startsWith("init ")));
        return DirichletAdManager.get().createAdNative(activity);
    }

    @Test
    public void initTapADNStartsTheTapADNSdkWithTheMediationKey() throws Exception {
        com.tapsdk.tapad.RewardLoadTest.resetSdk();
        // Starts through the TapADNSdk entry point and waits for its first log. Afterwards the
        // core SDK must hold a 64-character media key; resetSdk runs before and after so that
        // other tests are unaffected.
        TapADNSdk.requestTapADNPermission(activity);
        TapADNSdk.initTapADN(activity, "u1");
        await(() -> !ShadowLog.getLogsForTag("TapADNSdk").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("TapADNSdk").get(0).msg.startsWith("初始化成功"));
        assertEquals(64, com.tapsdk.tapad.TapAdManager.get().tapAdConfig.mMediaKey.length());
        com.tapsdk.tapad.RewardLoadTest.resetSdk();
    }

    @Test
    public void initStartsEachNetworkTheServerNames() {
        System.setProperty("mediation.networks", "AD_TAP,AD_TT");
        // An app_id stored in the old prefs makes AD_TT fail with a message naming 5001, after
        // AD_TAP has already started. Once the prefs are cleared, the second init ends with init
        // ok.
        activity.getSharedPreferences(Utils.OLD_APP_ID_PREFS, Context.MODE_PRIVATE).edit().putString("app_id", "5001").commit();
        initWithStartingManager();
        assertEquals(List.of("init 1000 key 64", "init fail network AD_TT: -1 有历史非Dirichlet聚合穿山甲appId，请迁移, 历史old app_id:5001"), events);
        events.clear();
        activity.getSharedPreferences(Utils.OLD_APP_ID_PREFS, Context.MODE_PRIVATE).edit().clear().commit();
        initWithStartingManager();
        assertEquals(List.of("init 1000 key 64", "init ok"), events);
    }

    @Test
    public void theSealedRequestReachesTheServerAndAnHttpErrorReachesTheListenerWithItsCode() {
        ShadowLog.clear();
        initWithStartingManager();
        // The server logs each request path together with the media id it read, here 0.
        assertEquals("/media_config media 0", ShadowLog.getLogsForTag("MediationConfigServer").get(0).msg);
        // With mediation.key set to the reversed KEY, the server answers 400 Bad Request, and that
        // status reaches onInitFail.
        System.setProperty("mediation.key", new StringBuilder(KEY).reverse().toString());
        events.clear();
        initWithStartingManager();
        assertEquals(List.of("init fail media config: 400 Bad Request"), events);
    }

    @Test
    public void waterfallRunsTheCodeBitsInOrderUntilOneFillsAndRewardsBeforeClose() {
        DirichletAdNative adNative = initWithStartingManager();
        events.clear();
        // Space 7's waterfall is AD_TT:71, AD_GDT:72, AD_TAP:73, AD_TT:74. 71 fails, 72 records no
        // load, 73 fills, and 74 is never tried.
        DirichletAdNativeImpl.LOADERS.put(AdNetworkType.AD_TT + "/" + AdType.RewardedAd, EmptyLoader.class.getName());
        DirichletAdNativeImpl.LOADERS.put(AdNetworkType.AD_TAP + "/" + AdType.RewardedAd, FillingLoader.class.getName());
        System.setProperty("mediation.space.7", "AD_TT:71,AD_GDT:72,AD_TAP:73,AD_TT:74");
        adNative.showRewardVideoAutoAd(new DirichletAdRequest.Builder().withSpaceId(7).build(), activity, recorder);
        await(() -> events.contains("close"));
        // The reward comes between show and close, exactly as the filling ad fires them.
        assertEquals(List.of("load 71", "load 73", "show", "reward true", "close"), events);
    }

    @Test
    public void noFillGivesTheListenersErrorCodeAndNoInitGives3001() {
        DirichletAdNative adNative = DirichletAdManager.get().createAdNative(activity);
        DirichletSdkImpl.MANAGERS.put(AdNetworkType.AD_TAP, "com.tapsdk.tapad.lib_tapadadapter.NoSuchManager");
        DirichletSdk.init(activity, new DirichletAdConfig.Builder().build(), new DirichletSdk.InitListener() {
            @Override public void onInitSuccess() {}
            @Override public void onInitFail(int code, String desc) {}
        });
        // There is no await: before a successful init the call fails synchronously with 3001.
        adNative.showRewardVideoAutoAd(new DirichletAdRequest.Builder().withSpaceId(7).build(), activity, recorder);
        assertEquals(List.of("error 3001"), events);
        // The adNative created before init works once a real init has run.
        initWithStartingManager();
        events.clear();
        DirichletAdNativeImpl.LOADERS.put(AdNetworkType.AD_TT + "/" + AdType.RewardedAd, EmptyLoader.class.getName());
        // Neither code bit fills. 71 fails, 72 records nothing, and the listener gets 200003
        // rather than the loader's own 40001.
        System.setProperty("mediation.space.7", "AD_TT:71,AD_GDT:72");
        adNative.showRewardVideoAutoAd(new DirichletAdRequest.Builder().withSpaceId(7).build(), activity, recorder);
        await(() -> events.contains("error 200003"));
        assertEquals(List.of("load 71", "error 200003"), events);
    }

    @Test
    public void theAutoBannerShowsThePreloadedBannerCachesTheNextAndGoesAtItsClose() {
        DirichletAdNativeImpl adNative = (DirichletAdNativeImpl) initWithStartingManager();
        events.clear();
        DirichletAdNativeImpl.LOADERS.put(AdNetworkType.AD_TAP + "/" + AdType.Banner, BannerLoader.class.getName());
        BannerLoader.loaded.clear();
        DirichletAdRequest request = new DirichletAdRequest.Builder().withSpaceId(9).build();
        // The preload fills the queue for space key 9 before anything is shown.
        adNative.preloadBannerAd(request);
        await(() -> !adNative.cache.bannerQueues.get("9").isEmpty());
        FrameLayout screen = new FrameLayout(activity);
        FrameLayout container = new FrameLayout(activity);
        screen.addView(container);
        activity.setContentView(screen);
        // Shows the preloaded banner in the container and loads the next one into the queue; the
        // await below waits for that refill.
        adNative.showBannerAutoAd(request, container, new DirichletAdNative.BannerAutoAdListener() {
            @Override public void onAdShow() { events.add("show"); }
            @Override public void onAdClick() { events.add("click"); }
            @Override public void onAdClose() { events.add("close"); }
        });
        await(() -> !adNative.cache.bannerQueues.get("9").isEmpty());
        DirichletBannerInnerAd preloaded = BannerLoader.loaded.get(0);
        // The shown view is the first banner loaded, and the queue now holds the second.
        assertSame(preloaded.getBannerView(), container.getChildAt(0));
        assertSame(BannerLoader.loaded.get(1).getBannerView(), adNative.cache.bannerQueues.get("9").peek().getBannerView());
        // Drives the shown ad's own listener. Click and close reach the auto listener, and the
        // close also removes the container from the screen.
        preloaded.getListener().onClick(preloaded, null, null);
        preloaded.getListener().onClose(preloaded);
        assertNull(container.getParent());
        assertEquals(List.of("click", "close"), events);
    }
}
