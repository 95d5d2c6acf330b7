/*
 * Fills a space's banner queue with preloaded ads. Each loaded banner is appended to the queue
 * already registered for the request's space id, and failed loads are dropped.
 */
package com.tapsdk.tapad.group;

import com.tapsdk.tapad.group.ads.DirichletBannerAd;

import java.util.concurrent.BlockingQueue;

public final class BannerCacheListener implements DirichletAdNative.BannerAdListener {

    public final AdCacheManager manager;
    public final DirichletAdRequest request;

    public BannerCacheListener(AdCacheManager manager, DirichletAdRequest request) {
        this.manager = manager;
        this.request = request;
    }

    @Override
    public void onBannerAdLoad(DirichletBannerAd banner) {
        // 缓存成功加入队列
        BlockingQueue<DirichletBannerAd> queue = manager.bannerQueues.get(request.spaceId);
        if (queue != null) {
            // A full queue evicts its oldest banner, so the newest one is kept.
            if (!queue.offer(banner)) {
                queue.poll();
                queue.offer(banner);
            }
        }
    }

    @Override
    public void onError(int code, String message) {
        // 预加载失败，不影响其他流程
    }
}
