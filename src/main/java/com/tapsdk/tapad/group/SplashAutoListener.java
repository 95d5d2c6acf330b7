/*
 * Handles a splash load tagged with loadId and acts on it only while that id still equals the
 * manager's loadSeq, so results of superseded loads are destroyed and their callbacks muted. A
 * current ad gets an interaction listener that forwards show, click and close to the auto
 * listener. It is then stored as manager.splashAd and shown in the cleared container under the
 * manager's lock. Closing clears splashAd through clearIfCurrent.
 */
package com.tapsdk.tapad.group;

import android.view.ViewGroup;

import com.tapsdk.tapad.group.ads.DirichletSplashAd;

public final class SplashAutoListener implements DirichletAdNative.SplashAdListener {

    public final AdCacheManager manager;
    public final int loadId;
    public final DirichletAdNative.SplashAutoAdListener autoListener;
    public final ViewGroup container;

    public SplashAutoListener(AdCacheManager manager, int loadId, DirichletAdNative.SplashAutoAdListener autoListener, ViewGroup container) {
        this.manager = manager;
        this.loadId = loadId;
        this.autoListener = autoListener;
        this.container = container;
    }

    @Override
    public void onError(int code, String message) {
        if (AdCacheManager.isCurrentLoad(manager, loadId) && autoListener != null) {
            autoListener.onError(code, message);
        }
    }

    @Override
    public void onSplashAdLoad(DirichletSplashAd ad) {
        // A null ad is treated as no fill and reported only when this is still the current load.
        if (ad == null) {
            if (AdCacheManager.isCurrentLoad(manager, loadId) && autoListener != null) {
                autoListener.onError(DirichletAdNativeImpl.NO_FILL_CODE, "无填充");
            }
            return;
        }

        // 加载完成时若不再是当前调用，直接销毁ad
        if (!AdCacheManager.isCurrentLoad(manager, loadId)) {
            // Exceptions from destroy are swallowed so that a stale result never reaches the
            // caller.
            try {
                ad.destroy();
            } catch (Exception ignored) {
            }
            return;
        }

        ad.setSplashInteractionListener(new DirichletSplashAd.AdInteractionListener() {
            @Override
            public void onAdShow() {
                if (AdCacheManager.isCurrentLoad(manager, loadId) && autoListener != null) {
                    autoListener.onAdShow();
                }
            }

            @Override
            public void onAdClick() {
                if (AdCacheManager.isCurrentLoad(manager, loadId) && autoListener != null) {
                    autoListener.onAdClick();
                }
            }

            @Override
            public void onAdClose() {
                if (AdCacheManager.clearIfCurrent(manager, loadId, ad) && autoListener != null) {
                    autoListener.onAdClose();
                }
            }
        });

        // The id is checked again under the lock because loadSeq may change between the first
        // check and here, for example if a new load starts while the listener is built. Holding
        // the lock makes the store and show one step relative to other code locking the manager;
        // isCurrentLoad re-enters the same monitor, which Java allows.
        synchronized (manager) {
            // show前再检查一次是否仍为当前加载
            if (!AdCacheManager.isCurrentLoad(manager, loadId)) {
                try {
                    ad.destroy();
                } catch (Exception ignored) {
                }
                return;
            }
            manager.splashAd = ad;
            // Existing children are removed so that the new splash is the container's only
            // content.
            this.container.removeAllViews();
            ad.show(this.container);
        }
    }
}
