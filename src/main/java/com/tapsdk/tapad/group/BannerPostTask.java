package com.tapsdk.tapad.group;

import android.view.View;
import android.view.ViewGroup;

import com.tapsdk.tapad.group.ads.DirichletBannerAd;

/** Posted to the banner's container by a refresh: puts the next cached banner in place of the shown one. */
public final class BannerPostTask implements Runnable {
    private final AdCacheManager.BannerAutoRefresher.BannerRefreshTask task;
    private final DirichletBannerAd ad;

    public BannerPostTask(AdCacheManager.BannerAutoRefresher.BannerRefreshTask task, DirichletBannerAd ad) {
        this.task = task;
        this.ad = ad;
    }

    @Override
    public void run() {
        if (task.refresher.destroyed.get()) {
            return;
        }
        View view = ad.getBannerView();
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        // The close of the banner being replaced must not tear the refresher down.
        task.refresher.paused.set(true);
        task.group.removeAllViews();
        ad.setBannerInteractionListener(task.refresher);
        task.group.addView(view);
    }
}
