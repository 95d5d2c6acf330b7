/*
 * Builds the view tree for one ad layout inside a given RelativeLayout and stores the views that
 * other code fills or controls in the AdViewHolder. Children are added back to front: a full-size
 * colored background, then an app info strip pinned to the bottom, then a container above that
 * strip. The container holds a centered 400dp card with the media frame on the left and a weighted
 * text column on the right. The card also carries an optional overlay and sound and close buttons
 * in its top-right corner.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tapsdk.tapad.model.entities.AdInfo;

public final class AdLayoutRenderer implements AdRenderer {
    @Override
    public int getViewType() {
        // Constant code for this layout; it does not depend on the ad being shown.
        return 5;
    }

    @Override
    public void buildLayout(Context context, RelativeLayout parent, AdViewHolder holder, AdInfo adInfo) {
        // Added first, so it draws beneath every later child; its layout params come from
        // ActivityHelper.
        View background = new View(context);
        background.setBackgroundColor(-1291845632);
        parent.addView(background, ActivityHelper.createLayoutParams());
        // Ads that pass isDownloadButton get an AppInfoView built from a default ViewStyle, and
        // all other ads use the AppInfoView.create factory.
        if (AdClickUtils.isDownloadButton(adInfo)) {
            AppInfoView.ViewStyle viewStyle = new AppInfoView.ViewStyle();
            holder.appInfoView = new AppInfoView(context, viewStyle, adInfo);
        } else {
            holder.appInfoView = AppInfoView.create(context, adInfo);
        }

        // The strip needs an id because the content container is placed ABOVE it by id at the end;
        // without one that rule has nothing to point at.
        int appInfoViewId = View.generateViewId();
        holder.appInfoView.container.setId(appInfoViewId);
        LinearLayout appInfoContainer = holder.appInfoView.container;
        RelativeLayout.LayoutParams appInfoParams = new RelativeLayout.LayoutParams(-1, -2);
        // Rule 12 is ALIGN_PARENT_BOTTOM, and -1/-2 make the strip full width at its natural
        // height.
        appInfoParams.addRule(12);
        parent.addView(appInfoContainer, appInfoParams);
        FrameLayout actualContainer = new FrameLayout(context);
        actualContainer.setId(View.generateViewId());
        ViewGroup contentFrame = new FrameLayout(context);
        LinearLayout contentLayout = new LinearLayout(context);
        // Orientation 0 is horizontal and gravity 16 is CENTER_VERTICAL, so the media and the text
        // column sit side by side, centered vertically.
        contentLayout.setOrientation(0);
        contentLayout.setGravity(16);

        GradientDrawable contentBackground = new GradientDrawable();
        // Card background: shape 0 is RECTANGLE, filled with -1 (white), with 8dp corners and a
        // 1dp stroke.
        contentBackground.setShape(0);
        contentBackground.setColor(-1);
        contentBackground.setCornerRadius(DensityUtil.dp2px(8.0F));
        contentBackground.setStroke(DensityUtil.dp2px(1.0F), 234881023);
        contentLayout.setBackground(contentBackground);
        contentLayout.setPadding(DensityUtil.dp2px(8.0F), DensityUtil.dp2px(8.0F), DensityUtil.dp2px(8.0F), DensityUtil.dp2px(8.0F));
        holder.mediaContainer = new FrameLayout(context);

        GradientDrawable mediaBackground = new GradientDrawable();
        mediaBackground.setShape(0);
        mediaBackground.setColor(-16777216);
        mediaBackground.setCornerRadius(DensityUtil.dp2px(5.0F));
        holder.mediaContainer.setBackground(mediaBackground);
        ImageLoader.setRoundCorners(holder.mediaContainer, 5.0F);
        AdViewFactory.addMediaViews(context, holder.mediaContainer, holder);
        // The media area is fixed at 180 by 319 dp, whatever the card width.
        LinearLayout.LayoutParams mediaParams = new LinearLayout.LayoutParams(DensityUtil.dp2px(180.0F), DensityUtil.dp2px(319.0F));
        contentLayout.addView(holder.mediaContainer, mediaParams);
        LinearLayout textContainer = new LinearLayout(context);
        textContainer.setOrientation(1);
        textContainer.setGravity(17);
        holder.iconView = AdViewFactory.createIconView(context, 48);
        // The icon is 48dp with a 10dp gap below it; gravity 1 is CENTER_HORIZONTAL.
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(DensityUtil.dp2px(48.0F), DensityUtil.dp2px(48.0F));
        iconParams.bottomMargin = DensityUtil.dp2px(10.0F);
        iconParams.gravity = 1;
        textContainer.addView(holder.iconView, iconParams);
        // avatar and iconView hold the same view, so a change through either field affects both.
        holder.avatar = holder.iconView;
        holder.titleView = new TextView(context);
        // Title: 14sp (unit 2 is SP), bold, one line ending in an ellipsis, centered by gravity
        // 17.
        holder.titleView.setTextSize(2, 14.0F);
        holder.titleView.setTextColor(-13421773);
        holder.titleView.setTypeface(null, Typeface.BOLD);
        holder.titleView.setMaxLines(1);
        holder.titleView.setEllipsize(TextUtils.TruncateAt.END);
        holder.titleView.setGravity(17);
        holder.subtitleView = new TextView(context);
        holder.subtitleView.setTextColor(-6710887);
        holder.subtitleView.setMaxLines(1);
        holder.subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        holder.subtitleView.setTextSize(2, 10.0F);
        holder.subtitleView.setGravity(17);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(-1, -2);
        textParams.bottomMargin = DensityUtil.dp2px(6.0F);
        textContainer.addView(holder.titleView, textParams);
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(-1, -2);
        subtitleParams.bottomMargin = DensityUtil.dp2px(6.0F);
        textContainer.addView(holder.subtitleView, subtitleParams);
        // The badge row is empty here; it wraps its content, centered, with 16dp before the action
        // button.
        holder.badgeContainer = new LinearLayout(context);
        holder.badgeContainer.setOrientation(0);
        holder.badgeContainer.setGravity(17);
        LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(-2, -2);
        badgeParams.bottomMargin = DensityUtil.dp2px(16.0F);
        badgeParams.gravity = 1;
        textContainer.addView(holder.badgeContainer, badgeParams);
        LinearLayout actionButtonContainer = AdViewFactory.createActionButton(context, holder);
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-1, -1);
        // The factory's container is emptied and only holder.actionButton is put back to fill it,
        // so the button must be set on the holder by now; addView rejects a null child.
        actionButtonContainer.removeAllViews();
        actionButtonContainer.addView(holder.actionButton, actionParams);
        LinearLayout.LayoutParams actionContainerParams = new LinearLayout.LayoutParams(-1, DensityUtil.dp2px(40.0F));
        actionContainerParams.gravity = 1;
        textContainer.addView(actionButtonContainer, actionContainerParams);
        // The tag lets other code find this container with findViewWithTag.
        actionButtonContainer.setTag("actionButtonContainer");
        // Width 0 with weight 1 gives the text column the width left over after the 180dp media
        // and its own 8dp left margin.
        LinearLayout.LayoutParams textContainerParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
        textContainerParams.leftMargin = DensityUtil.dp2px(8.0F);
        contentLayout.addView(textContainer, textContainerParams);
        holder.textColumn = textContainer;
        contentFrame.addView(contentLayout, new FrameLayout.LayoutParams(-1, -2));
        // The overlay exists only when the ad has overlay JSON; otherwise holder.lottieOverlay is
        // not assigned here. It is added after the card, so it covers the whole card.
        if (adInfo.getLottieOverlayJson() != null) {
            holder.lottieOverlay = new FrameLayout(context);
            contentFrame.addView(holder.lottieOverlay, new FrameLayout.LayoutParams(-1, -1));
        }

        LinearLayout topButtonsContainer = new LinearLayout(context);
        topButtonsContainer.setOrientation(0);
        topButtonsContainer.setGravity(16);
        holder.soundContainer = AdViewFactory.createCircleContainer(context);
        holder.soundIcon = new ImageView(context);
        AdViewFactory.addSoundIcon(holder.soundContainer, holder.soundIcon);
        holder.closeContainer = AdViewFactory.createCircleContainer(context);
        ImageView closeIcon = new ImageView(context);
        AdViewFactory.addCloseIcon(holder.closeContainer, closeIcon);
        LinearLayout.LayoutParams soundParams = new LinearLayout.LayoutParams(DensityUtil.dp2px(24.0F), DensityUtil.dp2px(24.0F), 0.0F);
        topButtonsContainer.addView(holder.soundContainer, soundParams);
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(DensityUtil.dp2px(24.0F), DensityUtil.dp2px(24.0F), 0.0F);
        closeParams.leftMargin = DensityUtil.dp2px(8.0F);
        topButtonsContainer.addView(holder.closeContainer, closeParams);
        // Gravity 8388661 is TOP|END. The button row is added last, so it draws above the card and
        // any overlay, 8dp in from the top-right corner.
        FrameLayout.LayoutParams topButtonsParams = new FrameLayout.LayoutParams(-2, -2, 8388661);
        topButtonsParams.topMargin = DensityUtil.dp2px(8.0F);
        topButtonsParams.rightMargin = DensityUtil.dp2px(8.0F);
        contentFrame.addView(topButtonsContainer, topButtonsParams);
        holder.contentFrame = contentFrame;
        // The card is 400dp wide and centered by gravity 17 inside the outer container, whatever
        // that container's width.
        FrameLayout.LayoutParams contentFrameParams = new FrameLayout.LayoutParams(DensityUtil.dp2px(400.0F), -2, 17);
        actualContainer.addView(contentFrame, contentFrameParams);
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(-1, -1);
        // Rule 2 is ABOVE the app info strip and rule 10 is ALIGN_PARENT_TOP, so the container
        // fills the space from the top of the parent down to the strip.
        containerParams.addRule(2, appInfoViewId);
        containerParams.addRule(10);
        parent.addView(actualContainer, containerParams);
    }
}
