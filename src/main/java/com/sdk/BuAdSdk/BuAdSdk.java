/*
 * Loads and then plays a rewarded video ad when the Cocos game script asks for one, and reports
 * load failure, load success and an earned reward back to script through a JS bridge call. ShowAd
 * creates the ad client and request slot on first use, then loadRewardAd requests a video; once it
 * is cached, showRewardAd attaches an interaction listener and plays it. ShowAd relies on the
 * singleton stored by getInstance and the activity stored by init, so both must run before the
 * first ShowAd. The videoFinish flag carries the reward callback's result into the close callback.
 */
package com.sdk.BuAdSdk;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;
import com.cocos.game.AppActivity;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;

public class BuAdSdk {
    String TAG = "BuAdSdk";
    private static AppActivity _context;
    private static BuAdSdk s_self;
    public final static String APPID = "YOUR_APP_ID";
    public final static String APPName = "球球旅行记";
    public final static String Slot_ID = "YOUR_SLOT_ID";
    private static TTAdNative mTTAdNative;
    final int ORIENTATION = 2;

    /**
     * Holds the ad delivered by the most recent cached callback and is replaced on each successful
     * load.
     */
    private static TTRewardVideoAd mRewardVideoAd;
    /**
     * Built on the first ShowAd and reused for every later request.
     */
    private static AdSlot adSlot;
    // Set while a load that shows on success is under way, so a second ShowAd starts no other one.
    private static volatile boolean isLoading = false;

    /**
     * Set by onRewardArrived and read in onAdClose, and cleared at the start of each show so an
     * earlier reward does not count for the next ad.
     */
    boolean videoFinish = false;


    public BuAdSdk() {

    }

    /**
     * Entry point for script: it returns at once while a load is pending, otherwise it starts a
     * new load whose success path plays the ad, so each call fetches a fresh video.
     */
    public static void ShowAd(){
        if (isLoading) {
            return;
        }
        // Created lazily because the activity only exists after init has stored it.
        if(mTTAdNative == null){
            mTTAdNative = TTAdManagerHolder.get().createAdNative(_context);
        }
        if (adSlot==null){
            adSlot=s_self.buildRewardAdlost();
        }
        // Set before the load starts so any ShowAd arriving before a callback is ignored; onError
        // and the cached callback both clear it.
        isLoading = true;
        s_self.loadRewardAd(mTTAdNative);
    }
    //建立激励视频广告请求
    private AdSlot buildRewardAdlost(){
        return new AdSlot.Builder()
                .setCodeId(Slot_ID)
                .setOrientation(ORIENTATION)
                .build();
    }
    /**
     * ShowAd calls methods on the instance stored here, so this must run before ShowAd.
     */
    public static BuAdSdk getInstance() {
        if (s_self == null) {
            s_self = new BuAdSdk();
        }
        return s_self;
    }
    /**
     * An ad counts as ready only while the current time in milliseconds is strictly below its
     * expiration timestamp, and a null ad is never ready; with an expiration of 1000, a time of
     * 999 gives true and a time of 1000 gives false.
     */
    private boolean isAdReady(TTRewardVideoAd ad) {
        if (ad != null) {
            long expirationTimestamp = ad.getExpirationTimestamp();
            long timeMillis = System.currentTimeMillis();
            Log.d(TAG, "loadRewardVideoAd " + timeMillis + "  " + expirationTimestamp);
            return timeMillis < expirationTimestamp;
        }
        return false;
    }
    private void loadRewardAd(TTAdNative ttAdNative) {

        Log.d(TAG, "loadRewardVideoAd");
        // Only the cached callback goes on to play the ad; onRewardVideoAdLoad just logs, so
        // playback waits until the video is cached.
        ttAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int i, String s) {
                Log.d(TAG, "onError: " + s);
                // Clearing the flag lets the next ShowAd retry the load.
                isLoading = false;
                JSONObject message = new JSONObject();
                message.put("funcName", "onLoadVideoFail");
                message.put("message", s);
                message.put("code", i);
                // The same payload, with the error code and text, goes to both the failure
                // callback and the debug report.
                callJsBuAdSdkScript("videoFailCb",message);
                callJsBuAdSdkScript("debugReport",message);
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ttRewardVideoAd) {
                Log.d(TAG, "onRewardVideoAdLoad: ");
            }

            @Override
            public void onRewardVideoCached() {
            }

            @Override
            public void onRewardVideoCached(TTRewardVideoAd ttRewardVideoAd) {
                Log.d(TAG, "onRewardVideoCached: ");
                isLoading = false;
                JSONObject message = new JSONObject();
                message.put("code", 1);
                message.put("funcName", "onLoadVideoSuccess");
                message.put("message", "success");
                callJsBuAdSdkScript("debugReport",message);
                mRewardVideoAd = ttRewardVideoAd;
                // Plays the ad straight away, using the activity that init stored.
                showRewardAd(_context, mRewardVideoAd);
            }
        });
    }
    /**
     * Returns without any JS callback if either argument is null.
     */
    private void showRewardAd(Activity activity, TTRewardVideoAd ttRewardVideoAd) {
        if (activity == null || ttRewardVideoAd == null) {
            return;
        }
        Log.d(TAG, "showRewardAd");
        videoFinish = false;
        ttRewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
            @Override
            public void onAdShow() {
                // Reads the eCPM, network name and slot id of the shown ad and prints them to
                // standard output; none of it is sent to script.
                MediationBaseManager manager = ttRewardVideoAd.getMediationManager();
                if (manager != null && manager.getShowEcpm() != null) {
                    MediationAdEcpmInfo showEcpm = manager.getShowEcpm();
                    String ecpm = showEcpm.getEcpm();//ecpm
                    String sdkName = showEcpm.getSdkName();//adn 名称 "sdkName":"toutiao"
                    String slotId = showEcpm.getSlotId();//代码位id
                    System.out.println(ecpm);
                    System.out.println(sdkName);
                    System.out.println(slotId);
                }
            }

            @Override
            public void onAdVideoBarClick() {

            }

            @Override
            public void onAdClose() {
                // videoFinishCb, with an empty object, is sent only if a reward arrived before
                // close; closing without a reward sends nothing to script.
                if (videoFinish) {
                    JSONObject message = new JSONObject();
                    callJsBuAdSdkScript("videoFinishCb", message);
                }
            }

            @Override
            public void onVideoComplete() {
            }

            @Override
            public void onVideoError() {
                Log.d(TAG, "onVideoError" + videoFinish);
            }

            @Override
            public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {

            }

            @Override
            public void onSkippedVideo() {

            }

            @Override
            public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo) {
                // Any reward callback marks the video finished, whatever isRewardValid says.
                if(videoFinish == false) {
                    videoFinish = true;
                }
                Log.d(TAG, "onRewardArrived" + isRewardValid + videoFinish);
            }
        });
        ttRewardVideoAd.showRewardVideoAd(activity);
    }

    /**
     * Posts a call to window._jsNativeCallbackBuAdSdk onto the Cocos game thread, passing the
     * function name and the JSON text as two single-quoted string arguments.
     */
    public void callJsBuAdSdkScript(final String funcName, final JSONObject message) {
        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                // escape for the single-quoted JS string literal
                String escaped = String.valueOf(message).replace("\\", "\\\\").replace("'", "\\'");
                // Backslashes must be doubled before quotes are escaped, or each added backslash
                // would itself be doubled, so a'b would become a\\'b rather than a\'b; funcName is
                // inserted unescaped, so it must contain no quote.
                final String jsCallStr = String.format("window._jsNativeCallbackBuAdSdk('%s','%s')", funcName, escaped);
                Log.d("-----------------------", "Start Java2Js" + message.toJSONString());
                CocosJavascriptJavaBridge.evalString(jsCallStr);
                Log.d("----------------------", "End Java2Js");
            }
        });
    }
    /**
     * Stores the activity in the static field that ShowAd and showRewardAd read, then sets up the
     * ad manager holder; it must run before ShowAd.
     */
    public void init(AppActivity appActivity) {
        this._context = appActivity;
        TTAdManagerHolder.init(_context);
        TTAdManagerHolder.get();
    }

}
