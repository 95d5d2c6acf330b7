/*
 * On each layout change, works out whether the view is visible. Only when that differs from the
 * host's stored flag does it update the flag and notify the host's exposure tracker. Becoming
 * visible passes the target view to the tracker and starts the tracker if a start is pending;
 * becoming hidden calls onHidden.
 */
package com.tapsdk.tapad;

import android.view.View;

public final class VisibilityLayoutListener implements View.OnLayoutChangeListener {
    public final AdHost owner;

    public VisibilityLayoutListener(AdHost host) {
        this.owner = host;
    }

    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Visibility 0 is View.VISIBLE. isShown also requires every ancestor to be visible and the
        // view to be attached.
        boolean isVisible = v.getVisibility() == 0 && v.isShown();
        if (isVisible != this.owner.visible) {
            this.owner.visible = isVisible;
            // The flag is updated before the tracker is called, and any error from the tracker is
            // swallowed, so a failing tracker leaves the new flag in place.
            try {
                if (this.owner.exposureTracker != null) {
                    if (isVisible) {
                        this.owner.exposureTracker.onVisible(this.owner.targetView);
                        if (this.owner.exposureTracker.pendingStart) {
                            this.owner.exposureTracker.start();
                        }
                    } else {
                        this.owner.exposureTracker.onHidden();
                    }
                }
            } catch (Throwable e) {
            }
        }
    }
}
