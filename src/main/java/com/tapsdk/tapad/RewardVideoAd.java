package com.tapsdk.tapad;

import android.app.Activity;
import android.content.Intent;

import com.tapsdk.tapad.model.entities.AdInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * A reward video loaded on the Java path. showRewardVideoAd starts the SDK's reward screen (the activity
 * TapAdNativeImpl.createAdIntent picks) with the ad, the request and the id of this ad's screen callback;
 * the screen's reports reach the media's interaction listener with this ad.
 */
public final class RewardVideoAd implements TapRewardVideoAd, CallbackRegistry.RewardVideoCallback {
    public final AdRequest request;
    public final TapAdNativeImpl owner;
    public final RewardContext.Extras extras;
    public final AdInfo adInfo;
    public volatile RewardAdInteractionListener listener;
    public volatile boolean shown;
    public volatile boolean disposed;

    public RewardVideoAd(AdRequest request, TapAdNativeImpl owner, RewardContext.Extras extras, AdInfo adInfo) {
        this.request = request;
        this.owner = owner;
        this.extras = extras;
        this.adInfo = adInfo;
    }

    /** Not yet shown or disposed, and not past the reply's expiry (seconds; 0 or less: none). */
    @Override
    public boolean isValid() {
        return !shown && !disposed && (adInfo.expireTime <= 0 || adInfo.expireTime > System.currentTimeMillis() / 1000L);
    }

    @Override
    public long getPrice() {
        return adInfo.bidPrice;
    }

    @Override
    public Map<String, Object> getMediaExtraInfo() {
        return new HashMap<>(adInfo.mediaExtraInfoMap);
    }

    @Override
    public void sendWinNotification(Map<String, Object> bidding) {
        owner.reportBiddingResult(AdType.RewardedAd, true, adInfo, bidding);
    }

    @Override
    public void sendLossNotification(Map<String, Object> bidding) {
        owner.reportBiddingResult(AdType.RewardedAd, false, adInfo, bidding);
    }

    @Override
    public void dispose() {
        disposed = true;
        CallbackRegistry.screenCallbacks.remove(hashCode());
    }

    @Override
    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    /** Starts the reward screen once; a disposed ad or a finishing activity shows nothing. */
    @Override
    public void showRewardVideoAd(Activity activity) {
        if (activity == null || activity.isFinishing() || disposed || shown) return;
        shown = true;
        CallbackRegistry.screenCallbacks.put(hashCode(), this);
        Intent intent = TapAdNativeImpl.createAdIntent(activity, adInfo);
        intent.putExtra("data", adInfo);
        intent.putExtra("request", request);
        intent.putExtra("c_id", hashCode());
        intent.putExtra("adType", "RewardVideoAd");
        activity.startActivity(intent);
    }

    @Override
    public void onAdShow() {
        RewardAdInteractionListener l = listener;
        if (l != null) l.onAdShow(this);
    }

    @Override
    public void onAdValidShow() {
        RewardAdInteractionListener l = listener;
        if (l != null) l.onAdValidShow(this);
    }

    @Override
    public void onAdClick() {
        RewardAdInteractionListener l = listener;
        if (l != null) l.onAdClick(this);
    }

    @Override
    public void onVideoComplete() {
        RewardAdInteractionListener l = listener;
        if (l != null) l.onVideoComplete(this);
    }

    @Override
    public void onVideoError() {
        RewardAdInteractionListener l = listener;
        if (l != null) l.onVideoError(this);
    }

    @Override
    public void onSkippedVideo() {
        RewardAdInteractionListener l = listener;
        if (l != null) l.onSkippedVideo(this);
    }

    @Override
    public void onRewardVerify(boolean verified, int amount, String name, int code, String message) {
        RewardAdInteractionListener l = listener;
        if (l != null) l.onRewardVerify(this, verified, amount, name, code, message);
    }

    /** The screen closed: its callback is dropped. */
    @Override
    public void onAdClose() {
        CallbackRegistry.screenCallbacks.remove(hashCode());
        RewardAdInteractionListener l = listener;
        if (l != null) l.onAdClose(this);
    }
}
