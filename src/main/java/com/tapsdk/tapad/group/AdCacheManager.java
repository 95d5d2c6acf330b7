/*
 * Keeps preloaded banner and interstitial ads in bounded queues keyed by ad space id, tracks the
 * splash ad on screen with a load sequence number, and reports load events. The static checks lock
 * the manager itself, so a splash load can compare its id with loadSeq and clear splashAd as one
 * step against other code holding the same lock. BannerAutoRefresher ties a banner container to a
 * single-thread scheduler. The first onAdShow registers for detach and starts a fixed-delay task
 * that takes the next banner from the space's queue, posts it to the container and asks adNative
 * for another banner to refill the queue. A close or a detach tears all of this down once.
 */
package com.tapsdk.tapad.group;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.tapsdk.tapad.AdType;
import com.tapsdk.tapad.group.ads.DirichletBannerAd;
import com.tapsdk.tapad.group.ads.DirichletInterstitialAd;
import com.tapsdk.tapad.group.ads.DirichletSplashAd;
import com.tapsdk.tapad.group.tracking.SdkStatusEvent;
import com.tapsdk.tapad.group.tracking.TrackingManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AdCacheManager {

    /**
     * Loader the refresh task calls after each rotation to fetch a replacement banner for the
     * queue.
     */
    public final DirichletAdNativeImpl adNative;

    /** 缓存的广告队列 */
    public final ConcurrentHashMap<String, BlockingQueue<DirichletBannerAd>> bannerQueues = new ConcurrentHashMap<>();
    /**
     * Keyed the same way as bannerQueues. The listeners in this package add to a queue only when
     * one already exists for the space, so a space's queue must be created before its ads load.
     */
    public final ConcurrentHashMap<String, BlockingQueue<DirichletInterstitialAd>> interstitialQueues = new ConcurrentHashMap<>();

    /**
     * Splash ad on screen. SplashAutoListener sets it under the manager's lock, and clearIfCurrent
     * clears it when that same ad closes.
     */
    public DirichletSplashAd splashAd;
    // 当前开屏加载序号
    public int loadSeq = 0;
    /**
     * Space ids already reported by reportLoadEvent, used to flag the first event for each space.
     */
    public final HashSet<String> reportedSpaces = new HashSet<>();

    public AdCacheManager(@NonNull DirichletAdNativeImpl adNative) {
        this.adNative = adNative;
    }

    /**
     * Builds the payload from the caller's extra entries plus space id, type name and load source.
     * The fixed keys are put after putAll, so they override extras of the same name, and a null
     * map just means no extras.
     */
    public void reportLoadEvent(DirichletAdRequest req, AdType adType, String name, Map<String, Object> map) {
        HashMap<String, Object> params = new HashMap<>();
        if (map != null) {
            params.putAll(map);
        }
        params.put("ad_space_id", req.spaceId);
        params.put("ad_space_type", adType.getName());
        params.put("load_source", name);

        Boolean isFirst;
        // The first call for a space id records it and reports is_first true, and each later call
        // for that id reports false; for example, spaces A, A, B give true, false, true.
        if (!reportedSpaces.contains(req.spaceId)) {
            isFirst = true;
            reportedSpaces.add(req.spaceId);
        } else {
            isFirst = false;
        }
        params.put("is_first", isFirst);

        TrackingManager.getInstance().reportStatusEvent(SdkStatusEvent.DIRICHLET_ADS_LOAD_AUTO_SHOW, params);
    }

    // 判断 id 是否为当前加载序号
    public static boolean isCurrentLoad(AdCacheManager manager, int id) {
        // Locking the manager keeps this read consistent with code that holds the same lock, such
        // as SplashAutoListener's store-and-show block.
        synchronized (manager) {
            return id == manager.loadSeq;
        }
    }

    /**
     * Returns whether id is still the current load. If it is, splashAd is dropped only when it is
     * this exact ad, so a different ad stored there is left alone. The caller uses the result to
     * decide whether to forward onAdClose.
     */
    public static boolean clearIfCurrent(AdCacheManager manager, int id, DirichletSplashAd ad) {
        synchronized (manager) {
            if (id == manager.loadSeq) {
                if (manager.splashAd == ad) {
                    manager.splashAd = null;
                }
                return true;
            }
            return false;
        }
    }

    /**
     * BannerAd 自动轮播
     */
    public final class BannerAutoRefresher implements DirichletBannerAd.BannerInteractionListener, View.OnAttachStateChangeListener {
        /**
         * Held weakly so the refresher, which the scheduler and the view's listener list keep
         * alive, does not keep the container alive; each use checks for null.
         */
        public WeakReference<ViewGroup> container = new WeakReference<>(null);
        /**
         * Null when auto refresh is disabled, and set back to null on teardown.
         */
        public ScheduledExecutorService executor;

        public final DirichletAdRequest request;
        public final DirichletAdNative.BannerAutoAdListener interactionListener;

        /**
         * Set once by the first close or detach. It guards teardown so that it runs once, and it
         * stops pending refresh runs from swapping banners.
         */
        public final AtomicBoolean destroyed = new AtomicBoolean(false);
        // 轮播任务是否已启动
        public final AtomicBoolean refreshStarted = new AtomicBoolean(false);
        // 为 true 时忽略 onAdClose
        public final AtomicBoolean paused = new AtomicBoolean(false);

        /**
         * Makes sure the attach-state listener is added to the container at most once, even if
         * onAdShow runs many times.
         */
        public final AtomicBoolean listenerAttached = new AtomicBoolean(false);

        public BannerAutoRefresher(@NonNull DirichletAdRequest request, @NonNull FrameLayout container, DirichletAdNative.BannerAutoAdListener listener) {
            this.request = request;
            this.container = new WeakReference<>(container);
            // Auto refresh is enabled only for intervals from 30 to 120 seconds inclusive. A value
            // of 20 or 180 leaves executor null, so the first banner stays.
            if (request.slideInternal >= 30 && request.slideInternal <= 120) {
                this.executor = Executors.newSingleThreadScheduledExecutor();
            }
            this.interactionListener = listener;
        }

        @Override
        public void onAdClick() {
            if (interactionListener != null) {
                interactionListener.onAdClick();
            }
        }

        @Override
        public void onAdShow() {
            ViewGroup parent = container.get();
            if (parent == null) {
                return;
            }

            if (listenerAttached.compareAndSet(false, true)) {
                parent.addOnAttachStateChangeListener(this);
            }
            // A show marks the banner active again, so a later onAdClose goes on to tear down.
            paused.set(false);

            // Refresh starts with the first show that happens before teardown. With slideInternal
            // 60, the first rotation runs 60 seconds after that show, and each next one 60 seconds
            // after the previous run ends.
            if (!destroyed.get() && executor != null && refreshStarted.compareAndSet(false, true)) {
                executor.scheduleWithFixedDelay(
                        new BannerRefreshTask(this, parent),
                        request.slideInternal,
                        request.slideInternal,
                        TimeUnit.SECONDS
                );
            }

            if (interactionListener != null) {
                interactionListener.onAdShow();
            }
        }

        @Override
        public void onAdClose() {
            // A close while paused is swallowed completely and is not even forwarded to the outer
            // listener.
            if (paused.get()) {
                return;
            }
            // 非重复调用时停止刷新
            if (destroyed.compareAndSet(false, true)) {
                // The attach listener is removed before the container is taken out of its parent,
                // so that removal does not re-enter onViewDetachedFromWindow. shutdownNow then
                // interrupts any refresh that is running.
                View old = container.get();
                if (old != null) {
                    old.removeOnAttachStateChangeListener(this);
                    ViewParent p = old.getParent();
                    if (p instanceof ViewGroup) {
                        ((ViewGroup) p).removeView(old);
                    }
                }
                if (executor != null) {
                    executor.shutdownNow();
                    executor = null;
                }
            }
            // The outer listener hears every close made while not paused, including repeats after
            // teardown.
            if (interactionListener != null) {
                interactionListener.onAdClose();
            }
        }

        @Override
        public void onViewAttachedToWindow(@NonNull View v) {
        }

        @Override
        public void onViewDetachedFromWindow(@NonNull View v) {
            // Leaving the window gets the same one-time teardown as a close, but the outer
            // listener is not notified.
            if (destroyed.compareAndSet(false, true)) {
                View old = container.get();
                if (old != null) {
                    old.removeOnAttachStateChangeListener(this);
                    ViewParent p = old.getParent();
                    if (p instanceof ViewGroup) {
                        ((ViewGroup) p).removeView(old);
                    }
                }
                if (executor != null) {
                    executor.shutdownNow();
                    executor = null;
                }
            }
        }

        /**
         * Runs on the scheduler thread, so it only polls the queue and starts a load; the view
         * swap is posted to the container's UI thread.
         */
        public final class BannerRefreshTask implements Runnable {
            public final BannerAutoRefresher refresher;
            public final ViewGroup group;

            public BannerRefreshTask(BannerAutoRefresher refresher, ViewGroup group) {
                this.refresher = refresher;
                this.group = group;
            }

            @Override
            public void run() {
                // Stops here once the refresher is torn down, because a run can still be pending
                // when shutdownNow is called.
                if (refresher.destroyed.get()) {
                    return;
                }

                BlockingQueue<DirichletBannerAd> queue = bannerQueues.get(refresher.request.spaceId);
                // A space with no queue throws here, and an exception thrown from a fixed-delay
                // task ends all its later runs.
                Objects.requireNonNull(queue);
                DirichletBannerAd newAd = queue.poll();
                // An empty queue, or an ad whose isValid is false, leaves the current banner in
                // place for this cycle.
                if (newAd != null && newAd.isValid()) {
                    group.post(new BannerPostTask(this, newAd));
                }

                // 队列预缓存
                adNative.loadBannerAd(refresher.request, new RefreshBannerLoadListener(this));
            }

            /**
             * Refill callback: a loaded banner joins the space's queue for a later rotation.
             * Errors are ignored, so a failed load just leaves the queue shorter.
             */
            public final class RefreshBannerLoadListener implements DirichletAdNative.BannerAdListener {
                public final BannerRefreshTask task;

                public RefreshBannerLoadListener(BannerRefreshTask task) {
                    this.task = task;
                }

                @Override
                public void onBannerAdLoad(DirichletBannerAd newBanner) {
                    BannerAutoRefresher refresher = task.refresher;
                    BlockingQueue<DirichletBannerAd> queue = bannerQueues.get(refresher.request.spaceId);
                    if (queue != null) {
                        // When the bounded queue is full, the oldest banner is dropped to make
                        // room. For example, with capacity 2 holding A and B, loading C leaves B
                        // and C.
                        if (!queue.offer(newBanner)) {
                            queue.poll();
                            queue.offer(newBanner);
                        }
                    }
                }

                @Override
                public void onError(int code, String message) {

                }
            }
        }
    }
}
