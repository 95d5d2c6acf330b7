/*
 * Exposes a loaded banner's view and validity, win and loss bidding notices carrying a map,
 * disposal, and a listener for show, valid-show, click and close.
 */
package com.tapsdk.tapad;

import android.view.View;

import java.util.Map;

/** A loaded banner ad (TapAdNative.BannerAdListener): its view goes into the media's layout. */
public interface TapBannerAd {
    boolean isValid();

    void dispose();

    View getBannerView();

    void setBannerInteractionListener(BannerInteractionListener listener);

    Map<String, Object> getMediaExtraInfo();

    void sendWinNotification(Map<String, Object> map);

    void sendLossNotification(Map<String, Object> map);

    interface BannerInteractionListener {
        void onAdShow();

        void onAdValidShow();

        void onAdClick();

        void onAdClose();
    }
}
