/*
 * Connects the game script to WeChat payment. `init` stores the activity and registers the app id
 * with a shared WeChat API object, and registers again whenever the refresh broadcast arrives.
 * `wechatPay` parses a JSON order into a `PayReq` and sends it through that API.
 * `callJsWechatSdkScript` returns data to the script by evaluating a global function on the game
 * thread. All of this state is static, and `wechatPay` depends on `init` having set `api`.
 */
package com.sdk.wechat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.cocos.game.AppActivity;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WechatSdk {
    public static final String APPID = "YOUR_WECHAT_APP_ID";
    private static AppActivity _context;
    private static WechatSdk s_self;
    private static IWXAPI api;
    String TAG = "WechatSdk";

    /**
     * Created on the first call. Because `_context` and `api` are static, they are shared by every
     * instance.
     */
    public static WechatSdk getInstance() {
        if (s_self == null) {
            s_self = new WechatSdk();
        }
        return s_self;
    }

    private void regToWx() {
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        api = WXAPIFactory.createWXAPI(_context, APPID, true);

        // 将应用的appId注册到微信
        api.registerApp(APPID);

        // 监听微信启动广播后重新注册到微信
        _context.registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // 将该app注册到微信
                api.registerApp(APPID);
            }
        }, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"), Context.RECEIVER_NOT_EXPORTED);
    }

    // 微信支付
    public static void wechatPay(String orderInfo) {
        Log.d("WechatPay order_info", orderInfo);
        try {
            // Reads the exact keys `appId`, `partnerId`, `prepayId`, `package`, `nonceStr`,
            // `timestamp` and `sign`. A missing key or a wrong type throws JSONException, which
            // the catch below logs, so no request is sent and the script is not told.
            JSONObject jsonObject = new JSONObject(orderInfo);
            PayReq req = new PayReq();
            req.appId = jsonObject.getString("appId");
            req.partnerId = jsonObject.getString("partnerId");
            req.prepayId = jsonObject.getString("prepayId");
            req.packageValue = jsonObject.getString("package");
            req.nonceStr = jsonObject.getString("nonceStr");
            // The timestamp is read as an int and turned into its decimal string, so 1700000000
            // becomes "1700000000".
            req.timeStamp = Integer.valueOf(jsonObject.getInt("timestamp")).toString();
            req.sign = jsonObject.getString("sign");

            Log.d("WechatPay req appid", req.appId);
            Log.d("WechatPay req partnerId", req.partnerId);
            Log.d("WechatPay req prepayId", req.prepayId);
            Log.d("WechatPay req package", req.packageValue);
            Log.d("WechatPay req nonceStr", req.nonceStr);
            Log.d("WechatPay req timeStamp", req.timeStamp);
            Log.d("WechatPay req  sign", req.sign);

            // The return value of `sendReq` is not checked, and this method sends nothing back to
            // the script.
            api.sendReq(req);
        } catch (JSONException e) {
            Log.d("WechatPay req error", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Uses fastjson rather than the org.json used by `wechatPay`. As in the ad bridge, the param
     * arrives in the script as a JSON string.
     */
    public void callJsWechatSdkScript(final String funcName, final com.alibaba.fastjson.JSONObject param) {
        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                // 参数以转义后的JS字符串字面量传入
                String callbackScript = String.format("window._jsNativeCallbackWechatSdkSdk(%s,%s)", com.alibaba.fastjson.JSON.toJSONString(funcName), com.alibaba.fastjson.JSON.toJSONString(param.toJSONString()));
                Log.d("-----------------------", "Start Java2Js" + param.toJSONString());
                CocosJavascriptJavaBridge.evalString(callbackScript);
                Log.d("----------------------", "End Java2Js");
            }
        });
    }

    public void init(AppActivity context) {
        // `_context` has to be set before `regToWx`, which uses it to create the API and register
        // the broadcast receiver.
        _context = context;
        regToWx();
    }
}
