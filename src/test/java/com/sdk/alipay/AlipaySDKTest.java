/*
 * Tests that AlipaySDK.startAliPay shows a toast for the payment result and sends paySuccessCb to
 * JS only when PayTask reports paid. pay() waits in real time for the toast, because the payment
 * answer arrives off the main thread, then runs the game looper where the JS callback is queued.
 */
package com.sdk.alipay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.cocos.game.AppActivity;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlipaySDKTest {

    @After
    public void unpaid() {
        // PayTask's paid flag is static, so it is reset after each test.
        PayTask.setPaid(false);
    }

    /** Starts a payment as the game does and returns the toast it shows and the scripts sent to JS. */
    private List<String> pay(String toast) throws InterruptedException {
        Robolectric.buildActivity(AppActivity.class).setup();
        CocosJavascriptJavaBridge.drain();
        AlipaySDK.startAliPay("order=1");
        // Polls up to 200 times at 10 ms (about 2 s) until a toast appears, idling the main looper
        // so the posted toast can show.
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Idled after the toast so a callback posted to the game thread is in the drained list.
        shadowOf(CocosHelper.getGameHandler().getLooper()).idle();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        return CocosJavascriptJavaBridge.drain();
    }

    @Test
    public void unpaidShowsTheFailureToastAndSendsNothing() throws Exception {
        assertTrue(pay("c_2.b").isEmpty());
    }

    @Test
    public void paidSendsPaySuccess() throws Exception {
        PayTask.setPaid(true);
        assertEquals(List.of("window._jsNativeCallbackAlipaySdk('paySuccessCb','{}')"), pay("c_2.d"));
    }
}
