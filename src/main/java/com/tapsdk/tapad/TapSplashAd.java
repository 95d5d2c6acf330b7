/*
 * Exposes a loaded splash ad's validity, price, extra info, expiry timestamp and bidding notices.
 * The ad is shown on an Activity or inside a given container, or its view is taken through
 * getSplashView.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

/** A loaded splash ad (TapAdNative.SplashAdListener): shown over an activity's content or in the media's container. */
public interface TapSplashAd {
    boolean isValid();

    void dispose();

    View getSplashView(Activity activity);

    void show(Activity activity);

    void show(ViewGroup container);

    void destroyView();

    void setSplashInteractionListener(AdInteractionListener listener);

    long getPrice();

    Map<String, Object> getMediaExtraInfo();

    long getExpirationTimestamp();

    void sendWinNotification(Map<String, Object> map);

    void sendLossNotification(Map<String, Object> map);

    interface AdInteractionListener {
        void onAdShow();

        void onAdClick();

        void onAdClose();
    }
}
