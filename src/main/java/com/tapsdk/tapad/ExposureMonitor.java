/*
 * Polls a view on the main thread every CHECK_MS to decide when an ad has been validly seen. The
 * constructor schedules the first check, and each check reposts itself until onValidView runs or
 * stop cancels the pending post. visibleSince carries the visibility timer between checks, with -1
 * meaning not currently visible.
 */
package com.tapsdk.tapad;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.tapsdk.tapad.internal.tracker.ExposureTrackerObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches a feed ad's container: once it has been on screen, at least half of it visible, for VALID_MS
 * without a break, the callback runs (the ad's valid view) and watching ends.
 */
public final class ExposureMonitor {
    static final long VALID_MS = 1000L;
    static final long CHECK_MS = 200L;
    public final List<View> views = new ArrayList<>();
    public final Runnable onValidView;
    public ExposureTrackerObject tracker;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long visibleSince = -1L;
    private final Runnable check = this::check;

    public ExposureMonitor(View container, Runnable onValidView) {
        this.views.add(container);
        this.onValidView = onValidView;
        handler.postDelayed(check, CHECK_MS);
    }

    public void setTracker(ExposureTrackerObject tracker) {
        this.tracker = tracker;
    }

    private void check() {
        // With no view the check returns without reposting, so polling ends for good.
        if (views.isEmpty()) return;
        View view = views.get(0);
        Rect rect = new Rect();
        // Half visibility is tested as twice the visible area against the full size, in long
        // arithmetic so large views cannot overflow int. For example, a 1080x600 view passes once
        // 324000 pixels show.
        boolean visible = view.isShown() && view.getGlobalVisibleRect(rect)
                && 2L * rect.width() * rect.height() >= (long) view.getWidth() * view.getHeight();
        long now = android.os.SystemClock.uptimeMillis();
        if (!visible) {
            visibleSince = -1L;
        } else if (visibleSince < 0) {
            visibleSince = now;
        } else if (now - visibleSince >= VALID_MS) {
            onValidView.run();
            return;
        }
        handler.postDelayed(check, CHECK_MS);
    }

    public void stop() {
        handler.removeCallbacks(check);
    }
}
