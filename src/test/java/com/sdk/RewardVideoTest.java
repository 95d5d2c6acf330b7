/*
 * Robolectric tests that play reward videos through WindMillSdk and BuAdSdk and check the scripts
 * each one sends back to JS. Every test shares one flow: play, run the loopers with scripts(),
 * close the ad with tapClose(), then compare the drained scripts. scripts() moves the main
 * looper's fake clock, which decides whether a close reports a reward or only a close. The fill
 * properties set in setUp let the ads load, and clearing csj.fill makes the BuAd load fail.
 */
package com.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cocos.game.AppActivity;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.sdk.BuAdSdk.BuAdSdk;
import com.sdk.toBidSdk.WindMillSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RewardVideoTest {
    private AppActivity activity;

    @Before
    public void setUp() {
        // The tests expect the daily WindMill placement and the BuAd slot to get an ad while these
        // properties are set; the BuAd test clears csj.fill to force a load error, and tearDown
        // clears both so they don't carry into other tests.
        System.setProperty("windmill.fill", "YOUR_DAILY_PLACEMENT_ID");
        System.setProperty("csj.fill", "YOUR_SLOT_ID");
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Discards the scripts sent while the activity starts, so each assertion sees only what
        // its own calls sent.
        CocosJavascriptJavaBridge.drain();
    }

    @After
    public void tearDown() {
        System.clearProperty("windmill.fill");
        System.clearProperty("csj.fill");
    }

    /**
     * Advances the main looper's fake clock by waitMs, which runs the delayed tasks that fall due,
     * then runs the game thread's queue where the JS calls are posted, and returns and clears the
     * collected scripts; main-looper work can post to the game thread, so the order matters.
     */
    private static List<String> scripts(long waitMs) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(waitMs));
        shadowOf(CocosHelper.getGameHandler().getLooper()).idle();
        return CocosJavascriptJavaBridge.drain();
    }

    private static void tapClose() {
        // Expects the newest dialog's content root to be a ViewGroup whose second child is the
        // close Button; any other layout throws a cast or null-pointer exception.
        Dialog ad = ShadowDialog.getLatestDialog();
        View page = ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
        ((Button) ((ViewGroup) page).getChildAt(1)).performClick();
    }

    @Test
    public void windMillRewardsOnlyAnAdWatchedToItsLength() {
        WindMillSdk.getInstance().init(activity);
        WindMillSdk.getInstance().initVideoAd(activity);
        WindMillSdk.playRewardVideo("daily");
        // Runs the load and show work without moving the clock; anything it sends is discarded.
        scripts(0);
        // Four seconds into the ad nothing has been sent yet, because the result is reported only
        // when the ad closes.
        assertEquals(List.of(), scripts(4000));
        tapClose();
        // Closed after 4 s, the ad is not counted as watched, so only onClose reaches JS.
        assertEquals(List.of("window._jsNativeCallbackWMSdk(\"onClose\",\"{}\")"), scripts(0));
        WindMillSdk.playRewardVideo("daily");
        scripts(0);
        // This time 5 s pass before the close, which counts as watching the ad to its length and
        // yields onSuccess.
        scripts(5000);
        tapClose();
        assertEquals(List.of("window._jsNativeCallbackWMSdk(\"onSuccess\",\"{}\")"), scripts(0));
        WindMillSdk.playRewardVideo("unlock");
        // The error JSON is escaped twice: once as a JSON string inside the JS string literal, and
        // again for Java.
        assertEquals(List.of("window._jsNativeCallbackWMSdk(\"onFailed\",\"{\\\"code\\\":500422,\\\"message\\\":\\\"no ad fill\\\"}\")"), scripts(0));
    }

    @Test
    public void windMillShowsOneAdForTwoPlaysBeforeItLoads() {
        WindMillSdk.getInstance().init(activity);
        WindMillSdk.getInstance().initVideoAd(activity);
        // Baseline count, so only dialogs shown by the two plays below are measured.
        int shown = ShadowDialog.getShownDialogs().size();
        WindMillSdk.playRewardVideo("daily");
        WindMillSdk.playRewardVideo("daily");
        scripts(0);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void buAdSdkReportsAWatchedAdOrTheLoadError() {
        BuAdSdk.ShowAd();
        scripts(0);
        scripts(5000);
        tapClose();
        // BuAd's callback wraps its arguments in single quotes, unlike WindMill's escaped double
        // quotes.
        assertEquals(List.of("window._jsNativeCallbackBuAdSdk('videoFinishCb','{}')"), scripts(0));
        // Without csj.fill the next load fails with code 20001, and the same error JSON is sent
        // twice: first as videoFailCb, then as debugReport.
        System.clearProperty("csj.fill");
        BuAdSdk.ShowAd();
        String error = "{\"funcName\":\"onLoadVideoFail\",\"code\":20001,\"message\":\"no ad for code YOUR_SLOT_ID\"}";
        assertEquals(List.of("window._jsNativeCallbackBuAdSdk('videoFailCb','" + error + "')",
                "window._jsNativeCallbackBuAdSdk('debugReport','" + error + "')"), scripts(0));
    }
}
