/*
 * The Builder collects the activity, ad, root view and listener, and build wraps them. show
 * creates a TextView label and attaches it to the root view, and dismiss detaches it. dismiss has
 * an effect only after show, and each show call makes a new view while overlayView keeps only the
 * latest one.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * The interaction overlay over a feed ad's view (TapFeedAdImpl.showOverlay): the ad's button text in a corner
 * of the root view; a click on it goes to the listener.
 */
public final class OverlayDialog {
    public final Builder builder;
    public TextView overlayView;

    OverlayDialog(Builder builder) {
        this.builder = builder;
    }

    public OverlayDialog show() {
        overlayView = new TextView(builder.activity);
        // Falls back to "Open" when there is no ad, no button name, or an empty one.
        overlayView.setText(builder.adInfo == null || builder.adInfo.btnName == null || builder.adInfo.btnName.isEmpty() ? "Open" : builder.adInfo.btnName);
        overlayView.setTextColor(Color.WHITE);
        overlayView.setBackgroundColor(0xCC1E88E5);
        // These padding values are raw pixels and are not scaled by screen density.
        overlayView.setPadding(16, 8, 16, 8);
        // The listener is read at click time, so a listener set on the builder after show still
        // receives clicks.
        overlayView.setOnClickListener(v -> {
            if (builder.listener != null) builder.listener.onOverlayClick();
        });
        // Only a FrameLayout root gets the bottom-end corner placement. Any other ViewGroup adds
        // the view with default layout params, and a null root leaves the view unattached.
        if (builder.rootView instanceof FrameLayout) {
            builder.rootView.addView(overlayView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.BOTTOM));
        } else if (builder.rootView != null) {
            builder.rootView.addView(overlayView);
        }
        return this;
    }

    public void dismiss() {
        // Removal goes through the view's current parent. Calling dismiss again does nothing once
        // overlayView has been cleared.
        if (overlayView != null && overlayView.getParent() instanceof ViewGroup) {
            ((ViewGroup) overlayView.getParent()).removeView(overlayView);
        }
        overlayView = null;
    }

    public static final class Builder {
        public final Activity activity;
        public String scene;
        public AdInfo adInfo;
        public ViewGroup rootView;
        public java.util.function.Consumer<TapFeedAd.AdInteractionListener> validViewCallback;
        public OverlayListener listener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setAdInfo(AdInfo adInfo) {
            this.adInfo = adInfo;
            return this;
        }

        public OverlayDialog build() {
            return new OverlayDialog(this);
        }
    }
}
