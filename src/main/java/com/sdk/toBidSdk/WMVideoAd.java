/*
 * Manages rewarded-video ads for one Activity: it preloads, checks and shows ads per placement id,
 * and passes each ad event to the caller's callback. Three concurrent maps keyed by placement id
 * hold the shared state: loaded ad objects, the caller's callback, and a marker for loads that
 * should show as soon as they finish. showAd registers the callback first, then either shows a
 * ready ad or starts a load that shows on success. The listener built in loadAd routes each ad
 * event to the stored callback and drops that callback on close, play error or load error.
 */
package com.sdk.toBidSdk;

import android.app.Activity;
import android.util.Log;

import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.models.AdInfo;
import com.velrilio.sdk.reward.WMRewardAd;
import com.velrilio.sdk.reward.WMRewardAdListener;
import com.velrilio.sdk.reward.WMRewardAdRequest;
import com.velrilio.sdk.reward.WMRewardInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WMVideoAd {
    // ==================广告位id==================
    public static final String PLACEMENT_ID_DAILY = "YOUR_PLACEMENT_ID_DAILY";//每日奖励
    public static final String PLACEMENT_ID_DOUBLE_COIN = "YOUR_PLACEMENT_ID_DOUBLE_COIN";//金币双倍
    public static final String PLACEMENT_ID_UNLOCK = "YOUR_PLACEMENT_ID_UNLOCK";//视频解锁

    private static final String TAG = "WMVideoAd";
    private Activity activity;
    /**
     * Loaded ads, stored under the id string the ad event reports on load success; closed ads stay
     * here until preloadAd replaces them or destroy runs.
     */
    private ConcurrentHashMap<String, WMRewardAd> rewardAdsMap = new ConcurrentHashMap<>();
    /**
     * At most one callback per placement, so a second showAd for the same id replaces the first
     * caller's callback.
     */
    private Map<String, VideoAdCallback> callbackMap = new ConcurrentHashMap<>();
    /**
     * Placements with a show-on-success load in flight, so repeated showAd calls start only one
     * such load.
     */
    private ConcurrentHashMap<String, Boolean> pendingShowLoads = new ConcurrentHashMap<>();

    public WMVideoAd(Activity activity) {
        this.activity = activity;
    }


    /**
     * Each call builds a new ad object; isJiZhuangShow true means the ad is shown as soon as it
     * loads, false means it is only cached.
     */
    private void loadAd(String placementId, String userID, Map<String, Object> options, boolean isJiZhuangShow) {
        WMRewardAdRequest wmRewardAdRequest = new WMRewardAdRequest(placementId, userID, options);
        WMRewardAd rewardAd = new WMRewardAd(activity, wmRewardAdRequest);
        rewardAd.setRewardedAdListener(new WMRewardAdListener() {
            @Override
            public void onVideoRewarded(AdInfo adInfo, WMRewardInfo rewardInfo) {
                Log.d(TAG, "获得广告奖励");
                String adId = (adInfo != null) ? adInfo.getPlacementId() : "";
                VideoAdCallback callback = callbackMap.get(adId);
                if (callback != null) {
                    // The flag from rewardInfo is passed on so the caller can tell whether the
                    // reward was actually granted.
                    callback.onRewarded(rewardInfo.isReward());
                }

            }

            @Override
            public void onVideoAdPlayStart(AdInfo adInfo) {
                Log.d(TAG, "广告开始播放");
                String adId = (adInfo != null) ? adInfo.getPlacementId() : "";
                VideoAdCallback callback = callbackMap.get(adId);
                if (callback != null) {
                    callback.onAdPlayStart();
                }
            }

            @Override
            public void onVideoAdPlayEnd(AdInfo adInfo) {
                Log.d(TAG, "广告播放结束");
                String adId = (adInfo != null) ? adInfo.getPlacementId() : "";
                VideoAdCallback callback = callbackMap.get(adId);
                if (callback != null) {
                    callback.onAdPlayEnd();
                }
            }

            @Override
            public void onVideoAdPlayError(WindMillError windMillError, String s) {
                Log.e(TAG, "广告播放错误: " + windMillError.getMessage());
                VideoAdCallback callback = callbackMap.get(s);
                if (callback != null) {
                    callback.onAdPlayError(windMillError.getMessage(), windMillError.getErrorCode());
                }
                // Dropping the callback means later events for this placement reach nobody until
                // showAd registers one again.
                callbackMap.remove(s);
            }

            @Override
            public void onVideoAdClicked(AdInfo adInfo) {
                Log.d(TAG, "广告被点击");
                String adId = (adInfo != null) ? adInfo.getPlacementId() : "";
                VideoAdCallback callback = callbackMap.get(adId);
                if (callback != null) {
                    callback.onAdPlayClick();
                }
            }

            @Override
            public void onVideoAdClosed(AdInfo adInfo) {
                Log.d(TAG, "广告关闭");
                String adId = (adInfo != null) ? adInfo.getPlacementId() : "";
                VideoAdCallback callback = callbackMap.get(adId);
                if (callback != null) {
                    callback.onAdClosed();
                }
                // Removing the callback on close also lets a later preloadAd destroy this ad
                // instead of keeping it.
                callbackMap.remove(adId);
            }

            @Override
            public void onVideoAdLoadSuccess(String s) {
                Log.d(TAG, "广告加载成功: " + s);
                if (isJiZhuangShow) {
                    // The marker is cleared by the captured placementId, not the reported id, so
                    // the next unready showAd can start a new load.
                    pendingShowLoads.remove(placementId);
                }
                rewardAdsMap.put(s, rewardAd);
                VideoAdCallback callback = callbackMap.get(s);
                if (callback != null) {
                    callback.onAdLoadSuccess();
                }
                // Shows only for show-on-success loads whose caller is still registered; preloads
                // stop after caching.
                if (isJiZhuangShow&&callback!=null) {
                    HashMap<String, String> showOptions = new HashMap<>();
                    rewardAd.show(activity, showOptions);
                }
            }

            @Override
            public void onVideoAdLoadError(WindMillError windMillError, String s) {
                Log.e(TAG, "广告加载失败: " + windMillError.getMessage());
                // Failure also clears the marker, otherwise every later unready showAd for this
                // placement would skip loading.
                if (isJiZhuangShow) {
                    pendingShowLoads.remove(placementId);
                }
                VideoAdCallback callback = callbackMap.get(s);
                if (callback != null) {
                    callback.onAdLoadFailed(windMillError.getMessage(), windMillError.getErrorCode());
                }
                callbackMap.remove(s);
            }
        });

        // Returns at once; success or failure arrives later through the listener above.
        rewardAd.loadAd();
    }

    /**
     * Destroys every cached ad and clears the Activity reference; later loads or shows would pass
     * a null Activity to the ad calls.
     */
    public void destroy() {
        for (WMRewardAd ad : rewardAdsMap.values()) {
            if (ad != null) {
                ad.destroy();
            }
        }
        rewardAdsMap.clear();
        callbackMap.clear();
        pendingShowLoads.clear();
        activity = null;
    }

    public boolean isReady(String placementId) {
        WMRewardAd ad = rewardAdsMap.get(placementId);
        // Requires both a cached ad and the ad's own readiness, so a closed or expired ad reads as
        // not ready.
        return ad != null && ad.isReady();
    }

    public void preloadAd(String placementId, String userID, Map<String, Object> options) {
        String message;
        if (isReady(placementId)) {
            message = "无需预加载";
        } else {
            // The old ad is removed before reloading, and destroyed unless a show still holds its
            // callback. onVideoAdLoadSuccess puts the new one back.
            WMRewardAd oldAd = rewardAdsMap.remove(placementId);
            if (oldAd != null && !callbackMap.containsKey(placementId)) {
                oldAd.destroy();
            }
            loadAd(placementId, userID, options, false);
            message = "重新预加载";
        }
        Log.d(TAG,message);
    }

    public void showAd(String placementId, String userID, VideoAdCallback callback) {
        WMRewardAd ad = rewardAdsMap.get(placementId);
        // The callback is registered before showing or loading so the listener finds it for the
        // first event.
        callbackMap.put(placementId, callback);
        if (isReady(placementId)) {
            HashMap<String, String> options = new HashMap<>();
            // ad is non-null here because isReady just found it in the map.
            ad.show(activity, options);
        } else {
            Log.w(TAG, "广告未准备好，重新加载");
            // Loads with show-on-success, unless such a load is already pending for the placement.
            // The outcome reaches the callback through onVideoAdLoadSuccess or onVideoAdLoadError.
            if (pendingShowLoads.putIfAbsent(placementId, Boolean.TRUE) == null) {
                loadAd(placementId, userID, new HashMap<>(), true);
            }
        }
    }
}
