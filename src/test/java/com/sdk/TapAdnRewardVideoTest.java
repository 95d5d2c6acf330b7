/*
 * End-to-end tests of RewardAdRouter's TapADN route against a TapAdServerStandIn that serves KEY
 * and space 1001. Each test starts mediation, waits for the SDK's first TapADNSdk log and for
 * CacheManager to report initialized, and drops the intents that init started. It then plays,
 * picks up the started reward stub activity with screen() and drives it. settle() collects what
 * reached JS on the way. reset() runs before and after each test, so the config server and the
 * SDK's static state start fresh.
 */
package com.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.cocos.game.AppActivity;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.standin.TapAdServerStandIn;
import com.tapsdk.tapad.stub.activity.Stub_Standard_Portrait_Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** TapADN route from JS: mediation init -> TapADN SDK -> bid at the stand-in -> the SDK's reward screen -> JS. */
@RunWith(RobolectricTestRunner.class)
public class TapAdnRewardVideoTest {
    static final String KEY = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
    AppActivity activity;

    @org.junit.Before
    @org.junit.After
    public void reset() throws Exception {
        // Runs as both @Before and @After, so SDK state left by one test can't reach the next.
        mediation.server.MediationConfigServer.start();
        com.tapsdk.tapad.RewardLoadTest.resetSdk();
    }

    /** Lets the loader's threads and the main looper run until JS got a script or an activity was started. */
    List<String> settle(long clockMs) throws InterruptedException {
        // The loader works on real background threads, so this polls in 20 ms real-time steps (up
        // to 150 steps, about 3 s) and stops as soon as a script arrives or an activity start is
        // pending; each step idles both loopers and drains the bridge.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < 150 && out.isEmpty() && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(CocosHelper.getGameHandler().getLooper()).idle();
            out.addAll(CocosJavascriptJavaBridge.drain());
        }
        // clockMs moves only the fake clock: settle(6000) stands in for six seconds of playback,
        // and settle(0) just runs what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clockMs));
        shadowOf(CocosHelper.getGameHandler().getLooper()).idle();
        out.addAll(CocosJavascriptJavaBridge.drain());
        return out;
    }

    ActivityController<Stub_Standard_Portrait_Activity> screen() {
        // Skips started intents that have no component, asserts that the first explicit one
        // targets the portrait reward stub, and builds that activity from the intent through
        // setup(); with no such intent it throws.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null) intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Stub_Standard_Portrait_Activity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(Stub_Standard_Portrait_Activity.class, intent).setup();
    }

    @Test
    public void aWatchedVideoRewardsAnEarlyCloseDoesNotAndAnUnfilledSpaceFails() throws Exception {
        TapAdServerStandIn server = TapAdServerStandIn.serve(KEY, "1001");
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        CocosJavascriptJavaBridge.drain();
        // Mediation init runs asynchronously, so the test first waits for any TapADNSdk log, then
        // gives CacheManager up to 100 settle rounds to finish.
        RewardAdRouter.initGrayVideo("u1", true);
        com.tapsdk.tapad.group.DirichletMediationTest.await(() -> !ShadowLog.getLogsForTag("TapADNSdk").isEmpty());
        for (int i = 0; i < 100 && !com.tapsdk.tapad.CacheManager.getInstance().initialized; i++) settle(0);
        // The empty body drains every intent started during init, so screen() later finds the
        // reward screen's intent first.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the start's own intents (not this test's)
        }
        assertEquals(KEY, TapAdManager.get().tapAdConfig.mMediaKey);

        RewardAdRouter.playRewardVideo("daily");
        settle(0);
        ActivityController<Stub_Standard_Portrait_Activity> shown = screen();
        // Six seconds of playback send nothing to JS, but the screen already marks the video as
        // rewarded.
        assertEquals(List.of(), settle(6000));
        assertTrue(shown.get().rewarded);
        // a landing ad's button opens the SDK's landing dialog on the ad's URL
        shown.get().findViewById(com.tapsdk.tapad.R.id.tapad_ad_screen_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        com.tapsdk.tapad.AdLandingDialog landing = (com.tapsdk.tapad.AdLandingDialog) shown.get().getFragmentManager().findFragmentByTag("landing");
        assertTrue(landing.url.startsWith(server.baseUrl + "/landing?track="));
        landing.dismiss();
        shown.get().findViewById(com.tapsdk.tapad.R.id.tapad_ad_screen_close).performClick();
        // Closing after the full watch reports onSuccess.
        assertEquals(List.of("window._jsNativeCallbackWMSdk('onSuccess','{}')"), settle(0));

        RewardAdRouter.playRewardVideo("daily");
        settle(0);
        shown = screen();
        // Only 2 s pass before the close, so the result is onClose with no reward.
        settle(2000);
        shown.get().findViewById(com.tapsdk.tapad.R.id.tapad_ad_screen_close).performClick();
        assertEquals(List.of("window._jsNativeCallbackWMSdk('onClose','{}')"), settle(0));

        System.setProperty("mediation.AD_TAP.space_id", "1002");
        RewardAdRouter.playRewardVideo("daily");
        assertEquals(List.of("window._jsNativeCallbackWMSdk('onFailed','{\"code\":200003,\"message\":\"无填充\"}')"), settle(0));
        System.clearProperty("mediation.AD_TAP.space_id");
        server.stop();
    }

    @Test
    public void aDownloadAdsButtonOnTheRewardScreenDownloadsTheApk() throws Exception {
        TapAdServerStandIn server = TapAdServerStandIn.serve(KEY, "1001");
        server.downloadSpaces.add(1001L);
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        RewardAdRouter.initGrayVideo("u1", true);
        com.tapsdk.tapad.group.DirichletMediationTest.await(() -> !ShadowLog.getLogsForTag("TapADNSdk").isEmpty());
        for (int i = 0; i < 100 && !com.tapsdk.tapad.CacheManager.getInstance().initialized; i++) settle(0);
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the start's own intents
        }
        // Registers 1000 blocks total, free and available for the APK cache directory in
        // Robolectric's file-system stats, so a free-space check on it can pass.
        org.robolectric.shadows.ShadowStatFs.registerStats(com.tapsdk.tapad.ApkDownloadController.getCacheDir(activity), 1000, 1000, 1000);
        RewardAdRouter.playRewardVideo("daily");
        settle(0);
        screen().get().findViewById(com.tapsdk.tapad.R.id.tapad_ad_screen_action).performClick();
        java.io.File dir = new java.io.File(com.tapsdk.tapad.ApkDownloadController.getCacheDir(activity));
        java.io.File[] apks = {};
        // Polls up to 500 times at 20 ms (about 10 s) until an .apk file exists and is at least as
        // long as the served bytes, idling the main looper each time so posted download work runs.
        for (int i = 0; i < 500 && (apks.length == 0 || apks[0].length() < server.apk.length); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            apks = dir.listFiles((d, name) -> name.endsWith(".apk"));
        }
        // If no .apk ever appears, apks[0] throws here.
        org.junit.Assert.assertArrayEquals(server.apk, java.nio.file.Files.readAllBytes(apks[0].toPath()));
        server.stop();
    }
}
