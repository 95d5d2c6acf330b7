/*
 * Wraps the TapADN (Dirichlet) ad SDK for rewarded video. initTapADN configures and initializes
 * the SDK, and only its success callback creates the shared videoAd object that requestTapADNAd
 * needs. requestTapADNAd builds a request from spaceId and the stored user ID, then logs each
 * listener event and passes it to an optional TapAdCallback. The user ID is shared static state,
 * set by initTapADN or setTapADNUserId and read when each request is built. A separate instance
 * method sends JSON results to the game's JavaScript on the game thread.
 */
package com.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.cocos.game.AppActivity;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.DirichletAdCustomController;
import com.tapsdk.tapad.group.DirichletAdLocation;
import com.tapsdk.tapad.group.DirichletAdManager;
import com.tapsdk.tapad.group.DirichletAdNative;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.DirichletSdk;

public class TapADNSdk {
    private static final String TAG = "TapADNSdk";
    private static final String extraInfo="";
    private static final String rewardName="";
    private static final int rewardNumber=0;
    private static final  long mediaId  = 0L;
    private static final String mediaName= "球球旅行记";
    private static final String mediaKey = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
    private static final long spaceId = 0L;
    private static String _userId = "";
    /**
     * Stays null until initialization succeeds, and while it is null requestTapADNAd reports error
     * -1.
     */
    private static DirichletAdNative videoAd;
    /**
     * Every method has an empty default, so an implementer overrides only the events it needs, as
     * the router's anonymous callback does.
     */
    public interface TapAdCallback {
        default void onAdShow() {}
        default void onAdClick() {}
        default void onAdClose() {}
        default void onError(int code, String msg) {}
        default void onReward(boolean verify, int rewardAmount, String rewardName, int code, String extra) {}
    }
    //创建初始化video广告实例
    public static void createTapADNAdNative(Activity activity)
    {
        videoAd = DirichletAdManager.get().createAdNative(activity);
    }
    //初始化 Tap ADN
    public static void initTapADN(AppActivity activity, String userId)
    {
        // The application context goes to the SDK init. The activity itself is captured by the
        // success callback, which later creates the ad object with it.
        Context ctx = activity.getApplicationContext();
        _userId=userId;

        // 配置自定义控制器
        //对广告SDK进行各类配置
        DirichletAdConfig config = new DirichletAdConfig.Builder()
                .withMediaId(mediaId)
                .withMediaName(mediaName)
                .withMediaKey(mediaKey)
                .enableDebug(true) // 开启 SDK 调试日志
                .withCustomController(new DirichletAdCustomController() {
                    // In this controller every boolean method returns true, and the OAID, IMEI and
                    // location getters return null.
                    @Override public boolean alist() { return true; }

                    // 是否允许获取 AndroidID 设备标识
                    @Override public boolean isCanUseAndroidId() { return true; }

                    // 是否允许读取电话状态 IMEI、IMSI、MEID等设备号
                    @Override public boolean isCanUsePhoneState() { return true; }

                    // 获取Oaid设备号
                    @Override public String getDevOaid() { return null; }

                    // 获取Imei设备号
                    @Override public String getDevImei() { return null; }

                    // 是否允许获取Wi-Fi列表
                    @Override public boolean isCanUseWifiState() { return true; }

                    // 是否允许读外部存储
                    @Override public boolean isCanUseWriteExternal() { return true; }

                    // 传入自定义地理位置信息，比如省份，城市和国家等
                    @Override public DirichletAdLocation getDirichletAdLocation() { return null; }
                })
                .build();

        DirichletSdk.init(ctx, config, new DirichletSdk.InitListener() {
            @Override
            public void onInitFail(int code, String desc) {
                // Only logged: videoAd stays null, nothing retries here, and every later request
                // fails with -1 until initTapADN succeeds.
                Log.d(TAG, "初始化失败: " + code + ", " + desc);
            }

            @Override
            public void onInitSuccess() {
                // 初始化成功
                Log.d(TAG, "初始化成功");
                // 初始化激励视频所需的DirichletAdNative对象
                createTapADNAdNative(activity);


            }
        });
    }
    //用户动态设置UserId
    public static void setTapADNUserId(String userId)
    {
        // Takes effect on the next requestTapADNAd, because the user ID is read when each request
        // is built.
        _userId = userId;
    }

    public static void requestTapADNAd(Activity activity, TapAdCallback callback)
    {
        // 构造广告请求
        if(videoAd == null)
        {
            // Reports the failure through the callback, so the caller hears about it instead of
            // getting no event; with a null callback the method just returns.
            if (callback != null) callback.onError(-1,"TapADN videoAd 未初始化");
            return;
        }
        // A single showRewardVideoAutoAd call both loads and shows the ad. Each listener event
        // below is logged and then forwarded only when a callback was given.
        DirichletAdRequest request = new DirichletAdRequest.Builder()
                // 广告位 ID
                .withSpaceId(spaceId)
                // 自定义游戏账号 ID
                .withUserId(_userId)
                .build();
        // 自动加载并展示激励视频（SDK 内部完成预加载+展示+回调）
        videoAd.showRewardVideoAutoAd(request, activity, new DirichletAdNative.RewardVideoAutoAdListener() {
            @Override
            public void onAdShow() {
                // 打开广告
                Log.d("DirichletAd", "激励视频展示");
                if (callback != null) callback.onAdShow();
            }

            @Override
            public void onAdClose() {
                // 关闭激励广告
                Log.d("DirichletAd", "激励视频关闭");
                if (callback != null) callback.onAdClose();
            }

            @Override
            public void onAdClick() {
                // 点击广告
                Log.d("DirichletAd", "激励视频点击");
                if (callback != null) callback.onAdClick();
            }

            @Override
            public void onError(int code, String msg) {
                Log.e("DirichletAd", "激励视频加载/展示失败: " + code + ", " + msg);
                if (callback != null) callback.onError(code, msg);
            }

            @Override
            public void onRewardVerify(boolean verified, int amount, String name, int code, String msg) {
                // Only verified rewards are logged, but the callback is told in every case with
                // the verified flag, so the caller can tell a failed verification from a granted
                // reward.
                if (verified) {
                    // amount/name 由平台返回
                    Log.d("DirichletAd", "获得奖励: " + amount + " " + name);

                }
                if (callback != null) callback.onReward(verified, amount,name,code,msg);
            }
        });
    }

    /*
        bool verify 是否有效
        int rewardAmount 奖励数量
        String rewardName 奖励名称
        int code 错误码
        String message 错误信息
    * */

    //请求TapADN的权限
    public static void requestTapADNPermission(Activity activity)
    {
        // The router calls this just before initTapADN, using the same activity.
        DirichletAdManager.get().requestPermissionIfNecessary(activity);
    }


    //调用JS返回结果
    public void callJsWmSdkScript(String method, JSONObject json) {
        // Builds the script with method and the JSON text as its two single-quoted arguments, then
        // evaluates it on the game thread, logging the JSON before evaluation and a marker after.
        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                String callJsScript = String.format("window._jsNativeCallbackWMSdk('%s','%s')",
                        method,
                        json
                );
                Log.d("-----------------------", "Start Java2Js" + json.toJSONString());
                CocosJavascriptJavaBridge.evalString(callJsScript);
                Log.d("----------------------", "End Java2Js");
            }
        });
    }

}
