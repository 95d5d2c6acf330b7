/*
 * Builds the whole splash view tree in code and drives it from one main-thread handler. Attaching
 * the root starts a one-second tick that counts down and updates the skip label, and detaching
 * cancels pending ticks. The closed flag is shared by tick and close, so the splash is removed and
 * onAdClose sent at most once, whichever of skip or countdown comes first. The image and the
 * optional button share one click handler.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * The default splash (SplashAdImpl): the ad's image above a bar with its title and button, and the skip
 * countdown ("跳过 N") in the top corner. Showing pings the view monitor and tells onAdShow; a click on the ad
 * runs its action and tells onAdClick; skip, or the countdown's end, removes the splash and tells onAdClose.
 */
public class DefaultSplashLayout {
    /**
     * Ticks start one second after attach, so the label goes 跳过 5, 4, 3, 2, 1, and the fifth tick,
     * about five seconds in, closes the splash.
     */
    static final int COUNTDOWN_SECONDS = 5;
    public final FrameLayout rootView;
    public final AdInfo adInfo;
    public final TapSplashAd.AdInteractionListener listener;
    public final TextView skipView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int remaining = COUNTDOWN_SECONDS;
    private boolean closed;

    public DefaultSplashLayout(Context context, AdInfo adInfo, TapSplashAd.AdInteractionListener listener) {
        this(context, adInfo, listener, true);
    }

    /**
     * When withBar is false the title and button are left out, so the image fills the column
     * alone.
     */
    DefaultSplashLayout(Context context, AdInfo adInfo, TapSplashAd.AdInteractionListener listener, boolean withBar) {
        this.adInfo = adInfo;
        this.listener = listener;
        rootView = new FrameLayout(context);
        rootView.setBackgroundColor(Color.WHITE);
        // A clickable root consumes touches so they do not fall through to the views under the
        // splash.
        rootView.setClickable(true);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackgroundColor(0xFFCCCCCC);
        // Without material or images the grey background stays; only the first image is loaded.
        if (adInfo.materialInfo != null && !adInfo.materialInfo.imageInfoList.isEmpty()) {
            Glide.with(context).load(adInfo.materialInfo.imageInfoList.get(0).imageUrl).into(image);
        }
        image.setOnClickListener(this::onAdClick);
        // Height 0 with weight 1 lets the image take all the height the bar leaves.
        column.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        if (withBar) {
            TextView title = new TextView(context);
            title.setTextColor(Color.BLACK);
            title.setTextSize(18);
            title.setPadding(24, 24, 24, 8);
            title.setText(adInfo.materialInfo == null ? "" : adInfo.materialInfo.title);
            column.addView(title);
            TextView button = new TextView(context);
            button.setText(adInfo.btnName == null || adInfo.btnName.isEmpty() ? "Open" : adInfo.btnName);
            button.setTextColor(Color.WHITE);
            button.setBackgroundColor(0xFF1E88E5);
            button.setGravity(Gravity.CENTER);
            button.setPadding(24, 24, 24, 24);
            button.setOnClickListener(this::onAdClick);
            column.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        rootView.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        skipView = new TextView(context);
        skipView.setTextColor(Color.WHITE);
        skipView.setBackgroundColor(0x99000000);
        skipView.setPadding(24, 12, 24, 12);
        skipView.setText(label());
        skipView.setOnClickListener(v -> close());
        FrameLayout.LayoutParams skipParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        skipParams.setMargins(0, 48, 48, 0);
        rootView.addView(skipView, skipParams);
        rootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Each attach pings the view monitor URLs and calls onAdShow. A later re-attach
                // does both again and resumes the countdown from the remaining count, since detach
                // only clears the handler.
                InteractionTracker.trackAll(adInfo.viewMonitorUrls, null, adInfo.getViewMonitorHeaderListWrapper());
                if (listener != null) listener.onAdShow();
                handler.postDelayed(DefaultSplashLayout.this::tick, 1000L);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Clearing all callbacks stops the countdown, so a detached splash never closes
                // itself.
                handler.removeCallbacksAndMessages(null);
            }
        });
    }

    private String label() {
        return TextUtil.appendInt("跳过 ", remaining);
    }

    private void tick() {
        // A tick already queued when close ran does nothing.
        if (closed) return;
        remaining--;
        if (remaining <= 0) {
            close();
            return;
        }
        skipView.setText(label());
        handler.postDelayed(this::tick, 1000L);
    }

    private void onAdClick(View v) {
        Activity activity = ContextUtil.findActivity(v.getContext());
        // Without an activity behind the view the click is ignored and onAdClick is not sent.
        if (activity == null) return;
        AdClickUtils.handleButtonClick(activity, adInfo, null, 0, true, true, AdType.SplashAd);
        if (listener != null) listener.onAdClick();
    }

    private void close() {
        if (closed) return;
        closed = true;
        handler.removeCallbacksAndMessages(null);
        // Removal is skipped when the root has no parent, but onAdClose is still sent.
        if (rootView.getParent() instanceof ViewGroup) ((ViewGroup) rootView.getParent()).removeView(rootView);
        if (listener != null) listener.onAdClose();
    }
}
