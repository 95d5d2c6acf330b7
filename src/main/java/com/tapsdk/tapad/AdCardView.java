/*
 * Builds, on first request, a fixed-size ad card for an AdInfo and reports taps on it. The
 * constructor copies its settings from an AdCardViewBuilder. getCardView turns the AdInfo into an
 * AppInfo2 and lays out the icon, a text column, up to three tags, a star rating and an optional
 * progress row, then caches the result. bindClickListeners attaches the card and icon handlers.
 * Those handlers send a telemetry event whose parameters come from buildEventParams and pass the
 * click to the owner's CardClickDispatcher, which needs an Activity found from the owner's
 * context.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tapsdk.tapad.internal.ui.views.TapAdAppIconView;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * AdCardView 广告卡片视图
 */
public final class AdCardView {
    /**
     * 广告卡片点击回调接口
     */
    public interface CardClickHandler {
    }

    /**
     * Context used to create every child view of the card.
     */
    @NonNull
    public final Context context;
    @NonNull
    public final AdInfo adInfo;
    @Nullable
    public final CardClickHandler clickHandler;
    public final String adId;
    /**
     * When non-null, the card gains a progress row below the rating; nothing else here reads it.
     */
    @Nullable
    public final InstallAdController extras;
    /**
     * Cached result of getCardView; it stays null until the first call.
     */
    @Nullable
    public LinearLayout cardView;
    /**
     * Filled by getCardView. It stays null until then, so bindClickListeners and buildEventParams
     * see no app data if called before the card is built.
     */
    @Nullable
    public AppInfo2 appInfo;

    /**
     * 从AdInfo创建广告卡片视图
     *
     * @param builder 创建对象
     */
    public AdCardView(@NonNull AdCardViewBuilder builder) {
        // All five values are read once from the builder, so later changes to the builder do not
        // reach this card.
        this.context = AdCardViewBuilder.getContext(builder);
        this.adInfo = AdCardViewBuilder.getAdInfo(builder);
        this.clickHandler = AdCardViewBuilder.getClickHandler(builder);
        this.adId = AdCardViewBuilder.getAdId(builder);
        this.extras = AdCardViewBuilder.getExtras(builder);
    }

    /**
     * @return 广告卡片视图root
     */
    @NonNull
    public final LinearLayout getCardView() {
        // The card is built only once; every later call returns the cached view, including the
        // hidden placeholder when AppInfo2 could not be made.
        if (cardView == null) {
            // 从AdInfo创建AppInfo2
            this.appInfo = AppInfo2.fromAdInfo(adInfo);

            // A null AppInfo2 skips the whole layout and produces an empty view set to GONE, so
            // callers always get a non-null LinearLayout.
            if (this.appInfo != null) {
                LinearLayout root = new LinearLayout(this.context);
                root.setOrientation(LinearLayout.HORIZONTAL);
                root.setGravity(Gravity.CENTER_VERTICAL);
                root.setId(View.generateViewId());

                // 设置内边距 12dp
                int padding = Clock.dpToPx(12.0f);
                root.setPadding(padding, padding, padding, padding);

                // 设置背景drawable
                GradientDrawable backgroundDrawable = new GradientDrawable();
                backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
                backgroundDrawable.setCornerRadius(Clock.dpToPx(18.0f));
                // The two-colour top-to-bottom gradient runs from slightly more transparent white
                // at the top to slightly less transparent white at the bottom.
                backgroundDrawable.setColors(new int[] { 0xEBFFFFFF, 0xF2FFFFFF });
                backgroundDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                backgroundDrawable.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
                root.setBackground(backgroundDrawable);

                // 设置root layout params 宽度335dp, 高度wrap_content
                LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(
                    Clock.dpToPx(335.0f), ViewGroup.LayoutParams.WRAP_CONTENT);
                root.setLayoutParams(rootParams);

                // 添加app_icon_view
                TapAdAppIconView appIconView = new TapAdAppIconView(this.context, null);

                // The icon frame is fixed at 64dp square, and setIconSize is given the same 64 so
                // the image matches the frame.
                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                    Clock.dpToPxInt(64), Clock.dpToPxInt(64));
                appIconView.setIconSize(64);
                appIconView.setLayoutParams(iconParams);

                // If the icon view cannot take the AdInfo, the card falls back to loading
                // AppInfo2's icon URL directly; with an empty URL or no inner image view the icon
                // stays blank.
                try {
                    appIconView.setAdInfo(adInfo);
                } catch (Exception e) {
                    // 回退为直接加载图标地址
                    if (this.appInfo != null) {
                        if (!TextUtils.isEmpty(this.appInfo.iconUrl)) {
                            if (appIconView.getAppIconView() != null) {
                                appIconView.getAppIconView().loadImage(this.appInfo.iconUrl);
                            }
                        }
                    }
                }
                root.addView(appIconView);

                // 在图标和文本之间留出固定的10dp间距
                View spacer = new View(this.context);
                // Zero height is enough because the spacer only adds 10dp of width in the
                // horizontal root.
                spacer.setLayoutParams(new LinearLayout.LayoutParams(Clock.dpToPxInt(10), 0));
                root.addView(spacer);

                LinearLayout textContainer = new LinearLayout(this.context);
                textContainer.setOrientation(LinearLayout.VERTICAL);
                // Zero width with weight 1 makes the text column take whatever width is left after
                // the 12dp padding, the 64dp icon and the 10dp spacer inside the 335dp card.
                textContainer.setLayoutParams(new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

                TextView appNameView = new TextView(this.context);
                appNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                appNameView.setTextColor(0xff333333);
                appNameView.setTypeface(null, Typeface.BOLD);
                appNameView.setSingleLine(true);
                appNameView.setEllipsize(TextUtils.TruncateAt.END);
                appNameView.setLayoutParams(
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                     ViewGroup.LayoutParams.WRAP_CONTENT));
                appNameView.setText(this.appInfo.title);
                textContainer.addView(appNameView);

                // 名称和描述之间的间距
                View spacer1 = new View(this.context);
                spacer1.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, Clock.dpToPx(4.0f)));
                textContainer.addView(spacer1);

                // Description
                TextView descriptionView = new TextView(this.context);
                descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                descriptionView.setTextColor(0xff999999);
                descriptionView.setMaxLines(1);
                descriptionView.setEllipsize(TextUtils.TruncateAt.END);
                descriptionView.setAlpha(0.7f);
                descriptionView.setLayoutParams(
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                     ViewGroup.LayoutParams.WRAP_CONTENT));

                // An empty description is set to GONE rather than left blank, so it takes no
                // vertical space; its 4dp spacers still remain.
                if (!TextUtils.isEmpty(this.appInfo.description)) {
                    descriptionView.setText(this.appInfo.description);
                    descriptionView.setVisibility(View.VISIBLE);
                } else {
                    descriptionView.setVisibility(View.GONE);
                }
                textContainer.addView(descriptionView);

                // 描述和评分之间的间距
                View spacer2 = new View(this.context);
                spacer2.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, Clock.dpToPx(4.0f)));
                textContainer.addView(spacer2);

                // Container for tags
                LinearLayout tagsContainer = new LinearLayout(this.context);
                tagsContainer.setOrientation(LinearLayout.HORIZONTAL);
                tagsContainer.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                // The tags are copied, so the loop below reads a fixed snapshot of appInfo.tags.
                List<String> tagsList = appInfo.tags != null
                        ? new ArrayList<>(appInfo.tags)
                        : null;

                // Clear existing tags
                tagsContainer.removeAllViews();

                // A null or empty tag list hides the whole tag row.
                if (tagsList != null && !tagsList.isEmpty()) {
                    tagsContainer.setVisibility(View.VISIBLE);

                    // Limit to 3 tags maximum
                    int maxTags = Math.min(tagsList.size(), 3);

                    // At most three tags are shown. For example, tags A, B, C and D give maxTags =
                    // 3, so the row reads A, spacer, B, spacer, C, and D is dropped.
                    for (int i = 0; i < maxTags; i++) {
                        String tagContent = tagsList.get(i);
                        // Empty tag strings get no view, but they still count toward the three-tag
                        // limit.
                        if (!TextUtils.isEmpty(tagContent)) {
                            TextView tagView = new TextView(this.context);
                            tagView.setText(tagContent);
                            tagView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                            tagView.setTextColor(0xffff9500);
                            tagView.setSingleLine(true);
                            tagView.setGravity(Gravity.CENTER);

                            GradientDrawable tagBackground = new GradientDrawable();
                            tagBackground.setShape(GradientDrawable.RECTANGLE);
                            tagBackground.setCornerRadius(Clock.dpToPx(3.0f));
                            tagBackground.setColor(0x1AFF9500);
                            tagView.setBackground(tagBackground);

                            int horizontalPadding = Clock.dpToPx(4.0f);
                            int verticalPadding = Clock.dpToPx(2.0f);
                            tagView.setPadding(
                                    horizontalPadding, verticalPadding, horizontalPadding,
                                    verticalPadding);

                            tagView.setLayoutParams(new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT));

                            tagsContainer.addView(tagView);

                            // Add horizontal spacing between tags
                            if (i < maxTags - 1) {
                                // An 8dp gap follows every tag except the one at index maxTags -
                                // 1.
                                View tagSpacer = new View(this.context);
                                tagSpacer.setLayoutParams(new LinearLayout.LayoutParams(
                                        Clock.dpToPxInt(8), LinearLayout.LayoutParams.MATCH_PARENT));
                                tagsContainer.addView(tagSpacer);
                            }
                        }
                    }
                } else {
                    tagsContainer.setVisibility(View.GONE);
                }

                textContainer.addView(tagsContainer);

                // 添加评分
                StarRatingView starRatingView = new StarRatingView(this.context);

                // 获取标签
                List<String> tags = appInfo.tags != null ? new ArrayList<>(appInfo.tags) : null;
                // Tags and the star rating share one slot: when any tag exists the rating is
                // hidden, and otherwise it shows appInfo.score.
                boolean hasTags = tags != null && !tags.isEmpty();

                if (hasTags) {
                    starRatingView.setVisibility(View.GONE);
                } else {
                    starRatingView.setScore(this.appInfo.score);
                }

                textContainer.addView(starRatingView);

                // 添加进度条和进度文本（如果extras不为空）
                if (this.extras != null) {
                    // 间距
                    View progressSpacer = new View(this.context);
                    progressSpacer.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, Clock.dpToPx(4.0f)));
                    textContainer.addView(progressSpacer);

                    // 带进度文本的进度条容器
                    FrameLayout progressContainer = new FrameLayout(this.context);
                    progressContainer.setLayoutParams(
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                     Clock.dpToPx(14.0f)));
                    // The progress row starts hidden, with a zero-width fill and the text "0%"; it
                    // changes only if some other code later resizes or shows these views.
                    progressContainer.setVisibility(View.GONE);

                    // 进度条背景
                    View progressTrack = new View(this.context);
                    FrameLayout.LayoutParams trackParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, Clock.dpToPx(4.0f));
                    trackParams.gravity = Gravity.CENTER_VERTICAL;
                    progressTrack.setLayoutParams(trackParams);

                    GradientDrawable trackBackground = new GradientDrawable();
                    trackBackground.setShape(GradientDrawable.RECTANGLE);
                    trackBackground.setCornerRadius(Clock.dpToPx(2.0f));
                    trackBackground.setColor(0x1A000000);
                    progressTrack.setBackground(trackBackground);

                    // 进度条填充
                    View progressBar = new View(this.context);
                    // The fill is drawn over the grey track, starts at the leading edge and begins
                    // at width zero, so it shows progress only once its width is changed.
                    FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
                            0, Clock.dpToPx(4.0f));
                    progressParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                    progressBar.setLayoutParams(progressParams);

                    GradientDrawable progressBackground = new GradientDrawable();
                    progressBackground.setShape(GradientDrawable.RECTANGLE);
                    progressBackground.setCornerRadius(Clock.dpToPx(2.0f));
                    progressBackground.setColor(0xff3d7eff);
                    progressBar.setBackground(progressBackground);

                    // 进度文本
                    TextView progressText = new TextView(this.context);
                    FrameLayout.LayoutParams progressTextParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    progressTextParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                    progressText.setLayoutParams(progressTextParams);
                    progressText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                    progressText.setTextColor(0xff666666);
                    progressText.setText("0%");

                    progressContainer.addView(progressTrack);
                    progressContainer.addView(progressBar);
                    progressContainer.addView(progressText);

                    textContainer.addView(progressContainer);
                }

                // 检查评分是否有效
                float score = this.appInfo.score;
                // A row counts as "rated" when tags are present or the score is positive. For
                // example, no tags and a score of 0 give false, and the description may use two
                // lines to fill the space.
                boolean hasValidRating = hasTags || score > 0;

                // 根据评分的有效性调整描述文本的maxLines
                if (hasValidRating) {
                    // This overrides the setMaxLines(1) applied when the description view was
                    // created, so the final limit depends only on hasValidRating.
                    descriptionView.setMaxLines(1);
                } else {
                    descriptionView.setMaxLines(2);
                }

                root.addView(textContainer);

                // 设置点击监听器
                bindClickListeners(root);
                // The view is cached only after the listeners are bound, so the returned card is
                // already clickable.
                this.cardView = root;
            } else {
                // 如果appInfo为空，创建一个隐藏的布局
                this.cardView = new LinearLayout(this.context);
                this.cardView.setVisibility(View.GONE);
            }
        }
        return this.cardView;
    }

    /**
     * 绑定点击监听器
     *
     * @param container 点击事件绑定容器
     */
    public final void bindClickListeners(@NonNull LinearLayout container) {
        // Without a click handler or built app data no listener is attached, and the card does not
        // respond to taps.
        if (clickHandler != null && appInfo != null) {
            container.setOnClickListener(this::onCardClick);

            // 如果存在，则附加图标点击监听器
            if (container.getChildCount() > 0 &&
                container.getChildAt(0) instanceof TapAdAppIconView) {
                // The icon is recognised only as the root's first child, which is where
                // getCardView adds it; the icon's own listener takes its taps, so those report
                // "icon" instead of "card".
                container.getChildAt(0).setOnClickListener(this::onIconClick);
            }
        }
    }

    /**
     * 卡片点击事件处理
     *
     * @param v 卡片视图
     */
    private void onCardClick(View v) {
        // 卡片点击处理逻辑
        try {
            // The event is tracked before the dispatcher is looked up, so the click is logged even
            // when no Activity or dispatcher is found.
            TelemetryTracker.getInstance().trackEvent("c02e23fa", (Map) buildEventParams(
                    "click"));
            // The handler is cast to AdCardClickHandler to reach its owner's context and
            // dispatcher. Any exception in this block, including from the cast, is swallowed, and
            // the click then does nothing further.
            AdCardClickHandler handler = (AdCardClickHandler) clickHandler;
            // An Activity is required. If none can be found from the owner's context, the click is
            // tracked but not dispatched.
            Activity activity = ActivityUtils.findActivity(handler.owner.context);
            if (activity != null) {
                CardClickDispatcher dispatcher = handler.owner.clickDispatcher;
                if (dispatcher != null) {
                    dispatcher.handleClick(activity, adInfo, appInfo, "card");
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * 图标点击事件处理
     *
     * @param v 图标视图
     */
    private void onIconClick(View v) {
        // 图标点击处理逻辑
        try {
            TelemetryTracker.getInstance().trackEvent("c940e547", (Map) buildEventParams(
                    "icon_click"));
            // Same flow as onCardClick, but with its own event id and the source label "icon".
            AdCardClickHandler handler = (AdCardClickHandler) clickHandler;
            Activity activity = ActivityUtils.findActivity(handler.owner.context);
            if (activity != null) {
                CardClickDispatcher dispatcher = handler.owner.clickDispatcher;
                if (dispatcher != null) {
                    dispatcher.handleClick(activity, adInfo, appInfo, "icon");
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * 构建事件参数
     *
     * @param action 动作
     * @return 事件参数
     */
    @NonNull
    public final HashMap<String, Object> buildEventParams(@NonNull String action) {
        // Parameters always include action and timestamp. The app and ad fields are added only
        // when present, so the keys can differ from one event to the next.
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", action);

        if (appInfo != null) {
            params.put("app_title", appInfo.title);

            // app_title is added whenever appInfo exists, even if empty, while app_id is added
            // only when it is non-empty.
            if (!TextUtils.isEmpty(appInfo.appId)) {
                params.put("app_id", appInfo.appId);
            }

            List<String> tagsList = appInfo.tags != null
                    ? new ArrayList<>(appInfo.tags)
                    : null;

            // Tags are joined with commas and no spaces. For example, RPG and Casual become
            // "RPG,Casual".
            if (tagsList != null && !tagsList.isEmpty()) {
                params.put("tags", TextUtils.join(",", tagsList));
            }
        }

        if (!TextUtils.isEmpty(adId)) {
            params.put("ad_id", adId);
        }

        // The timestamp is wall-clock milliseconds taken when the parameters are built.
        params.put("timestamp", System.currentTimeMillis());
        return params;
    }

    /**
     * 广告卡片视图创建对象类
     */
    public static final class AdCardViewBuilder {
        @NonNull
        public final Context context;
        @NonNull
        public final AdInfo adInfo;
        /**
         * These optional fields are public and mutable; they must be set before the builder is
         * passed to AdCardView, which reads them only once.
         */
        @Nullable
        public AdCardView.CardClickHandler clickHandler;
        @Nullable
        public String adId;
        @Nullable
        public InstallAdController extras;

        /**
         * @param context 构建所需上下文信息
         * @param adInfo  广告信息对象
         */
        public AdCardViewBuilder(@NonNull Context context, @NonNull AdInfo adInfo) {
            this.context = context;
            this.adInfo = adInfo;
        }

        /**
         * These static accessors are what the AdCardView constructor uses to read the builder.
         */
        public static Context getContext(AdCardViewBuilder builder) {
            return builder.context;
        }

        public static AdInfo getAdInfo(AdCardViewBuilder builder) {
            return builder.adInfo;
        }

        public static CardClickHandler getClickHandler(AdCardViewBuilder builder) {
            return builder.clickHandler;
        }

        public static String getAdId(AdCardViewBuilder builder) {
            return builder.adId;
        }

        public static InstallAdController getExtras(AdCardViewBuilder builder) {
            return builder.extras;
        }
    }
}
