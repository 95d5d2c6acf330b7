/*
 * Builds a LinearLayout strip that shows an ad's app version, developer name,
 * detail/privacy/permission links and a logo, as set by a ViewStyle. The constructor creates the
 * container and calls render at once, so style fields changed afterwards take effect only after
 * another render call. render clears the container and decides whether the strip should be hidden.
 * It then builds either a vertical stack or a horizontal left/right row, and both paths use
 * addLinks and createLinkView for the tappable links. A link click resolves an Activity from the
 * stored context and hands the URL and the ad to AdLandingLauncher.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.tapsdk.tapad.group.utils.UIUtils;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.AppInfo;

import java.util.ArrayList;

/**
 * 应用信息视图，用于显示应用的版本号、隐私政策、权限等信息
 */
public final class AppInfoView {

    /**
     * Context used to create every child view and to find the Activity that opens a clicked link.
     */
    public final Context context;
    /**
     * Style read on each render; the same object is kept, so changing its fields and calling
     * render again rebuilds the strip with the new settings.
     */
    public final ViewStyle style;
    public final AdInfo adInfo;
    /**
     * Root view handed to callers; render removes and re-adds all of its children, so anything
     * added to it from outside is lost on the next render.
     */
    public final LinearLayout container;
    // 版本号与开发商文本视图
    public TextView versionView;
    /**
     * Assigned only when render builds the version or developer label; otherwise they keep their
     * earlier value.
     */
    public TextView developerView;

    /**
     * 30% 透明度的黑色
     */
    public static final int OVERLAY_COLOR = Color.parseColor("#4D000000");
    /**
     * Light grey used as the logo text colour when the container background is exactly
     * Color.WHITE.
     */
    public static final int TEXT_COLOR_LIGHT = Color.parseColor("#CCCCCC");

    /**
     * 视图样式配置
     */
    public static final class ViewStyle {
        /**
         * 是否展示 LOGO
         */
        public boolean showLogo = true;

        /**
         * 是否展示 App 版本号
         */
        public boolean showVersion = true;

        /**
         * 是否展示 App 开发商、隐私政策等信息
         */
        public boolean showDeveloperInfo = true;

        /**
         * 是否为纵向布局
         */
        public boolean vertical = false;

        /**
         * 是否进行开发商文本截断，超过最大宽度展示省略号
         */
        public boolean limitDeveloperWidth = false;

        /**
         * 字体大小，单位sp
         */
        public int textSize = 10;

        /**
         * 水平内边距，单位dp
         */
        public int horizontalPadding = 24;

        /**
         * 垂直内边距，单位dp
         */
        public int verticalPadding = 8;

        /**
         * 字体颜色
         */
        public int textColor = 0xB3FFFFFF;

        /**
         * 背景颜色
         */
        public int backgroundColor = getOverlayColor();
    }

    /**
     * Serves as the default for ViewStyle.backgroundColor, so a new ViewStyle gets the
     * semi-transparent black overlay.
     */
    public static int getOverlayColor() {
        return OVERLAY_COLOR;
    }

    /**
     * 链接项数据类
     */
    public static final class LinkItem {
        /**
         * Text shown for the link, such as the detail, privacy or permission label.
         */
        public final String label;
        /**
         * Target opened on click; addLinks drops items whose URL is null or empty.
         */
        public final String url;

        public LinkItem(String label, String url, String name) {
            this.label = label;
            this.url = url;
        }
    }

    /**
     * 创建 AppInfoView 实例
     *
     * @param context 上下文
     * @param adInfo  广告信息
     * @return AppInfoView 实例
     */
    public static AppInfoView create(@NonNull Context context, @NonNull AdInfo adInfo) {
        // Logo-only style with a transparent background (colour 0); with this combination render
        // skips the app-info checks, and the default horizontal layout adds a spacer followed by
        // the logo, so the logo sits at the right end.
        ViewStyle viewStyle = new ViewStyle();
        viewStyle.showLogo = true;
        viewStyle.showVersion = false;
        viewStyle.showDeveloperInfo = false;
        viewStyle.backgroundColor = 0;
        return new AppInfoView(context, viewStyle, adInfo);
    }

    /**
     * render runs before the constructor returns, so the container is already filled or hidden
     * when the caller gets the object.
     */
    public AppInfoView(@NonNull Context context, @NonNull ViewStyle style, @NonNull AdInfo adInfo) {
        this.context = context;
        this.style = style;
        this.adInfo = adInfo;
        this.container = new LinearLayout(context);
        render();
    }

    /**
     * 渲染视图
     */
    public final void render() {
        // Clearing first lets render be called again without duplicating children.
        container.removeAllViews();
        // Paddings are given in dp and converted to pixels; with the defaults this gives 24dp on
        // the left and right and 8dp on the top and bottom.
        container.setPadding(UIUtils.dp2px(context, style.horizontalPadding), UIUtils.dp2px(context, style.verticalPadding),
                UIUtils.dp2px(context, style.horizontalPadding), UIUtils.dp2px(context, style.verticalPadding));
        container.setBackgroundColor(style.backgroundColor);

        // The checks below run unless the style is logo-only (showLogo on, version and developer
        // info off) and the ad is non-null; in that logo-only case the strip stays visible even
        // without app info. Otherwise the strip is hidden when the ad or its app info is missing,
        // or when all three URLs and the developer name are empty. This also guarantees that
        // appInfo is non-null whenever showDeveloperInfo is on, which addLinks depends on.
        if (!style.showLogo || style.showVersion || style.showDeveloperInfo || adInfo == null) {
            AdInfo adInfoLocal = adInfo;
            if (adInfoLocal == null) {
                container.setVisibility(View.GONE);
                return;
            }

            AppInfo appInfo = adInfoLocal.appInfo;
            if (appInfo == null) {
                container.setVisibility(View.GONE);
                return;
            }

            if (TextUtils.isEmpty(appInfo.functionDescUrl) &&
                    TextUtils.isEmpty(appInfo.privacyUrl) &&
                    TextUtils.isEmpty(appInfo.permissionUrl) &&
                    TextUtils.isEmpty(appInfo.developerName)) {
                container.setVisibility(View.GONE);
                return;
            }
        }

        // Vertical mode stacks an optional version line above an optional row holding the
        // developer name and links, both left aligned.
        if (style.vertical) {
            // 纵向布局
            container.setOrientation(LinearLayout.VERTICAL);
            container.setGravity(Gravity.LEFT);

            // 版本号
            if (style.showVersion) {
                TextView tv = new TextView(context);
                tv.setTextColor(style.textColor);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.textSize);
                // Falls back to the text 1.0.0 when the app info or its version name is missing or
                // empty.
                String version = adInfo.appInfo != null && !TextUtils.isEmpty(adInfo.appInfo.versionName) ?
                        adInfo.appInfo.versionName : "1.0.0";
                tv.setText("版本 " + version);
                tv.setSingleLine(true);
                tv.setEllipsize(TextUtils.TruncateAt.END);
                versionView = tv;
                versionView.setGravity(Gravity.LEFT);
                container.addView(versionView,
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));
            }

            // 开发商和链接
            if (style.showDeveloperInfo) {
                // Row holding the developer name followed by the links; it is added to the
                // container only if it ends up with content.
                LinearLayout nestedLayout = new LinearLayout(context);
                nestedLayout.setOrientation(LinearLayout.HORIZONTAL);
                nestedLayout.setGravity(Gravity.CENTER_VERTICAL);

                boolean hasContent = false;
                if (adInfo.appInfo != null && !TextUtils.isEmpty(adInfo.appInfo.developerName)) {
                    hasContent = true;
                    TextView tv = new TextView(context);
                    tv.setTextColor(style.textColor);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.textSize);
                    tv.setSingleLine(true);
                    tv.setEllipsize(TextUtils.TruncateAt.END);
                    tv.setMaxLines(1);
                    tv.setMinWidth(0);
                    // With limitDeveloperWidth on, the name is capped at 100dp and ellipsized at
                    // the end.
                    if (style.limitDeveloperWidth) {
                        tv.setMaxWidth(UIUtils.dp2px(context, 100f));
                    }
                    tv.setText(adInfo.appInfo.developerName);
                    developerView = tv;
                    // When the width is limited, the name takes a zero-width weighted slot so it
                    // shrinks before the links do. Otherwise it wraps its text, and a weighted
                    // spacer after it absorbs the leftover width, pushing the links to the right
                    // end.
                    if (style.limitDeveloperWidth) {
                        nestedLayout.addView(developerView,
                                new LinearLayout.LayoutParams(0,
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        1.0f));
                    } else {
                        nestedLayout.addView(developerView,
                                createParams());
                        View spacer = new View(context);
                        nestedLayout.addView(spacer,
                                new LinearLayout.LayoutParams(0, 0, 1.0f));
                    }
                }

                // Links get an 8dp left margin when the row already holds the developer name; the
                // call returns false when all three URLs are empty.
                boolean hasLinks = addLinks(nestedLayout, UIUtils.dp2px(context, 8f));

                // Skips the row when neither a developer name nor any link was added, so no empty
                // 2dp gap appears.
                if (hasContent || hasLinks) {
                    LinearLayout.LayoutParams params =
                            new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.topMargin = UIUtils.dp2px(context, 2f);
                    container.addView(nestedLayout, params);
                }
            }

        } else {
            // 横向布局
            container.setOrientation(LinearLayout.HORIZONTAL);
            // Horizontal mode splits the row into a left group (version and developer) and a right
            // group (links and logo).
            container.setGravity(Gravity.CENTER_VERTICAL);
            // Children are centred vertically rather than aligned on their text baselines.
            container.setBaselineAligned(false);

            // The left group exists only when the version is shown, so in horizontal mode the
            // developer name never appears without the version.
            boolean hasLeft = style.showVersion; // 版本号 + 开发商
            boolean hasRight = style.showDeveloperInfo || style.showLogo; // 链接或 LOGO

            if (hasLeft) {
                LinearLayout leftLayout = new LinearLayout(context);
                leftLayout.setOrientation(LinearLayout.HORIZONTAL);
                leftLayout.setGravity(Gravity.CENTER_VERTICAL);
                leftLayout.setBaselineAligned(false);
                leftLayout.setGravity(Gravity.CENTER_VERTICAL);

                // Zero width with weight 1 makes the left group take all the width the right group
                // leaves over.
                container.addView(leftLayout,
                        new LinearLayout.LayoutParams(0,
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                1.0f));

                // 版本号（自适应宽度，不挤压开发商）
                TextView tv = new TextView(context);
                tv.setTextColor(style.textColor);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.textSize);
                String version = adInfo.appInfo != null && !TextUtils.isEmpty(adInfo.appInfo.versionName) ?
                        adInfo.appInfo.versionName : "1.0.0";
                tv.setText("版本 " + version);
                tv.setSingleLine(true);
                tv.setEllipsize(TextUtils.TruncateAt.END);
                versionView = tv;
                leftLayout.addView(versionView, createParams());

                // 开发商（填充剩余空间）
                if (adInfo.appInfo != null && !TextUtils.isEmpty(adInfo.appInfo.developerName)) {
                    TextView tv2 = new TextView(context);
                    tv2.setTextColor(style.textColor);
                    tv2.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.textSize);
                    tv2.setSingleLine(true);
                    tv2.setEllipsize(TextUtils.TruncateAt.END);
                    tv2.setMaxLines(1);
                    tv2.setMinWidth(0);
                    if (style.limitDeveloperWidth) {
                        tv2.setMaxWidth(UIUtils.dp2px(context, 100f));
                    }
                    tv2.setText(adInfo.appInfo.developerName);
                    developerView = tv2;
                    // Zero width plus weight makes a long name ellipsize at the end instead of
                    // pushing the right group out of view; the 8dp left margin separates it from
                    // the version.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            1.0f);
                    params.leftMargin = UIUtils.dp2px(context, 8f);
                    leftLayout.addView(developerView, params);
                }
            }

            if (hasRight) {
                // Without a left group, a weighted spacer takes the free width so the right group
                // is pushed to the right edge.
                if (!hasLeft) {
                    View spacer = new View(context);
                    container.addView(spacer,
                            new LinearLayout.LayoutParams(
                                    0, 0, 1.0f));
                }

                LinearLayout rightLayout = new LinearLayout(context);
                rightLayout.setOrientation(LinearLayout.HORIZONTAL);
                rightLayout.setGravity(Gravity.CENTER_VERTICAL);
                rightLayout.setBaselineAligned(false);
                rightLayout.setGravity(Gravity.CENTER_VERTICAL);

                // The right group wraps its content and gets an 8dp gap only when a left group
                // comes before it.
                LinearLayout.LayoutParams rightParams =
                        hasLeft ? createParams() : createParams();
                if (hasLeft) {
                    rightParams.leftMargin = UIUtils.dp2px(context, 8f);
                }
                container.addView(rightLayout, rightParams);

                // 链接
                if (style.showDeveloperInfo) {
                    // appInfo is non-null here because showDeveloperInfo forced the checks at the
                    // top of render.
                    addLinks(rightLayout, UIUtils.dp2px(context, 8f));
                }

                // LOGO
                if (style.showLogo && style.showLogo) {
                    // The final logo style has a transparent background, no border, text size 10,
                    // icon size 8 and padding 2; only the text colour and the light-theme flag
                    // depend on the container background.
                    LogoViewFactory.LogoStyle logoStyle = new LogoViewFactory.LogoStyle();
                    logoStyle.backgroundColor = 1711276032;
                    logoStyle.horizontalPadding = 2;
                    logoStyle.verticalPadding = 2;
                    int backgroundColor = style.backgroundColor;

                    logoStyle.textSize = 10;
                    logoStyle.iconSize = 8;
                    logoStyle.verticalPadding = 2;
                    logoStyle.horizontalPadding = 2;
                    logoStyle.showBorder = false;
                    logoStyle.backgroundColor = 0;

                    // Only an exact Color.WHITE background switches to the light theme; any other
                    // colour, including the transparent background set by create, uses
                    // semi-transparent white text.
                    if (backgroundColor == Color.WHITE) {
                        logoStyle.textColor = TEXT_COLOR_LIGHT;
                        logoStyle.lightTheme = true;
                    } else {
                        logoStyle.textColor = 0xB3FFFFFF;
                        logoStyle.lightTheme = false;
                    }
                    LinearLayout logoView = LogoViewFactory.createLogoLayout(context, adInfo, logoStyle);
                    // createLogoLayout may return null, in which case nothing is added.
                    if (logoView != null) {
                        LinearLayout.LayoutParams params = createParams();
                        // The 8dp gap is applied only when links were added before the logo.
                        if (rightLayout.getChildCount() > 0) {
                            params.leftMargin = UIUtils.dp2px(context, 8f);
                        }
                        rightLayout.addView(logoView, params);
                    }
                }
            }
        }

        // Reached only after the strip has been built, and undoes any GONE left by an earlier
        // render.
        container.setVisibility(View.VISIBLE);
    }

    /**
     * Returns new wrap-content params on each call, so callers can adjust margins on the result
     * without affecting other views.
     */
    public static LinearLayout.LayoutParams createParams() {
        return new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Requires adInfo.appInfo to be non-null. Links keep the fixed order detail, privacy,
     * permission. Example: with only privacy and permission URLs and an empty layout, privacy gets
     * no margin and permission gets marginStart; in a layout that already holds the developer
     * name, both links get it.
     */
    public final boolean addLinks(@NonNull LinearLayout layout, int marginStart) {
        LinkItem[] links = new LinkItem[]{
                new LinkItem("详情", adInfo.appInfo.functionDescUrl, "Details"),
                new LinkItem("隐私", adInfo.appInfo.privacyUrl, "Privacy"),
                new LinkItem("权限", adInfo.appInfo.permissionUrl, "Permissions")
        };

        // 过滤掉没有 URL 的链接项
        ArrayList filtered = new ArrayList();
        for (LinkItem link : links) {
            if (!TextUtils.isEmpty(link.url)) {
                filtered.add(link);
            }
        }

        LinkItem[] filteredArray = (LinkItem[]) filtered.toArray(new LinkItem[filtered.size()]);

        if (filteredArray.length == 0) {
            return false;
        }

        for (int i = 0; i < filteredArray.length; i++) {
            LinkItem link = filteredArray[i];
            TextView linkView = createLinkView(link);
            LinearLayout.LayoutParams params = createParams();
            params.gravity = Gravity.CENTER_VERTICAL;

            // The first link skips the margin only when the layout is still empty.
            if (layout.getChildCount() > 0 || i > 0) {
                params.leftMargin = marginStart;
            }
            layout.addView(linkView, params);
        }
        return true;
    }

    /**
     * Link views use the strip's text colour and size, and a click calls onLinkClick with the
     * captured item.
     */
    public final TextView createLinkView(LinkItem link) {
        TextView tv = new TextView(context);
        tv.setTextColor(style.textColor);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.textSize);
        tv.setText(link.label);
        tv.setClickable(true);
        tv.setFocusable(true);
        tv.setOnClickListener(v -> onLinkClick(link, v));
        // 设置按压效果
        setPressAlpha(tv);
        return tv;
    }

    /**
     * Dims the view to 70% opacity on press and restores full opacity on release or cancel; other
     * actions, such as moves, leave the alpha unchanged.
     */
    public static void setPressAlpha(TextView textView) {
        textView.setOnTouchListener((view, event) -> {
            float alpha;
            switch (event.getAction()) {
                case android.view.MotionEvent.ACTION_DOWN:
                    alpha = 0.7f;
                    break;
                case android.view.MotionEvent.ACTION_UP:
                case android.view.MotionEvent.ACTION_CANCEL:
                    alpha = 1.0f;
                    break;
                default:
                    return false;
            }
            view.setAlpha(alpha);
            return false; // 返回 false 让点击事件继续传递
        });
    }

    /**
     * When the context cannot be resolved to an Activity, nothing is opened and the tap has no
     * effect.
     */
    private void onLinkClick(LinkItem link, View view) {
        Activity activity = ContextUtil.findActivity(context);
        if (activity != null) {
            AdLandingLauncher.openUrl(activity, link.url, adInfo);
        }
    }
}
