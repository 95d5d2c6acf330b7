/*
 * Tests that WechatSdk.wechatPay turns an order JSON into one PayReq handed to WeChat, and sends
 * nothing when a field is missing. WXAPIFactory.sent records each request and is cleared before
 * every test.
 */
package com.sdk.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cocos.game.AppActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WechatSdkTest {
    /**
     * Holds every field the PayReq assertions read; the numeric timestamp is expected to come
     * through as the string 12345 in timeStamp.
     */
    private static final String ORDER = "{\"appId\":\"wx1\",\"partnerId\":\"p1\",\"prepayId\":\"pp1\","
            + "\"package\":\"Sign=WXPay\",\"nonceStr\":\"n1\",\"timestamp\":12345,\"sign\":\"s1\"}";

    @Before
    public void start() {
        Robolectric.buildActivity(AppActivity.class).setup();
        WXAPIFactory.sent.clear();
    }

    @Test
    public void fullOrderHandsThePayReqToWeChat() {
        WechatSdk.wechatPay(ORDER);
        assertEquals(1, WXAPIFactory.sent.size());
        PayReq req = (PayReq) WXAPIFactory.sent.get(0);
        assertEquals("wx1 p1 pp1 Sign=WXPay n1 12345 s1", String.join(" ", req.appId, req.partnerId,
                req.prepayId, req.packageValue, req.nonceStr, req.timeStamp, req.sign));
    }

    @Test
    public void missingFieldSendsNothing() {
        // Renaming the sign key leaves the order without a sign field, so nothing is sent.
        WechatSdk.wechatPay(ORDER.replace("\"sign\":\"s1\"", "\"other\":\"s1\""));
        assertTrue(WXAPIFactory.sent.isEmpty());
    }
}
