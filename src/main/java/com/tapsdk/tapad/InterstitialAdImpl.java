package com.tapsdk.tapad;

import android.app.Activity;

import com.tapsdk.tapad.model.entities.AdInfo;

import java.util.Map;

/**
 * A loaded interstitial (TapAdNativeImpl.loadInterstitialAd): show puts up the owner's interstitial screen
 * (TapAdNativeImpl.showInterstitialAd), which reports to the listener set here.
 */
public final class InterstitialAdImpl implements TapInterstitialAd {
    public final TapAdNativeImpl owner;
    public final AdInfo adInfo;
    public InterstitialAdInteractionListener listener;

    public InterstitialAdImpl(TapAdNativeImpl owner, AdInfo adInfo) {
        this.owner = owner;
        this.adInfo = adInfo;
    }

    @Override
    public boolean isValid() {
        return adInfo.expireTime * 1000L > Clock.now() && TapAdNativeImpl.isAdValid(adInfo);
    }

    @Override
    public void show(Activity activity) {
        // The screen needs a request; the ad carries only its space, so one is made for that space.
        owner.showInterstitialAd(activity, adInfo, new AdRequest.Builder().withSpaceId(adInfo.spaceId).build(), listener);
    }

    @Override
    public void setInteractionListener(InterstitialAdInteractionListener listener) {
        this.listener = listener;
    }

    @Override
    public long getPrice() {
        return adInfo.bidPrice;
    }

    @Override
    public Map<String, Object> getMediaExtraInfo() {
        return adInfo.mediaExtraInfoMap;
    }

    @Override
    public void sendWinNotification(Map<String, Object> map) {
        owner.reportBiddingResult(AdType.InterstitialAd, true, adInfo, map);
    }

    @Override
    public void sendLossNotification(Map<String, Object> map) {
        owner.reportBiddingResult(AdType.InterstitialAd, false, adInfo, map);
    }

    @Override
    public void dispose() {
        listener = null;
    }
}
