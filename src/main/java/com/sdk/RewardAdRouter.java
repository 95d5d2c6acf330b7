/*
 * Routes rewarded-video play and preload requests either to the WindMill integration or to TapADN,
 * and reports TapADN results to the game's JavaScript through window._jsNativeCallbackWMSdk.
 * rewardAdRouterInit must store the activity before initGrayVideo, which picks the integration and
 * initializes it with that activity. Until initGrayVideo runs, useWindMillAd keeps its default of
 * true, so requests go to WindMill. TapADN outcomes are mapped to onSuccess, onClose, or onFailed
 * with a code and a message.
 */
package com.sdk;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.cocos.game.AppActivity;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.sdk.toBidSdk.WindMillSdk;

/**
 * 激励视频广告路由（整合回调 + 运行时策略选择）
 * - 广告SDK选择：在调用 initGrayVideo 时确定
 * - 回调统一：
 *   - 成功：onSuccess；关闭：onClose；失败：onFailed（含 code/message）
 * - 保留 ADN 的预加载接口（内部无预加载时走日志空实现）
 */
public class RewardAdRouter {

    private static final String TAG = "RewardAdRouter";

    // 是否使用WindMill广告
    private static boolean useWindMillAd = true;

    // 是否已选择过广告SDK
    private static boolean hasSelectedAdSdk = false;

    private static AppActivity context;

    /**
     * Runs on the game thread, where the script is evaluated. Backslashes are doubled before
     * quotes are escaped, so the backslash added before a quote is not doubled again: text
     * containing it's becomes it\'s inside the single-quoted argument.
     */
    private static void callJsWmSdkScript(String funcName, JSONObject params) {
        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                // 转义后放入JS单引号字符串
                String paramsText = String.valueOf(params).replace("\\", "\\\\").replace("'", "\\'");
                String callJsScript = String.format(
                        "window._jsNativeCallbackWMSdk('%s','%s')", funcName, paramsText);
                CocosJavascriptJavaBridge.evalString(callJsScript);
            }
        });
    }

    /**
     * 初始化灰度激励视频
     * @param userId 用户ID（用于TapADN初始化）
     * @param isTapAds true=强制TapADN; false=走WindMill
     */
    public static void initGrayVideo(String userId, boolean isTapAds) {
        Log.d(TAG, "isTapAds的值: " + isTapAds);
        Log.d(TAG, "userId的值: " + userId);

        // isTapAds true makes useWindMillAd false, so later play calls go to playTapAdnRewardVideo
        // and preload becomes a logged no-op.
        useWindMillAd = !isTapAds;
        hasSelectedAdSdk = true;


        if (!isTapAds) {
            WindMillSdk.getInstance().init(context);
            WindMillSdk.getInstance().initVideoAd(context);
        } else {
            // The permission request comes first, and the ad object needed for playback exists
            // only after TapADNSdk's asynchronous init succeeds.
            TapADNSdk.requestTapADNPermission(context);
            TapADNSdk.initTapADN(context, userId);
        }
    }



    /* ================== 路由接口 ================== */

    /**
     * 播放激励视频
     * @param adUnionId 策略/广告位ID（针对WindMill透传；TapADN忽略）
     */
    public static void playRewardVideo(String adUnionId) {
        if (useWindMillAd) {
            WindMillSdk.playRewardVideo(adUnionId);
        } else {
                    playTapAdnRewardVideo();

        }
    }

    private static void playTapAdnRewardVideo() {
        // Playback uses the activity held by TapSdk, not the one stored by rewardAdRouterInit.
        AppActivity ctx = TapSdk.getInstance()._context;

        if (ctx == null) {
            sendFailed(-1, "activity is null");
            return;
        }


        try {
            TapADNSdk.requestTapADNAd(ctx, new TapADNSdk.TapAdCallback() {
                // Per-request flag: onReward records whether the reward was verified, and
                // onAdClose reads it, so closing reports onSuccess only after a verified reward.
                private boolean rewarded = false;

                @Override public void onAdShow() { /* 可选埋点 */ }

                @Override
                public void onReward(boolean ok, int amount, String name, int cAmt, String cName) {
                    rewarded = ok;
                }

                @Override
                public void onAdClose() {
                    // 固定回调格式
                    callJsWmSdkScript(rewarded ? "onSuccess" : "onClose", new JSONObject());

                }

                @Override
                public void onError(int code, String message) {
                    // 固定回调格式
                    sendFailed(code, message);
                }

                @Override public void onAdClick() { /* 可选埋点 */ }
            });
        } catch (Exception e) {
            // Exceptions thrown while requesting the ad become onFailed with code -2; code -1
            // above marks a missing activity.
            Log.e(TAG, "TapADN play failed", e);
            sendFailed(-2, e.getMessage());
        }
    }


    /**
     * 预加载激励视频
     * - WindMill：透传到 WindMillSdk
     * - TapADN：无预加载接口，保留日志空实现
     */


    public static void preloadRewardVideo(String adUnionId) {
        if (useWindMillAd) {
            WindMillSdk.preloadRewardVideo(adUnionId);
        } else {
            // TapADN 无预加载接口：留空/日志
            Log.d(TAG, "TapADN has no preload, ignore: " + adUnionId);
        }
    }

    public static void rewardAdRouterInit(AppActivity c)
    {
        context=c;

    }


    /* ================== 内部工具 ================== */

    private static void sendFailed(int code, String message) {
        // A null message becomes an empty string, so the JavaScript side always receives both
        // fields.
        JSONObject info = new JSONObject();
        info.put("code", code);
        info.put("message", message == null ? "" : message);
        callJsWmSdkScript("onFailed", info);
    }

}
