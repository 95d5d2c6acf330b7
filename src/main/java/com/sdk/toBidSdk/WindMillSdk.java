/*
 * Connects a Cocos game script to the WindMill ad SDK. A lazily created singleton holds the video
 * ad object and an init flag. `init` starts the SDK once and registers listeners that only log;
 * `initVideoAd` creates the video ad for the activity. The static `playRewardVideo` and
 * `preloadRewardVideo` map a scene name to a placement id and use the singleton's ad. Play results
 * go back to the script through `callJsWmSdkScript`, so `initVideoAd` must run first or play
 * reports `onFailed` and preload does nothing.
 */
package com.sdk.toBidSdk;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cocos.game.AppActivity;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.velrilio.sdk.WMAdConfig;
import com.velrilio.sdk.WMCustomController;
import com.velrilio.sdk.WMNetworkInitListener;
import com.velrilio.sdk.WindMillAd;
import com.velrilio.sdk.WindMillUserAgeStatus;

import java.util.HashMap;

public class WindMillSdk {

    private static String appId = "YOUR_WINDMILL_APP_ID";
    /**
     * Declared volatile so that, under double-checked locking, another thread never sees a
     * reference to a partly constructed instance.
     */
    private static volatile WindMillSdk instance;
    private WMVideoAd videoAd = null;
    /**
     * Set before `startWithAppId` is called, so even a start that later fails blocks any further
     * `init` calls.
     */
    private boolean isInitialized = false;

    private WindMillSdk() {}

    /**
     * The outer check skips locking once the instance exists; the inner check stops two threads
     * that both saw null from each creating an instance.
     */
    public static WindMillSdk getInstance() {
        if (instance == null) {
            synchronized (WindMillSdk.class) {
                if (instance == null) {
                    instance = new WindMillSdk();
                }
            }
        }
        return instance;
    }

    /**
     * 播放激励视频
     * @param sceneType 场景类型
     */
    public static void playRewardVideo(String sceneType){
        String videoPlacementId;
        // Only three scene names are accepted, e.g. "daily" selects the daily placement. Any other
        // name is logged and returns without calling back the script, and a null name throws
        // NullPointerException from the string switch.
        switch(sceneType) {
            case "unlock":
                videoPlacementId = "YOUR_UNLOCK_PLACEMENT_ID";
                break;
            case "daily":
                videoPlacementId = "YOUR_DAILY_PLACEMENT_ID";
                break;
            case "doubleCoin":
                videoPlacementId = "YOUR_DOUBLE_COIN_PLACEMENT_ID";
                break;
            default:
                Log.e("WindMillSdk", "未知的视频场景类型: " + sceneType);
                return;
        }

        WindMillSdk instance = WindMillSdk.getInstance();
        WMVideoAd videoAd = instance.getVideoAd();
        
        if (videoAd != null) {
            // The three lambdas are the handlers given to `VideoAdCallback`, and each one reaches
            // the script under its own name: `onSuccess` and `onClose` with an empty object, and
            // `onFailed` with the code and message.
            videoAd.showAd(videoPlacementId, "userId", new VideoAdCallback(
                () -> {
                    Log.d("WMVideoAd", "广告回调成功");
                    instance.callJsWmSdkScript("onSuccess", new JSONObject());
                },
                () -> {
                    Log.d("WMVideoAd", "广告关闭");
                    instance.callJsWmSdkScript("onClose", new JSONObject());
                },
                (errorMsg, errorCode) -> {
                    Log.d("WMVideoAd", "广告回调失败: " + errorMsg);
                    JSONObject errorParam = new JSONObject();
                    errorParam.put("code", errorCode);
                    errorParam.put("message", errorMsg);
                    instance.callJsWmSdkScript("onFailed", errorParam);
                }
            ));
        } else {
            // Without `initVideoAd` the script still gets `onFailed` with code -1, so it is not
            // left waiting for a result.
            Log.e("WMVideoAd", "videoAd 未初始化");
            JSONObject errorParam = new JSONObject();
            errorParam.put("code", -1);
            errorParam.put("message", "videoAd 未初始化");
            instance.callJsWmSdkScript("onFailed", errorParam);
        }
    }

    /**
     * 预加载激励视频
     * @param sceneType 场景类型
     */
    public static void preloadRewardVideo(String sceneType){
        String videoPlacementId;
        switch(sceneType) {
            case "unlock":
                videoPlacementId = "YOUR_UNLOCK_PLACEMENT_ID";
                break;
            case "daily":
                videoPlacementId = "YOUR_DAILY_PLACEMENT_ID";
                break;
            case "doubleCoin":
                videoPlacementId = "YOUR_DOUBLE_COIN_PLACEMENT_ID";
                break;
            default:
                Log.e("WindMillSdk", "未知的视频场景类型: " + sceneType);
                return;
        }

        WindMillSdk instance = WindMillSdk.getInstance();
        WMVideoAd videoAd = instance.getVideoAd();
        
        // If no ad has been created, preloading is skipped silently and no callback reaches the
        // script.
        if (videoAd != null) {
            videoAd.preloadAd(videoPlacementId, "userId", new HashMap<>());
        }
    }

    /**
     * 隐私设置
     */
    public static void privacySetting(){
        // Applies fixed values for every user: adult, personalized ads on, age-restricted status
        // YES and age 18.
        WindMillAd windMillAd = WindMillAd.sharedAds();
        windMillAd.setAdult(true);
        windMillAd.setPersonalizedAdvertisingOn(true);
        windMillAd.setIsAgeRestrictedUser(WindMillUserAgeStatus.WindAgeRestrictedStatusYES);
        windMillAd.setUserAge(18);
    }

    /**
     * 调用JS回调
     * @param funcName 回调函数名
     * @param param 参数
     */
    public void callJsWmSdkScript(final String funcName, final JSONObject param) {
        // Posting the work to the Cocos game thread makes the script run there, whichever thread
        // the ad callback arrives on.
        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                // 参数以转义后的JS字符串字面量传入
                String callbackScript = String.format("window._jsNativeCallbackWMSdk(%s,%s)", JSON.toJSONString(funcName), JSON.toJSONString(param.toJSONString()));
                Log.d("-----------------------", "Start Java2Js" + param.toJSONString());
                CocosJavascriptJavaBridge.evalString(callbackScript);
                Log.d("----------------------", "End Java2Js");
            }
        });
    }

    public WMVideoAd getVideoAd() {
        return videoAd;
    }

    /**
     * 初始化SDK
     * @param context 应用上下文
     */
    public void init(Context context) {
        // Only the first call does any work; later calls return even if the first start failed.
        if (isInitialized) {
            return;
        }

        isInitialized = true;
        final WindMillAd windMillAD = WindMillAd.sharedAds();
        windMillAD.setDebugEnable(false); // 开发时开启true，发布时关闭false

        // The anonymous `WMCustomController` overrides nothing, so every hook keeps the base class
        // behaviour.
        WMAdConfig adConfig = new WMAdConfig.Builder().customController(new WMCustomController() {}).build();
        // The outcome of initialization is only logged; it is not reported to the script and does
        // not reset `isInitialized`.
        windMillAD.startWithAppId(context, appId, adConfig, new WindMillAd.WindMillAdInitListener() {
            @Override
            public void onInitFailed(int errorCode, String errorMsg) {
                Log.e("ToBid_QuickApp", "ToBid SDK 初始化失败：" + errorCode + " - " + errorMsg);
            }

            @Override
            public void onInitSuccess() {
                Log.d("ToBid_QuickApp", "ToBid SDK 初始化成功");
            }
        });

        windMillAD.setSupportMultiProcess(true);
        windMillAD.setWxOpenAppId("YOUR_WECHAT_APP_ID");
        // Logs each ad network's init stages, keyed by `adnType`; nothing else reacts to them.
        windMillAD.setNetworkInitListener(new WMNetworkInitListener() {
            @Override
            public void onNetworkInitBefore(int adnType, Object Adaptots) {
                Log.d("Sigmob", "----------onNetworkInitBefore----------" + adnType + " ---initInstance--- " + Adaptots);
            }

            @Override
            public void onNetworkInitFailed(int adnType, int errorCode, String msg) {
                Log.d("Sigmob", "----------onNetworkInitFailed----------" + adnType + ":" + errorCode + ":" + msg);
            }

            @Override
            public void onNetworkInitSuccess(int adnType) {
                Log.d("Sigmob", "----------onNetworkInitSuccess----------" + adnType);
            }
        });
    }

    /**
     * 初始化广告实例
     * @param activity 主活动
     */
    public void initVideoAd(AppActivity activity) {
        // Each call creates a new `WMVideoAd`, which replaces the one that play and preload use.
        // The same activity is then passed to `requestPermission`.
        videoAd = new WMVideoAd(activity);
        WindMillAd.requestPermission(activity);
    }
}
