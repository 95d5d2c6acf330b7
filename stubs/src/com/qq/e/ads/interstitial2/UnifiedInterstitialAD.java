package com.qq.e.ads.interstitial2;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.comm.util.AdError;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import adscreen.PlaceholderAdScreen;

/**
 * Stand-in for the GDT SDK's interstitial: a load fills the position ids listed in the system
 * property gdt.fill (comma-separated) on the main thread and answers 5004 "no ad" for others.
 * Showing puts up the placeholder ad screen: opened, exposure, render and video start, video
 * complete once played its length, closed when its Close button is tapped. It carries no price or
 * extra info, and win and loss notices go nowhere.
 */
public class UnifiedInterstitialAD {
    private final String posId;
    private final UnifiedInterstitialADListener listener;
    private UnifiedInterstitialMediaListener media;
    private boolean loaded;

    public UnifiedInterstitialAD(Activity activity, String posId, UnifiedInterstitialADListener listener) {
        this.posId = posId;
        this.listener = listener;
    }

    public void setMediaListener(UnifiedInterstitialMediaListener media) {
        this.media = media;
    }

    public void loadAD() {
        boolean fills = Arrays.asList(System.getProperty("gdt.fill", "").split(",")).contains(posId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!fills) {
                listener.onNoAD(new AdError(5004, "no ad for position " + posId));
                return;
            }
            loaded = true;
            listener.onADReceive();
            listener.onVideoCached();
        });
    }

    public void loadFullScreenAD() {
        loadAD();
    }

    public void show(Activity activity) {
        listener.onADOpened();
        listener.onADExposure();
        listener.onRenderSuccess();
        media.onVideoInit();
        media.onVideoStart();
        PlaceholderAdScreen.show(activity, posId, new PlaceholderAdScreen.Listener() {
            @Override
            public void onPlayed() {
                media.onVideoComplete();
            }

            @Override
            public void onClosed(boolean played) {
                listener.onADClosed();
            }
        });
    }

    public void showFullScreenAD(Activity activity) {
        show(activity);
    }

    public boolean isValid() {
        return loaded;
    }

    public int getECPM() {
        return -1;
    }

    public Map<String, Object> getExtraInfo() {
        return Collections.emptyMap();
    }

    public void sendWinNotification(Map<String, Object> info) {
    }

    public void sendLossNotification(Map<String, Object> info) {
    }

    public void destroy() {
        loaded = false;
    }
}
