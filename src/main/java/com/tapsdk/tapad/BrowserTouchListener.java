/*
 * Pushes the browser activity's content view down while a finger moves and snaps it back when the
 * gesture ends.
 */
package com.tapsdk.tapad;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import com.tapsdk.tapad.internal.ui.views.web.BrowserActivity;

public final class BrowserTouchListener implements View.OnTouchListener {

    public float downY;
    public float translationY;
    public final BrowserActivity activity;

    public BrowserTouchListener(BrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // downY is read relative to v, so later deltas are measured in v's coordinates.
                this.downY = event.getY();
                break;

            case MotionEvent.ACTION_MOVE: {
                // Because of abs and max, the offset only grows during a gesture. Moving 40 px and
                // then back to 10 px keeps it at 40, and moving up also pushes the content down.
                float currentDeltaY = Math.abs(this.downY - event.getY());
                this.translationY = Math.max(this.translationY, currentDeltaY);
                View contentView = this.activity.contentView;
                if (contentView != null) {
                    contentView.setTranslationY(this.translationY);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // The reset happens on ACTION_UP or ACTION_CANCEL, so the next gesture starts
                // from zero offset.
                this.translationY = 0;
                View contentView = this.activity.contentView;
                if (contentView != null) {
                    contentView.setTranslationY(0);
                }
                break;
            }
        }

        // The event still goes through the view's own handling, and that result is returned, so
        // normal touch behavior is kept.
        return v.onTouchEvent(event);
    }
}
