/*
 * Builds the views of a native ad card in code. createActionButton and addMediaViews store the
 * views they create in fields of a shared AdViewHolder: the action button label, cover image,
 * video surface, pause button and pause bubble. The other helpers return or fill small containers
 * for the app icon and for the close and sound icons. Every size passes through
 * DensityUtil.dpToPx, so the sizes given below are in dp.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tapsdk.tapad.internal.ui.views.TapAdAppIconView;
import com.tapsdk.tapad.internal.ui.views.video.ControlPausedButtonFrameLayout;
import com.tapsdk.tapad.internal.ui.views.video.PauseBubbleView;
import com.tapsdk.tapad.internal.ui.views.video.VideoSurfaceView;

public final class AdViewFactory {

    public static TapAdAppIconView createIconView(Context context, int sizeDp) {
        // The icon size is set twice, once as the raw dp value through setIconSize and once as
        // pixel-converted FrameLayout params of the same size.
        TapAdAppIconView iconView = new TapAdAppIconView(context, null);
        iconView.setIconSize(sizeDp);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                DensityUtil.dpToPx((float) sizeDp), DensityUtil.dpToPx((float) sizeDp));
        iconView.setLayoutParams(lp);
        return iconView;
    }

    public static FrameLayout createCircleContainer(Context context) {
        // Returns a clickable 24 dp circle with a translucent black fill (alpha 0x66) and a 0.5 dp
        // translucent white ring. The 16 dp icons added by addCloseIcon and addSoundIcon sit
        // centered inside it.
        FrameLayout container = new FrameLayout(context);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0x66000000);
        circle.setStroke(DensityUtil.dpToPx(0.5f), 0x33FFFFFF);
        int size = DensityUtil.dpToPx(24.0f);
        circle.setSize(size, size);
        container.setBackground(circle);
        container.setClickable(true);
        container.setFocusable(true);
        return container;
    }

    public static LinearLayout createActionButton(Context context, AdViewHolder holder) {
        // Builds a teal button row with 6 dp rounded corners and stores its label in
        // holder.actionButton, so the holder must be non-null.
        LinearLayout buttonLayout = new LinearLayout(context);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setGravity(Gravity.CENTER);
        buttonLayout.setClickable(true);
        buttonLayout.setFocusable(true);
        GradientDrawable buttonBg = new GradientDrawable();
        buttonBg.setShape(GradientDrawable.RECTANGLE);
        buttonBg.setColor(0xFF00CDBA);
        buttonBg.setCornerRadius(DensityUtil.dpToPx(6.0f));
        buttonLayout.setBackground(buttonBg);
        holder.actionButton = new TextView(context);
        holder.actionButton.setText("立即下载");
        holder.actionButton.setGravity(Gravity.CENTER);
        holder.actionButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        holder.actionButton.setTextColor(Color.WHITE);
        holder.actionButton.setTypeface(holder.actionButton.getTypeface(), Typeface.BOLD);
        // Zero width with weight 1 makes the label fill the row's width.
        LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.0f);
        buttonLayout.addView(holder.actionButton, buttonLp);
        // The tag lets the row be found later with findViewWithTag.
        buttonLayout.setTag("actionButtonContainer");
        return buttonLayout;
    }

    public static void addMediaViews(Context context, FrameLayout parent, AdViewHolder holder) {
        // Children are added in drawing order, so each later one is drawn over the earlier ones.
        // The video surface and both pause views start GONE, which leaves the cover image showing
        // first.
        holder.coverImage = new ImageView(context);
        holder.coverImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        holder.coverImage.setBackgroundColor(Color.BLACK);
        parent.addView(holder.coverImage, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        holder.videoView = new VideoSurfaceView(context);
        holder.videoView.setVisibility(View.GONE);
        holder.videoView.setBackgroundColor(Color.TRANSPARENT);
        FrameLayout.LayoutParams videoLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        videoLp.gravity = Gravity.CENTER;
        parent.addView(holder.videoView, videoLp);

        holder.pausedButton = new ControlPausedButtonFrameLayout(context);
        holder.pausedButton.setVisibility(View.GONE);
        holder.pauseBubble = new PauseBubbleView(context);
        holder.pauseBubble.setVisibility(View.GONE);
        FrameLayout.LayoutParams pausedBtnLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        parent.addView(holder.pausedButton, pausedBtnLp);
        FrameLayout.LayoutParams bubbleLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The bubble keeps its own size and is pinned to the top-left corner, unlike the full-size
        // pause button.
        bubbleLp.gravity = Gravity.TOP | Gravity.LEFT;
        parent.addView(holder.pauseBubble, bubbleLp);
    }

    public static void addCloseIcon(FrameLayout parent, ImageView imageView) {
        // Adds the close drawable as a 16 dp icon centered in the parent.
        imageView.setImageResource(R.drawable.tapad_ic_new_close);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int size = DensityUtil.dpToPx(16.0f);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                size, DensityUtil.dpToPx(16.0f), Gravity.CENTER);
        parent.addView(imageView, params);
    }

    public static void addSoundIcon(FrameLayout parent, ImageView imageView) {
        // Uses the same centered 16 dp layout as the close icon. SRC_IN tints the opaque pixels of
        // the sound drawable white.
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setImageResource(R.drawable.tapad_ic_sound_on);
        imageView.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        int size = DensityUtil.dpToPx(16.0f);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                size, DensityUtil.dpToPx(16.0f), Gravity.CENTER);
        parent.addView(imageView, params);
    }
}
