/*
 * Keeps an AdHost's visibility flag in step with layout changes of a view, notifying on each
 * change and scheduling or cancelling a follow-up check.
 */
package com.tapsdk.tapad;

import android.view.View;

/**
 * OnLayoutChangeListener：View 尺寸、位置变化时触发；
 */
public final class WindowAttachListener implements View.OnLayoutChangeListener {
    public final AdHost host;

    public WindowAttachListener(AdHost host) {
        this.host = host;
    }

    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        boolean currentlyVisible = host.isViewShown(v);
        if (currentlyVisible != host.visible) {
            host.onVisibilityChanged(currentlyVisible);
        }
        // This compares against the old flag, so a check is scheduled only on the switch to
        // visible; that is why host.visible is updated last.
        if (currentlyVisible && !host.visible) {
            host.scheduleVisibilityCheck(v);
        } else if (!currentlyVisible) {
            v.removeCallbacks(host.pendingCheck);
        }
        host.visible = currentlyVisible;
    }
}
