/*
 * Interstitial counterpart of BannerCacheListener. Each preloaded ad is appended to the queue
 * registered for the request's space id; nothing happens when the space has no queue, and load
 * errors are ignored.
 */
package com.tapsdk.tapad.group;

import com.tapsdk.tapad.group.ads.DirichletInterstitialAd;

import java.util.concurrent.BlockingQueue;

public final class InterstitialCacheListener implements DirichletAdNative.InterstitialAdListener {

    public final AdCacheManager manager;
    public final DirichletAdRequest request;

    public InterstitialCacheListener(AdCacheManager manager, DirichletAdRequest request) {
        this.manager = manager;
        this.request = request;
    }

    @Override
    public void onError(int code, String message) {
        // 预加载失败，不影响其他流程
    }

    @Override
    public void onInterstitialAdLoad(DirichletInterstitialAd ad) {
        // 缓存成功加入队列
        BlockingQueue<DirichletInterstitialAd> queue = manager.interstitialQueues.get(request.spaceId);
        if (queue != null) {
            // When the bounded queue is full, the head is polled so the newest ad replaces the
            // oldest.
            if (!queue.offer(ad)) {
                queue.poll();
                queue.offer(ad);
            }
        }
    }
}
