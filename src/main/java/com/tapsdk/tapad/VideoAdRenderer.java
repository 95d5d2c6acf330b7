/*
 * Builds the view tree of a full-screen video ad inside a given RelativeLayout and records the
 * created views in an AdViewHolder. From top down it places a 16:9 video container, then a black
 * bottom panel holding the icon, title, description, tag row, action button, an optional app-info
 * row and an optional logo. An optional full-size overlay follows when the ad carries Lottie JSON,
 * then a top-right row with sound and close buttons. RelativeLayout draws children in the order
 * they are added, so the overlay covers the video and panel, and the button row sits above
 * everything.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tapsdk.tapad.model.entities.AdInfo;

public final class VideoAdRenderer implements AdRenderer {
    /**
     * Only stored and returned by getAdType; the layout built below does not depend on it.
     */
    public final int adType;

    @Override
    public final int getAdType() {
        return this.adType;
    }

    public VideoAdRenderer(int i) {
        this.adType = i;
    }

    @Override
    public final void buildVideoLayout(Context context, RelativeLayout relativeLayout, AdViewHolder holder, AdInfo adInfo) {
        // -16777216 is opaque black (0xFF000000), used for the root, the video container and the
        // panel background.
        relativeLayout.setBackgroundColor(-16777216);
        holder.videoContainer = new FrameLayout(context);
        holder.videoContainer.setBackgroundColor(-16777216);
        // The id must be set before the panel's BELOW rule refers to it further down.
        holder.videoContainer.setId(View.generateViewId());
        AdViewFactory.setupVideoContainer(context, holder.videoContainer, holder);
        // Video area keeps a 16:9 ratio based on the screen width
        int round = Math.round((ScreenUtils.screenWidth * 9.0f) / 16.0f);
        // Example: on a 1080 px wide screen, 1080 * 9 / 16 = 607.5, which rounds to 608 px tall;
        // the width matches the parent (-1).
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, round);
        layoutParams.topMargin = ScreenUtils.dpToPx(195.0f);
        relativeLayout.addView(holder.videoContainer, layoutParams);
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setId(View.generateViewId());
        GradientDrawable gradientDrawable = new GradientDrawable();
        // Shape 0 is a rectangle; the drawable only gives the panel a black fill.
        gradientDrawable.setShape(0);
        gradientDrawable.setColor(-16777216);
        frameLayout.setBackground(gradientDrawable);
        LinearLayout linearLayout = new LinearLayout(context);
        // Vertical stack (1) with centered gravity (17); the 58 dp side padding narrows the column
        // of content.
        linearLayout.setOrientation(1);
        linearLayout.setGravity(17);
        linearLayout.setPadding(ScreenUtils.dpToPx(58.0f), ScreenUtils.dpToPx(16.0f), ScreenUtils.dpToPx(58.0f), ScreenUtils.dpToPx(16.0f));
        frameLayout.addView(linearLayout, new FrameLayout.LayoutParams(-1, -2, 17));
        ImageView iconView = AdViewFactory.createIconView(context, 72);
        holder.iconView = iconView;
        // One ImageView is stored under both holder fields, so code that uses either field changes
        // the same view.
        holder.contentIconView = iconView;
        linearLayout.addView(holder.contentIconView, new LinearLayout.LayoutParams(ScreenUtils.dpToPx(72.0f), ScreenUtils.dpToPx(72.0f)));
        TextView textView = new TextView(context);
        // Unit 2 is scaled pixels (sp), and typeface style 1 is bold.
        textView.setTextSize(2, 16.0f);
        textView.setTextColor(-1);
        textView.setTypeface(null, 1);
        textView.setGravity(17);
        textView.setMaxLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        holder.titleView = textView;
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(-1, -2);
        layoutParams2.topMargin = ScreenUtils.dpToPx(12.0f);
        linearLayout.addView(holder.titleView, layoutParams2);
        TextView textView2 = new TextView(context);
        textView2.setTextSize(2, 12.0f);
        // -1275068417 is 0xB3FFFFFF, white at roughly 70% opacity, which dims the description
        // against the title.
        textView2.setTextColor(-1275068417);
        textView2.setGravity(17);
        textView2.setMaxLines(1);
        textView2.setEllipsize(TextUtils.TruncateAt.END);
        holder.descriptionView = textView2;
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(-1, -2);
        layoutParams3.topMargin = ScreenUtils.dpToPx(4.0f);
        linearLayout.addView(holder.descriptionView, layoutParams3);
        LinearLayout linearLayout2 = new LinearLayout(context);
        linearLayout2.setOrientation(0);
        linearLayout2.setGravity(17);
        holder.tagContainer = linearLayout2;
        LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(-2, -2);
        layoutParams4.topMargin = ScreenUtils.dpToPx(6.0f);
        linearLayout.addView(holder.tagContainer, layoutParams4);
        View actionButton = AdViewFactory.createActionButton(context, holder);
        LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(-1, ScreenUtils.dpToPx(40.0f));
        layoutParams5.topMargin = ScreenUtils.dpToPx(30.0f);
        linearLayout.addView(actionButton, layoutParams5);
        actionButton.setTag("actionButtonContainer");
        // The compact, background-free app-info row is added under the action button only for ads
        // that AdClickUtils treats as downloads; otherwise holder.appInfoView is not assigned
        // here.
        if (AdClickUtils.isDownloadButton(adInfo)) {
            AppInfoView.ViewStyle viewStyle = new AppInfoView.ViewStyle();
            viewStyle.showBackground = false;
            viewStyle.compactMode = true;
            holder.appInfoView = new AppInfoView(context, viewStyle, adInfo);
            holder.appInfoView.rootView.setBackgroundColor(0);
            holder.appInfoView.rootView.setPadding(0, 0, 0, 0);
            LinearLayout.LayoutParams layoutParams6 = new LinearLayout.LayoutParams(-1, -2);
            layoutParams6.topMargin = ScreenUtils.dpToPx(12.0f);
            linearLayout.addView(holder.appInfoView.rootView, layoutParams6);
        }
        LogoViewFactory.LogoStyle logoStyle = new LogoViewFactory.LogoStyle();
        logoStyle.backgroundColor = 0;
        logoStyle.showDivider = false;
        LinearLayout logoLayout = LogoViewFactory.createLogoLayout(context, adInfo, logoStyle);
        // createLogoLayout can return null, and in that case the panel shows no logo.
        if (logoLayout != null) {
            FrameLayout.LayoutParams layoutParams7 = new FrameLayout.LayoutParams(-2, -2);
            // 8388661 is Gravity.TOP | Gravity.END, which pins the logo to the panel's top-end
            // corner, 20 dp in from each edge.
            layoutParams7.gravity = 8388661;
            layoutParams7.topMargin = ScreenUtils.dpToPx(20.0f);
            layoutParams7.rightMargin = ScreenUtils.dpToPx(20.0f);
            frameLayout.addView(logoLayout, layoutParams7);
        }
        RelativeLayout.LayoutParams layoutParams8 = new RelativeLayout.LayoutParams(-1, -1);
        // Rule 3 (BELOW the video) combined with rule 12 (ALIGN_PARENT_BOTTOM) stretches the panel
        // from the video's bottom edge to the bottom of the parent.
        layoutParams8.addRule(3, holder.videoContainer.getId());
        layoutParams8.addRule(12);
        relativeLayout.addView(frameLayout, layoutParams8);
        holder.contentLayout = linearLayout;
        holder.bottomPanel = frameLayout;
        // The overlay is added after the panel, so it draws on top of the video and the panel;
        // without Lottie JSON, holder.lottieOverlay is not set here.
        if (adInfo.getLottieOverlayJson() != null) {
            FrameLayout frameLayout2 = new FrameLayout(context);
            holder.lottieOverlay = frameLayout2;
            relativeLayout.addView(frameLayout2, new RelativeLayout.LayoutParams(-1, -1));
        }
        LinearLayout linearLayout3 = new LinearLayout(context);
        linearLayout3.setOrientation(0);
        // Gravity 16 centers the two buttons vertically within the row.
        linearLayout3.setGravity(16);
        holder.soundButton = AdViewFactory.createTopButton(context);
        ImageView imageView = new ImageView(context);
        holder.soundIcon = imageView;
        AdViewFactory.setupSoundButton(holder.soundButton, imageView);
        holder.closeButton = AdViewFactory.createTopButton(context);
        ImageView imageView2 = new ImageView(context);
        // Only the sound icon is kept in the holder; the close icon is reachable only through
        // holder.closeButton's children.
        AdViewFactory.setupCloseButton(holder.closeButton, imageView2);
        // Both buttons are a fixed 24 dp square with zero weight, so they never stretch; the close
        // button sits 8 dp to the right of the sound button.
        linearLayout3.addView(holder.soundButton, new LinearLayout.LayoutParams(ScreenUtils.dpToPx(24.0f), ScreenUtils.dpToPx(24.0f), 0.0f));
        LinearLayout.LayoutParams layoutParams9 = new LinearLayout.LayoutParams(ScreenUtils.dpToPx(24.0f), ScreenUtils.dpToPx(24.0f), 0.0f);
        layoutParams9.leftMargin = ScreenUtils.dpToPx(8.0f);
        linearLayout3.addView(holder.closeButton, layoutParams9);
        RelativeLayout.LayoutParams layoutParams10 = new RelativeLayout.LayoutParams(-2, -2);
        // Rules 10 and 11 pin the row to the parent's top-right corner. Because it is added last,
        // it stays above the overlay and the video.
        layoutParams10.addRule(10);
        layoutParams10.addRule(11);
        layoutParams10.topMargin = ScreenUtils.dpToPx(16.0f);
        layoutParams10.rightMargin = ScreenUtils.dpToPx(16.0f);
        relativeLayout.addView(linearLayout3, layoutParams10);
    }
}
