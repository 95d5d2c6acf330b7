package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the WeChat OpenSDK's WXAPIFactory (a billing service that can't be had). The IWXAPI
 * it makes keeps each request handed to sendReq in {@link #sent} and pays nothing: no WeChat app
 * is here to answer.
 */
public class WXAPIFactory {
    public static final List<BaseReq> sent = new ArrayList<>();

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                synchronized (sent) {
                    sent.add(req);
                }
                Log.d("WXAPI", "sendReq " + req.getClass().getSimpleName() + " kept; nothing paid");
                return true;
            }
        };
    }
}
