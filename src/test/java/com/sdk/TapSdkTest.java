/*
 * Tests each TapSdk job by posting it to the game thread with call() and reading back the JS
 * scripts it causes. scripts() alternates idling the game and main loopers before draining the
 * bridge. System properties supply the account and the compliance answers: taptap.account for
 * login, compliance.remainTime for play time and compliance.paymentLimit for payments. start()
 * starts ComplianceServer and builds the activity, and reset() logs out and clears those
 * properties after every test.
 */
package com.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.cocos.game.AppActivity;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.taptap.sdk.core.TapTapEvent;
import com.taptap.server.ComplianceServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The TapTap bridge's jobs, called on the game thread as the engine does. */
@RunWith(RobolectricTestRunner.class)
public class TapSdkTest {
    /**
     * The account that login signs in once it is stored in the taptap.account property; its
     * unionId, openId and accessToken are what the login assertions look for.
     */
    private static final String ACCOUNT = "{\"openId\":\"o1\",\"unionId\":\"u1\",\"name\":\"P\",\"avatar\":\"a\",\"accessToken\":\"t\"}";
    private AppActivity activity;

    @Before
    public void start() throws Exception {
        ComplianceServer.start();
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        scripts();
    }

    @After
    public void reset() {
        TapSdk.logout();
        // Cleared after each test so an account or limit set in one test is not seen by the next.
        for (String key : new String[] {"taptap.account", "compliance.remainTime", "compliance.paymentLimit"}) {
            System.clearProperty(key);
        }
    }

    /** Runs a call on the game thread, lets both loopers run, and returns the scripts sent to JS. */
    private static List<String> call(Runnable call) {
        // The runnable only queues on the game looper; it runs when scripts() idles that looper.
        CocosHelper.runOnGameThread(call);
        return scripts();
    }

    private static List<String> scripts() {
        // Three alternating rounds let work hop back and forth: a game-thread job can post to the
        // main thread, which can post a JS callback back to the game thread; a single round could
        // leave the last hop unrun.
        for (int i = 0; i < 3; i++) {
            shadowOf(CocosHelper.getGameHandler().getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return CocosJavascriptJavaBridge.drain();
    }

    /**
     * Wraps the checked exception from loginWithScopes so the call fits a Runnable method
     * reference.
     */
    private static void login() {
        try {
            TapSdk.loginWithScopes();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void packageInfoSendsTheManifestVersion() {
        // Expects the manifest's version name 1.0.0 and version code 1, and isTapPlay false.
        assertEquals(List.of("window._jsNativeCallbackTapSdk('onInited','{\"isTapPlay\":false,\"versionName\":\"1.0.0\",\"versionCode\":1}')"),
                call(TapSdk::initPackageInfo));
    }

    @Test
    public void loginSignsInTheSetAccountAndCancelsWithout() {
        // With no taptap.account set, login sends nothing and the current account stays an empty
        // string.
        assertEquals(List.of(), call(TapSdkTest::login));
        assertEquals("", TapSdk.getCurrentTapAccount());
        System.setProperty("taptap.account", ACCOUNT);
        List<String> js = call(TapSdkTest::login);
        // Only the prefix is fixed here; js.get(0) is the failure message, so a mismatch prints
        // the actual script.
        assertTrue(js.get(0), js.get(0).startsWith("window._jsNativeCallbackTapSdk('loginCallback','{\"unionId\":\"u1\",\"openId\":\"o1\""));
        assertTrue(TapSdk.getCurrentTapAccount().contains("\"accessToken\":\"t\""));
        TapSdk.logout();
        assertEquals("", TapSdk.getCurrentTapAccount());
    }

    @Test
    public void complianceReportsNoPlayTimeAndChecksThePaymentLimit() {
        System.setProperty("taptap.account", ACCOUNT);
        // A remaining play time of 0 makes checkCompliance report DURATION_LIMIT.
        System.setProperty("compliance.remainTime", "0");
        call(TapSdkTest::login);
        System.setProperty("compliance.paymentLimit", "50");
        assertEquals(List.of("window._jsNativeCallbackTapSdk('onCompliance','{\"type\":\"DURATION_LIMIT\"}')"),
                call(TapSdk::checkCompliance));
        // With a limit of 50, an amount of 100 sends nothing, while 50 sends
        // checkPaymentLimitCanPayCb.
        assertEquals(List.of(), call(() -> TapSdk.checkPaymentLimit(100)));
        assertEquals(List.of("window._jsNativeCallbackTapSdk('checkPaymentLimitCanPayCb','{}')"),
                call(() -> TapSdk.checkPaymentLimit(50)));
    }

    @Test
    public void complianceDoesNotStartForALoggedOutAccount() {
        System.setProperty("taptap.account", ACCOUNT);
        System.setProperty("compliance.remainTime", "0");
        call(TapSdkTest::login);
        call(TapSdk::logout);
        // After logout, the remainTime of 0 no longer triggers a compliance report.
        assertEquals(List.of(), call(TapSdk::checkCompliance));
    }

    @Test
    public void logEventSendsGoodJsonAndDropsBadJson() {
        // TapTapEvent.events is a static list, so earlier tests' events are cleared first.
        TapTapEvent.events.clear();
        call(() -> TapSdk.logEvent("{\"eventName\":\"level_up\",\"level\":2}"));
        // The JSON lacks its closing brace, so no event is logged; the expected entry is the
        // eventName, a space, then the whole JSON.
        call(() -> TapSdk.logEvent("{\"level\":2"));
        assertEquals(List.of("level_up {\"eventName\":\"level_up\",\"level\":2}"), TapTapEvent.events);
    }

    @Test
    public void forceUpdateWithNoUpdateReportsCancel() {
        assertEquals(List.of("window._jsNativeCallbackTapSdk('forceUpdateCancel','{}')"), call(TapSdk::forceUpdate));
    }

    @Test
    public void apkFinishCancelKeepsTheGameAndConfirmFinishesIt() {
        call(TapSdk::apkFinish);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        scripts();
        assertFalse(activity.isFinishing());
        call(TapSdk::apkFinish);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        scripts();
        assertTrue(activity.isFinishing());
    }
}
