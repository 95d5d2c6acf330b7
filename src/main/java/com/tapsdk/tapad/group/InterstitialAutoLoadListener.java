/*
 * Handles the result of an interstitial load that is either shown at once or kept for later,
 * chosen by the shared loaded flag. While loaded is false, a loaded ad gets the interaction
 * listener and is shown in the activity, and an error reaches the auto listener as no fill. Once
 * loaded is true, ads go into the space's queue and errors are ignored. The flag is only read
 * here, so the caller decides when showing stops and caching begins.
 */
package com.tapsdk.tapad.group;

import android.app.Activity;

import com.tapsdk.tapad.group.ads.DirichletInterstitialAd;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public final class InterstitialAutoLoadListener implements DirichletAdNative.InterstitialAdListener {

    public final AdCacheManager manager;
    public final AtomicBoolean loaded;
    public final DirichletInterstitialAd.InterstitialAdInteractionListener interactionListener;
    public final Activity activity;
    public final DirichletAdRequest request;
    public final DirichletAdNative.InterstitialAutoAdListener autoListener;

    public InterstitialAutoLoadListener(
            AdCacheManager manager,
            AtomicBoolean loaded,
            InterstitialInteractionAdapter interactionListener,
            Activity activity,
            DirichletAdRequest request,
            DirichletAdNative.InterstitialAutoAdListener autoListener) {
        this.manager = manager;
        this.loaded = loaded;
        this.interactionListener = interactionListener;
        this.activity = activity;
        this.request = request;
        this.autoListener = autoListener;
    }

    @Override
    public void onError(int code, String message) {
        if (!loaded.get() && autoListener != null) {
            // The SDK's code and message are replaced by the fixed no-fill code, so the caller
            // sees one kind of error whatever failed.
            autoListener.onError(DirichletAdNativeImpl.NO_FILL_CODE, "无填充");
        }
    }

    @Override
    public void onInterstitialAdLoad(DirichletInterstitialAd ad) {
        if (!loaded.get()) {
            ad.setInteractionListener(interactionListener);
            ad.show(activity);
        } else {
            // 自动预加载完成加入缓存队列排队
            BlockingQueue<DirichletInterstitialAd> queue = manager.interstitialQueues.get(request.spaceId);
            if (queue != null) {
                // When the queue is full, the oldest cached ad is dropped and the new one is
                // enqueued.
                if (!queue.offer(ad)) {
                    queue.poll();
                    queue.offer(ad);
                }
            }
        }
    }
}
