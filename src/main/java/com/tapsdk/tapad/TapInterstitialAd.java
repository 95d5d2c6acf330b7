/*
 * Exposes a loaded interstitial's validity, price and extra info, showing on an Activity, win and
 * loss bidding notices and disposal; its listener receives show, valid-show, click, close and
 * error callbacks.
 */
package com.tapsdk.tapad;

import android.app.Activity;

import java.util.Map;

/** A loaded interstitial ad (TapAdNative.InterstitialAdListener): shown on its own screen. */
public interface TapInterstitialAd {
    boolean isValid();

    void show(Activity activity);

    void setInteractionListener(InterstitialAdInteractionListener listener);

    long getPrice();

    Map<String, Object> getMediaExtraInfo();

    void sendWinNotification(Map<String, Object> map);

    void sendLossNotification(Map<String, Object> map);

    void dispose();

    interface InterstitialAdInteractionListener {
        void onAdShow();

        void onAdValidShow();

        void onAdClick();

        void onAdClose();

        void onAdError();
    }
}
