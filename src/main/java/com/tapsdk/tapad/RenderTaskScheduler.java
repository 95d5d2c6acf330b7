package com.tapsdk.tapad;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The feed ads' exposure passes for one activity: while ad containers are registered (tasks), a pass every
 * PERIOD_MS finds the containers on screen and tells visibilityListener which are visible now and which left
 * view since the last pass. The first pass waits the smallest delay of the registered tasks.
 */
public final class RenderTaskScheduler<T> {
    static final long PERIOD_MS = 200L;
    public final WeakReference<Activity> activityRef;
    public final Map<View, RenderTask<T>> tasks = new WeakHashMap<>();
    public final Map<View, TrackedView> trackedViews = new WeakHashMap<>();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public VisibilityListener visibilityListener;
    private final Set<TrackedView> visible = new HashSet<>();
    private boolean scheduled;
    private final Runnable pass = this::pass;

    public RenderTaskScheduler(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    public interface VisibilityListener {
        void onVisibilityChanged(Set<TrackedView> visibleNow, Set<TrackedView> leftView);
    }

    /** One ad's container as the passes see it, with its place on screen. */
    public static final class TrackedView {
        public final Object ad;
        public final WeakReference<View> viewRef;
        public ViewOrder order;

        TrackedView(Object ad, View view) {
            this.ad = ad;
            this.viewRef = new WeakReference<>(view);
        }
    }

    /** Sort keys: higher priority first, then the higher, then the more left view. */
    public static final class ViewOrder {
        public int priority;
        public int top;
        public int left;
    }

    /** An ad's container registered for exposure passes; delay is in milliseconds. */
    public static final class RenderTask<T> {
        public final T ad;
        public WeakReference<View> viewRef;
        public int delay;

        public RenderTask(T ad) {
            this.ad = ad;
        }
    }

    public void schedule() {
        if (scheduled) return;
        long delay = Long.MAX_VALUE;
        for (RenderTask<T> task : tasks.values()) delay = Math.min(delay, task.delay);
        if (delay == Long.MAX_VALUE) delay = PERIOD_MS;
        scheduled = true;
        handler.postDelayed(pass, delay);
    }

    public void stop() {
        scheduled = false;
        handler.removeCallbacks(pass);
    }

    private void pass() {
        scheduled = false;
        Set<TrackedView> now = new HashSet<>();
        for (Map.Entry<View, RenderTask<T>> entry : tasks.entrySet()) {
            View view = entry.getKey();
            if (view == null) continue;
            Rect rect = new Rect();
            if (!view.isShown() || !view.getGlobalVisibleRect(rect) || rect.isEmpty()) continue;
            TrackedView tracked = trackedViews.get(view);
            if (tracked == null || tracked.ad != entry.getValue().ad) {
                tracked = new TrackedView(entry.getValue().ad, view);
                trackedViews.put(view, tracked);
            }
            tracked.order = new ViewOrder();
            tracked.order.top = rect.top;
            tracked.order.left = rect.left;
            now.add(tracked);
        }
        Set<TrackedView> left = new HashSet<>(visible);
        left.removeAll(now);
        visible.clear();
        visible.addAll(now);
        if (visibilityListener != null) visibilityListener.onVisibilityChanged(now, left);
        if (!tasks.isEmpty()) {
            scheduled = true;
            handler.postDelayed(pass, PERIOD_MS);
        }
    }
}
