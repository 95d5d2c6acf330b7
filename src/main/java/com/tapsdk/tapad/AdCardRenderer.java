/*
 * Builds a card-style ad layout in code inside a given RelativeLayout and stores each created view
 * in the supplied holder so callers can reach them afterwards. render adds four layers to the root
 * in this order: a media frame pinned to the top, a rounded bottom panel (icon, title,
 * description, tags, action button, optional logo, optional app info block), a full-size frame
 * when the ad carries Lottie overlay JSON, and a top-right row with sound and close buttons.
 * RelativeLayout draws later children above earlier ones, so this order keeps the buttons on top
 * of everything else. The renderer keeps no state apart from its style id.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * Each render call builds a new view tree and appends it with addView, so rendering twice into the
 * same root adds a second set of children.
 */
public final class AdCardRenderer implements AdRenderer {
    public final int styleId;

    public AdCardRenderer(int styleId) {
        this.styleId = styleId;
        StyleChecker.check(styleId);
    }

    @Override
    public int getStyleId() {
        return styleId;
    }

    @Override
    public void render(Context context, RelativeLayout root, AdViewHolder2 holder, AdInfo info) {
        // Any part of the root that no child covers shows black, as does any part of the media
        // frame that its media views leave empty.
        root.setBackgroundColor(Color.BLACK);

        holder.mediaContainer = new FrameLayout(context);
        holder.mediaContainer.setBackgroundColor(Color.BLACK);
        AdViewFactory.addMediaViews(context, holder.mediaContainer, holder);
        // 16:9 portrait area based on the screen width
        int videoHeight = Math.round(ScreenUtils.screenWidth * 16f / 9f);
        // The media frame is as wide as the root and screenWidth * 16 / 9 pixels tall, rounded;
        // for a 1080 px wide screen that is 1920 px, pinned to the top. The bottom panel is added
        // later and anchored to the bottom, so it is drawn over the media wherever the two
        // overlap.
        RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                videoHeight);
        videoParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        root.addView(holder.mediaContainer, videoParams);

        LinearLayout bottomOverlay = new LinearLayout(context);
        bottomOverlay.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        // The gradient fades from the first color at the top to the second at the bottom of the
        // panel.
        gradientDrawable.setColors(new int[] {0xE61D1D1D, 0xFF18191B});
        float r = ScreenUtils.dp2px(12f);
        // setCornerRadii takes x/y pairs for top-left, top-right, bottom-right and bottom-left, so
        // only the two top corners are rounded, by 12 dp.
        gradientDrawable.setCornerRadii(new float[] {r, r, r, r, 0, 0, 0, 0});
        bottomOverlay.setBackground(gradientDrawable);

        FrameLayout contentArea = new FrameLayout(context);

        LinearLayout infoLayout = new LinearLayout(context);
        infoLayout.setOrientation(LinearLayout.VERTICAL);
        // Padding is 16 dp on the start, top and end sides and 24 dp at the bottom.
        infoLayout.setPadding(ScreenUtils.dp2px(16f), ScreenUtils.dp2px(16f), ScreenUtils.dp2px(16f), ScreenUtils.dp2px(24f));

        LinearLayout textAreaLayout = new LinearLayout(context);
        textAreaLayout.setOrientation(LinearLayout.VERTICAL);
        textAreaLayout.setGravity(Gravity.START);

        LinearLayout iconTextLayout = new LinearLayout(context);
        iconTextLayout.setOrientation(LinearLayout.HORIZONTAL);
        iconTextLayout.setGravity(Gravity.CENTER_VERTICAL);

        holder.iconView = AdViewFactory.createIconView(context, 72);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                ScreenUtils.dp2px(72f),
                ScreenUtils.dp2px(72f));
        iconParams.rightMargin = ScreenUtils.dp2px(12f);
        iconTextLayout.addView(holder.iconView, iconParams);
        // mainImageView and iconView refer to the same view, so any code that updates one also
        // changes the other.
        holder.mainImageView = holder.iconView;

        LinearLayout titleDescLayout = new LinearLayout(context);
        titleDescLayout.setOrientation(LinearLayout.VERTICAL);
        // Width 0 with weight 1 gives the title column all of the row width that is left after the
        // 72 dp icon and its 12 dp margin. Because title and description are limited to one line
        // with an end ellipsis, long text is cut off and does not push the icon aside.
        LinearLayout.LayoutParams titleDescParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f);
        iconTextLayout.addView(titleDescLayout, titleDescParams);

        holder.titleView = new TextView(context);
        holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        holder.titleView.setTextColor(Color.WHITE);
        holder.titleView.setTypeface(null, android.graphics.Typeface.BOLD);
        holder.titleView.setGravity(Gravity.START);
        holder.titleView.setMaxLines(1);
        holder.titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleDescLayout.addView(holder.titleView,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

        holder.descriptionView = new TextView(context);
        holder.descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        holder.descriptionView.setTextColor(0xB3FFFFFF);
        holder.descriptionView.setGravity(Gravity.START);
        holder.descriptionView.setMaxLines(1);
        holder.descriptionView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        descParams.topMargin = ScreenUtils.dp2px(4f);
        titleDescLayout.addView(holder.descriptionView, descParams);

        // The tag row is empty when render returns; it sits 8 dp below the description.
        holder.tagContainer = new LinearLayout(context);
        holder.tagContainer.setOrientation(LinearLayout.HORIZONTAL);
        holder.tagContainer.setGravity(Gravity.START);
        LinearLayout.LayoutParams tagParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tagParams.topMargin = ScreenUtils.dp2px(8f);
        titleDescLayout.addView(holder.tagContainer, tagParams);

        textAreaLayout.addView(iconTextLayout,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

        // The action button spans the full width at a fixed height of 40 dp, 14 dp below the icon
        // row. The string tag lets it be found with findViewWithTag.
        View actionButton = AdViewFactory.createActionButton(context, holder);
        LinearLayout.LayoutParams actionButtonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                ScreenUtils.dp2px(40f));
        actionButtonParams.topMargin = ScreenUtils.dp2px(14f);
        textAreaLayout.addView(actionButton, actionButtonParams);
        actionButton.setTag("actionButtonContainer");

        infoLayout.addView(textAreaLayout,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

        contentArea.addView(infoLayout, new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // The logo is added to the same FrameLayout as infoLayout and placed top-end, so it is
        // drawn over the panel's top-right corner, 4 dp in from the edges. If createLogoLayout
        // returns null, no logo is added.
        LogoViewFactory.LogoStyle logoStyle = new LogoViewFactory.LogoStyle();
        logoStyle.backgroundColor = Color.TRANSPARENT;
        logoStyle.useBackground = false;
        LinearLayout logoView = LogoViewFactory.createLogoLayout(context, info, logoStyle);
        if (logoView != null) {
            FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            logoParams.gravity = Gravity.TOP | Gravity.END;
            logoParams.topMargin = ScreenUtils.dp2px(4f);
            logoParams.rightMargin = ScreenUtils.dp2px(4f);
            contentArea.addView(logoView, logoParams);
        }

        // contentContainer and, further down, infoContainer both point to infoLayout, not to the
        // outer panel.
        holder.contentContainer = infoLayout;

        bottomOverlay.addView(contentArea,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

        // The app info block is added only when AdClickUtils.isDownloadButton accepts the ad. It
        // sits below the content area inside the panel, and its own background is cleared so the
        // panel gradient shows through.
        if (AdClickUtils.isDownloadButton(info)) {
            AppInfoView.ViewStyle appInfoStyle = new AppInfoView.ViewStyle();
            appInfoStyle.showBackground = false;
            holder.appInfoView = new AppInfoView(context, appInfoStyle, info);
            holder.appInfoView.container.setBackgroundColor(Color.TRANSPARENT);
            bottomOverlay.addView(holder.appInfoView.container,
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        root.addView(bottomOverlay, bottomParams);
        holder.infoContainer = infoLayout;

        // The Lottie frame fills the whole root. It is added after the panel, so it covers both
        // the media and the panel, and before the button row, so the sound and close buttons stay
        // above it.
        if (info.getLottieOverlayJson() != null) {
            holder.lottieContainer = new FrameLayout(context);
            root.addView(holder.lottieContainer, new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));
        }

        LinearLayout buttonLayout = new LinearLayout(context);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setGravity(Gravity.CENTER_VERTICAL);

        holder.soundButton = AdViewFactory.createCircleContainer(context);
        holder.soundIcon = new ImageView(context);
        AdViewFactory.addSoundIcon(holder.soundButton, holder.soundIcon);
        holder.closeButton = AdViewFactory.createCircleContainer(context);
        ImageView closeIcon = new ImageView(context);
        AdViewFactory.addCloseIcon(holder.closeButton, closeIcon);

        // Both buttons have a fixed size of 24 dp and weight 0, and an 8 dp gap separates them.
        LinearLayout.LayoutParams soundParams = new LinearLayout.LayoutParams(
                ScreenUtils.dp2px(24f),
                ScreenUtils.dp2px(24f), 0f);
        buttonLayout.addView(holder.soundButton, soundParams);
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(
                ScreenUtils.dp2px(24f),
                ScreenUtils.dp2px(24f), 0f);
        closeParams.leftMargin = ScreenUtils.dp2px(8f);
        buttonLayout.addView(holder.closeButton, closeParams);

        // The row is wrapped to its content and placed 16 dp from the top and right edges of the
        // root.
        RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buttonLayoutParams.topMargin = ScreenUtils.dp2px(16f);
        buttonLayoutParams.rightMargin = ScreenUtils.dp2px(16f);

        root.addView(buttonLayout, buttonLayoutParams);
    }
}
