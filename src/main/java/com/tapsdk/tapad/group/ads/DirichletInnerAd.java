/*
 * Base class that each network's loaded ad extends. The loader sets the code bit config, and the
 * network's callbacks call the matching InnerAdListener method on getListener(). The public
 * wrappers, such as DirichletBannerAd, replace that listener with one that forwards to the media.
 * Subclasses may override the price, the extra info and the win/loss hooks, whose defaults do
 * nothing.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.view.View;

import com.tapsdk.tapad.group.model.AdCodeBitConfig;

import java.util.Map;

/**
 * What a network's loader hands back: one loaded ad with the code bit it came from. The network's
 * events go to {@link #getListener()}, which the mediation layer points at the public ad's listener.
 */
public abstract class DirichletInnerAd {
    /** The events a network reports for its ad; each has an empty default. */
    public interface InnerAdListener {
        default void codebitShow(DirichletInnerAd ad, Activity activity) {}
        default void onShow(DirichletInnerAd ad, View view) {}
        default void onClick(DirichletInnerAd ad, View view, Object extra) {}
        default void onClose(DirichletInnerAd ad) {}
        default void onSkip(DirichletInnerAd ad) {}
        default void onRenderSuccess(DirichletInnerAd ad, View view, float width, float height) {}
        default void onRenderFail(DirichletInnerAd ad, View view, int code, String message) {}
        default void onVideoInit(DirichletInnerAd ad) {}
        default void onVideoPrepared(DirichletInnerAd ad) {}
        default void onVideoStart(DirichletInnerAd ad) {}
        default void onVideoPause(DirichletInnerAd ad) {}
        default void onVideoComplete(DirichletInnerAd ad, long duration) {}
        default void onVideoError(DirichletInnerAd ad, int code, String message) {}
        default void onDownloadStart(DirichletInnerAd ad, long totalBytes, String appName, String fileName) {}
        default void onDownloadProgress(DirichletInnerAd ad, long totalBytes, long apkSize, long currBytes, String appName, String fileName) {}
        default void onDownloadPause(DirichletInnerAd ad, long totalBytes, long apkSize, long currBytes, String appName, String fileName) {}
        default void onDownloadComplete(DirichletInnerAd ad, long totalBytes, long apkSize, String appName, String fileName) {}
        default void onDownloadError(DirichletInnerAd ad, long totalBytes, long apkSize, long currBytes, String appName, String fileName, int code, String message) {}
        default void onInstalled(DirichletInnerAd ad, long totalBytes, String appName, String fileName) {}
    }

    /**
     * Never null: it starts as a no-op listener, and setListener swaps null for another no-op.
     * Network callbacks can therefore call it without a check. It is volatile so that a listener
     * set on one thread is seen by callbacks on another.
     */
    private volatile InnerAdListener listener = new InnerAdListener() {};
    private AdCodeBitConfig config;

    public InnerAdListener getListener() {
        return listener;
    }

    public void setListener(InnerAdListener listener) {
        this.listener = listener == null ? new InnerAdListener() {} : listener;
    }

    public AdCodeBitConfig getConfig() {
        return config;
    }

    public void setConfig(AdCodeBitConfig config) {
        this.config = config;
    }

    public void destroy() {
        // Detaches by installing the no-op listener, so events that still arrive after destroy are
        // dropped.
        setListener(null);
    }

    /** The ad's price (eCPM) as its network reports it. */
    protected long getAAA() {
        // Defaults to 0 for a subclass that reports no price.
        return 0;
    }

    /**
     * Defaults to null when a subclass adds no extra info.
     */
    protected Map<String, Object> getMediaExtraInfo() {
        return null;
    }

    /**
     * The win and loss hooks default to doing nothing; a subclass overrides them to pass the
     * outcome to its network.
     */
    public void innerWin(long lossEcpm, long secondPrice, String winAdnId) {
    }

    public void innerLoss(long lossEcpm, String winAdnId, String adnIdList) {
    }

    /**
     * Each subclass supplies its own validity check; DirichletBannerAd.isValid forwards to it.
     */
    public abstract boolean isValid();
}
