/*
 * Builds the small ad badge: a horizontal LinearLayout with an optional rounded background, an
 * optional icon and a one-line text label, all sized from a LogoStyle. createLogoLayout decides
 * whether a badge is shown and which label it uses. It gets the icon from createLogoImage, which
 * tries the remote logo image through Glide and otherwise a bundled drawable. When no icon can be
 * produced, the badge still shows its text.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.tapsdk.tapad.group.utils.UIUtils;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.ImageInfo;
import com.tapsdk.tapad.model.entities.LogoInfo;

public final class LogoViewFactory {

    /**
     * Mutable defaults. Sizes in dp are converted with UIUtils.dp2px, and textSize is in sp.
     */
    public static final class LogoStyle {
        public int iconSize = 10;    // dp
        public int textSize = 8;     // sp
        public int padding = 6;      // dp
        public int cornerRadius = 2; // dp
        public int textMarginStart = 2; // dp
        /**
         * ARGB value with alpha byte 0x66 (102 of 255, about 40%) over black, so content beneath
         * shows through the badge.
         */
        public int backgroundColor = 0x66000000; // 半透明黑
        public int textColor = 0xFFFFFFFF;
        public boolean useBackground = true;
        public boolean tintIcon = false;
        public int horizontalPadding = 6; // dp
        public int verticalPadding = 6;   // dp
        public boolean showBorder = false;
        public boolean lightTheme = false;
    }

    /**
     * Returns null only when neither the remote image request nor the bundled drawable could be
     * set, so callers must check before adding the view. hasRemoteIcon means the Glide request was
     * issued without throwing, not that the image has loaded. Glide fills the view later, so a
     * failed download leaves it blank rather than switching to the fallback.
     */
    @Nullable
    public static ImageView createLogoImage(@NonNull Context context,
                                            @Nullable LogoInfo logoInfo,
                                            @NonNull LogoStyle style) {
        ImageView iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        boolean hasRemoteIcon = false;
        boolean hasLocalFallbackIcon = false;

        if (logoInfo != null
                && logoInfo.imageInfo != null
                && logoInfo.imageInfo.imageUrl != null
                && !logoInfo.imageInfo.imageUrl.isEmpty()) {
            try {
                Glide.with(context)
                        .load(logoInfo.imageInfo.imageUrl)
                        .into(iconView);
                hasRemoteIcon = true;
            } catch (Exception ignored) {
            }
        }

        if (!hasRemoteIcon) {
            try {
                Drawable fallbackIcon = context.getResources()
                        .getDrawable(R.drawable.tapad_ic_new_ad_logo);
                if (fallbackIcon != null) {
                    // The fallback icon is tinted to the text colour so it matches the label even
                    // when tintIcon is false.
                    fallbackIcon.setTint(style.textColor);
                    iconView.setImageDrawable(fallbackIcon);
                    hasLocalFallbackIcon = true;
                }
            } catch (Exception ignored) {
            }
        }

        // When tintIcon is set, a colour filter is also applied, which also covers a remote image
        // that setTint above never touched.
        if ((hasRemoteIcon || hasLocalFallbackIcon) && style.tintIcon) {
            iconView.setColorFilter(style.textColor);
        }
        return (hasRemoteIcon || hasLocalFallbackIcon) ? iconView : null;
    }

    public static LinearLayout createLogoLayout(@NonNull Context context,
                                                @Nullable AdInfo adInfo,
                                                @NonNull LogoStyle style) {
        // Three outcomes: a logoInfo whose type is not 1 yields null and no badge; a logoInfo of
        // type 1 yields a badge with its image and text; a missing adInfo or logoInfo yields the
        // default badge with the bundled icon and default label.
        if (adInfo != null && adInfo.logoInfo != null) {
            LogoInfo logoInfo = adInfo.logoInfo;
            if (logoInfo.type != 1) {
                return null;
            }

            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            // One dp value, converted by UIUtils.dp2px, is applied to all four sides.
            int padding = UIUtils.dp2px(context, style.padding);
            layout.setPadding(padding, padding, padding, padding);
            if (style.useBackground) {
                GradientDrawable background = new GradientDrawable();
                background.setShape(GradientDrawable.RECTANGLE);
                background.setCornerRadius(UIUtils.dp2px(context, style.cornerRadius));
                background.setColor(style.backgroundColor);
                layout.setBackground(background);
            }

            ImageView iconView = createLogoImage(context, logoInfo, style);
            if (iconView != null) {
                // The icon box is square, iconSize dp on both axes, and FIT_CENTER from
                // createLogoImage keeps the image's aspect ratio inside it.
                int iconSize = UIUtils.dp2px(context, style.iconSize);
                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
                layout.addView(iconView, iconParams);
            }

            // Server text replaces the default label only when it has 1 to 4 characters. For
            // example, a 2-character label is used, while an 8-character one falls back to the
            // default.
            String logoText = "广告";
            if (logoInfo.text != null && !logoInfo.text.isEmpty() && logoInfo.text.length() < 5) {
                logoText = logoInfo.text;
            }

            TextView textView = new TextView(context);
            textView.setTextColor(style.textColor);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.textSize);
            textView.setText(logoText);
            textView.setSingleLine(true);
            textView.setGravity(Gravity.CENTER);
            // Dropping font padding keeps the label's height close to its glyphs, so it centres
            // against the small icon.
            textView.setIncludeFontPadding(false);

            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Only the left margin is set, which puts textMarginStart dp between icon and label;
            // it applies even when no icon was added.
            textParams.setMargins(UIUtils.dp2px(context, style.textMarginStart), 0, 0, 0);
            layout.addView(textView, textParams);
            return layout;
        } else {
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            int padding = UIUtils.dp2px(context, style.padding);
            layout.setPadding(padding, padding, padding, padding);
            if (style.useBackground) {
                GradientDrawable background = new GradientDrawable();
                background.setShape(GradientDrawable.RECTANGLE);
                background.setCornerRadius(UIUtils.dp2px(context, style.cornerRadius));
                background.setColor(style.backgroundColor);
                layout.setBackground(background);
            }

            // Passing null sends createLogoImage straight to the bundled drawable.
            ImageView iconView = createLogoImage(context, null, style);
            if (iconView != null) {
                int iconSize = UIUtils.dp2px(context, style.iconSize);
                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
                layout.addView(iconView, iconParams);
            }

            TextView textView = new TextView(context);
            textView.setTextColor(style.textColor);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.textSize);
            textView.setText("广告");
            textView.setSingleLine(true);
            textView.setGravity(Gravity.CENTER);
            textView.setIncludeFontPadding(false);

            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            textParams.setMargins(UIUtils.dp2px(context, style.textMarginStart), 0, 0, 0);
            layout.addView(textView, textParams);
            return layout;
        }
    }
}
