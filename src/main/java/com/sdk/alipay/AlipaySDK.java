/*
 * Runs an Alipay payment for an order string sent by game script and reports success back to
 * script. startAliPay switches the Alipay environment to sandbox in debug mode and then calls
 * payV2, which runs the blocking PayTask on a new thread and posts the result map to mHandler.
 * handleMessage shows a toast and, only on success, calls the JS callback on the game thread.
 * startAliPay uses the instance stored by getInstance, and the toast text comes from the activity
 * stored by init, so both must run first.
 */
package com.sdk.alipay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;
import com.cocos.game.AppActivity;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;

import java.util.Map;

import u3.c_2;

public class AlipaySDK {
    /**
     * Tags pay-result messages; handleMessage ignores every other code.
     */
    private static final int SDK_PAY_FLAG = 1;
        //收到支付结果后处理
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    Log.d(TAG, "AlipaySDK Alipay handleMessage payResult resultInfo" + payResult.toString());
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(AppActivity.getCurrentActivity(), s_context.getString(c_2.d), Toast.LENGTH_LONG).show();
                        Log.d(TAG, "Alipay handleMessage payResult success");
                        JSONObject message = new JSONObject();
                        // On success, paySuccessCb is sent with an empty object.
                        callJsAlipaySdkScript("paySuccessCb", message);
                    } else {
                        // Any other status shows the second toast and sends nothing to script.
                        Toast.makeText(AppActivity.getCurrentActivity(), s_context.getString(c_2.b), Toast.LENGTH_LONG).show();
                        Log.d(TAG, "Alipay handleMessage payResult failed");
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };
    private static AlipaySDK s_self;
    private static Activity s_context;
    static String TAG = "AlipaySDK";

    AlipaySDK() {
    }

    public static AlipaySDK getInstance() {
        if (s_self == null) {
            s_self = new AlipaySDK();
        }
        return s_self;
    }

    public static void startAliPay(final String orderInfo) {
        Log.d(TAG, "startPay order_info:" + orderInfo);
        // Both branches pay the same way; only debug mode sets the sandbox environment first.
        if (AppActivity.DEBUG_MODE == true) {
            Log.d(TAG, "startPay AlipayAPPID_DEBUG");
            EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX);
            s_self.payV2(orderInfo);
        } else {
            Log.d(TAG, "startPay AlipayAPPID");
            s_self.payV2(orderInfo);
        }
    }

    /**
     * Runs on the Cocos game thread and calls window._jsNativeCallbackAlipaySdk with the function
     * name and the escaped JSON text as single-quoted arguments; backslashes are doubled before
     * quotes are escaped.
     */
    public void callJsAlipaySdkScript(final String funcName,final JSONObject message){
        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                // escape for the single-quoted JS string literal
                String escaped = String.valueOf(message).replace("\\", "\\\\").replace("'", "\\'");
                String jsCallStr = String.format("window._jsNativeCallbackAlipaySdk('%s','%s')", funcName, escaped);
                Log.d("-----------------------","Start Java2Js" + message.toJSONString());
                CocosJavascriptJavaBridge.evalString(jsCallStr);
                Log.d("----------------------","End Java2Js");
            }
        });
    }
    /**
     * Only stores the activity used for the toast strings and always returns true.
     */
    public boolean init(Activity activity) {
        s_context = activity;
        return true;
    }
    /**
     * 支付宝支付业务
     */
    public void payV2(final String orderInfo) {
        Log.d(TAG, "payV2");
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // PayTask.payV2 blocks until the payment ends, so it runs on this worker thread
                // and passes its result map to mHandler instead of touching the UI here.
                PayTask alipay = new PayTask(AppActivity.getCurrentActivity());
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };
        // 在子线程中发起支付
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
}
