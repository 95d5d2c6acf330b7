package com.bytedance.sdk.openadsdk;

import android.app.Activity;

import java.util.Collections;
import java.util.Map;

import adscreen.PlaceholderAdScreen;

/**
 * Stand-in for a loaded CSJ full-screen video, valid for an hour. Showing puts up the placeholder ad
 * screen: show, then once played its length video complete, then close when its Close button is
 * tapped (an early close skips the video first). It carries no extra info, and
 * win and loss notices go nowhere.
 */
public class TTFullScreenVideoAd {
    private final AdSlot slot;
    private final long expiration = System.currentTimeMillis() + 3600_000L;
    private FullScreenVideoAdInteractionListener listener;

    public interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onSkippedVideo();
    }

    TTFullScreenVideoAd(AdSlot slot) {
        this.slot = slot;
    }

    public long getExpirationTimestamp() {
        return expiration;
    }

    public Map<String, Object> getMediaExtraInfo() {
        return Collections.emptyMap();
    }

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
        this.listener = listener;
    }

    public void setDownloadListener(TTAppDownloadListener listener) {
    }

    public void win(Double price) {
    }

    public void loss(Double price, String reason, String winBidder) {
    }

    public void showFullScreenVideoAd(Activity activity) {
        listener.onAdShow();
        PlaceholderAdScreen.show(activity, slot.codeId, new PlaceholderAdScreen.Listener() {
            @Override
            public void onPlayed() {
                listener.onVideoComplete();
            }

            @Override
            public void onClosed(boolean played) {
                if (!played) {
                    listener.onSkippedVideo();
                }
                listener.onAdClose();
            }
        });
    }
}
