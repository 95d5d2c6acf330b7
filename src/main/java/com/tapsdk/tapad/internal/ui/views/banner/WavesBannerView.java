/*
 * Shows a banner ad with an animated wave image, an app icon that bobs up and down, a title, a
 * description and one action control that is either a button or a download progress bar.
 * Construction inflates the layout and starts the icon animation. render binds an AdInfo, creates
 * the DownloadPresenter once and wires every click handler. Each attach to a window sizes the
 * views for the ad's screen orientation, reports an impression and restarts the animation, and
 * detaching sends a request to the presenter and cancels the animation. Call render before
 * attaching: onAttachedToWindow and updateInteractionLayout do nothing while adInfo is null.
 */
package com.tapsdk.tapad.internal.ui.views.banner;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.CycleInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.tapsdk.tapad.R_2;
import com.tapsdk.tapad.TapBannerAd;
import com.tapsdk.tapad.internal.DownloadPresenter;
import com.tapsdk.tapad.internal.p.a_2;
import com.tapsdk.tapad.internal.tracker.c_2;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.internal.utils.b_2;
import com.tapsdk.tapad.internal.utils.r_2;
import com.tapsdk.tapad.internal.utils.t_2;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.util.Map;

import z.d_2;
import z.j_2;

/**
 * Child views are looked up once in initView. The ad, the listener and the presenter are set by
 * render, then read by the click paths and by the attach and detach hooks.
 */
@Keep
public class WavesBannerView extends RelativeLayout {

    /**
     * Shown only when renderStyles.screenOrientation is 1 and hidden for every other value;
     * initLayout sets this on each attach.
     */
    private View componentInfoBodyView;

    /**
     * Filled or hidden by render from the ad's app fields; a field that is empty keeps whatever
     * text the layout gives it.
     */
    private TextView appVersionTextView;
    private TextView appSupplierTextView;
    private TextView appPrivacyTextView;
    private TextView appPermissionTextView;
    private TextView appDescribeTextView;

    /**
     * Its height is set per orientation in initLayout: 68dp in the portrait branch and 81dp in the
     * landscape branch.
     */
    private View bannerWaveBodyView;
    private View bannerBodyView;
    /**
     * A second click target for the same handler as the button, reported with clickType 1 instead
     * of 0; render decides whether it is visible.
     */
    private View hotZoneView;
    private View adContentView;

    private View contentView;
    private ImageView appIconView;
    private TextView titleTextView;
    private TextView descriptionTextView;
    /**
     * In download mode, updateInteractionLayout makes the button and the progress bar mutually
     * exclusive: exactly one of them is VISIBLE.
     */
    private Button interactionButton;
    private ProgressBar downloadProgressBar;
    private ImageView closeImageView;
    private TextView adLogTextView;
    private ImageView adLogImageView;

    /**
     * Null until render runs. It guards updateInteractionLayout, onInteractionButtonClick and
     * onAttachedToWindow.
     */
    private AdInfo adInfo;
    private TapBannerAd.BannerInteractionListener bannerInteractionListener;
    /**
     * Package-private. It stays null until the first render, and later renders reuse the same
     * instance.
     */
    DownloadPresenter downloadPresenter;
    /**
     * Floor for the progress bar, so a started download always shows some fill. A reported
     * progress of 5 is ignored, and the bar stays at the 10 that updateInteractionLayout set.
     */
    private final int MIN_PROGRESS = 10;

    /**
     * Only the animated fraction is read in the update listener, so the -1..1 value range itself
     * is never used.
     */
    private ValueAnimator valueAnimator = ValueAnimator.ofFloat(-1f, 1f);
    /**
     * Set by onAnimationCancel and cleared by onAnimationStart. It stops the restart-on-end loop
     * after cancel(), because Android calls onAnimationCancel before onAnimationEnd.
     */
    private boolean animatorCanceled;

    /**
     * All four constructors call initView, so the views exist and the animation runs as soon as
     * the view is constructed, even before render.
     */
    public WavesBannerView(Context context) {
        super(context);
        initView();
    }

    public WavesBannerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public WavesBannerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public WavesBannerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView() {
        // Passing this as the root makes View.inflate return the root, so contentView is this
        // banner itself, and its click listener in render covers the whole banner.
        contentView = inflate(getContext(), R_2.layout.tapad_banner_waves, this);
        appIconView = contentView.findViewById(R_2.id.app_icon_view);
        interactionButton = contentView.findViewById(R_2.id.interaction_button);
        titleTextView = contentView.findViewById(R_2.id.title_text_view);
        descriptionTextView = contentView.findViewById(R_2.id.description_text_View);
        downloadProgressBar = contentView.findViewById(R_2.id.download_progressbar);
        closeImageView = contentView.findViewById(R_2.id.close_image_view);
        adLogImageView = contentView.findViewById(R_2.id.ad_log_icon);
        adLogTextView = contentView.findViewById(R_2.id.ad_log_text);
        hotZoneView = contentView.findViewById(R_2.id.ad_hot_view);

        // The app detail row, whose visibility depends on orientation; the text views found below
        // sit under it.
        componentInfoBodyView = contentView.findViewById(R_2.id.ad_component_info);

        appVersionTextView = contentView.findViewById(R_2.id.app_privacy_version_text);
        appSupplierTextView = contentView.findViewById(R_2.id.app_supplier_text);
        appDescribeTextView = contentView.findViewById(R_2.id.app_describe_text);
        appPrivacyTextView = contentView.findViewById(R_2.id.app_privacy_text);
        appPermissionTextView = contentView.findViewById(R_2.id.app_permission_text);
        // These two views take their heights per orientation in initLayout and keep the layout's
        // heights until then.
        bannerWaveBodyView = contentView.findViewById(R_2.id.banner_wave_body);
        bannerBodyView = contentView.findViewById(R_2.id.banner_wave_content);
        adContentView = contentView.findViewById(R_2.id.ad_content_view);

        ((j_2) d_2.t(getContext())
                .k()
                .u0("https://static.example/resources/ui-styles/banner_waves_landscape.gif")
                .c())
                .r0((ImageView) contentView.findViewById(R_2.id.wave_gif));

        // Base offset captured once, so each frame sets an absolute position instead of adding to
        // the last one, and the icon cannot drift.
        float translationY = appIconView.getTranslationY();

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Frames that arrive while the view is detached are skipped, so a banner built but
                // never attached never moves its icon.
                if (!isAttachedToWindow()) {
                    return;
                }
                // With CycleInterpolator(1) the fraction follows sin(2πt) over 3000ms. At 750ms it
                // is 1, so the icon sits 15px below its base; at 2250ms it is -1, so it sits 15px
                // above; at 0, 1500 and 3000ms it is back at the base.
                appIconView.setTranslationY(translationY + animation.getAnimatedFraction() * 15);
            }
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // A new start, including the one in onAttachedToWindow, clears any earlier cancel
                // so the loop can run again.
                animatorCanceled = false;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!animatorCanceled) {
                    // Restarts after each natural end to loop forever, instead of using a repeat
                    // count.
                    valueAnimator.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animatorCanceled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        // One full sine period per 3-second run, so the icon ends each run where it started and
        // the restart causes no jump.
        valueAnimator.setInterpolator(new CycleInterpolator(1));
        valueAnimator.setDuration(3000L);
        // Started at construction. onAttachedToWindow calls start() again, which restarts it from
        // the beginning.
        valueAnimator.start();
    }

    /**
     * Reads adInfo, so it needs render first. onAttachedToWindow guarantees this by returning
     * early while adInfo is null.
     */
    private void initLayout() {
        // Only the value 1 selects the landscape branch; every other value, including 0, takes the
        // portrait sizes.
        boolean isPortrait = adInfo.renderStyles.screenOrientation != 1;
        // The detail row is hidden in portrait and shown in landscape.
        componentInfoBodyView.setVisibility(isPortrait ? View.GONE : View.VISIBLE);

        ((j_2) d_2.t(getContext())
                .k()
                .u0(adInfo.getBannerWaveGif())
                .c())
                .r0((ImageView) contentView.findViewById(R_2.id.wave_gif));

        // Every size below is given in dp and converted to pixels, then truncated by the int cast.
        // At density 3.0, 68dp becomes 204px and 100dp becomes 300px.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        if (isPortrait) {
            bannerWaveBodyView.getLayoutParams().height =
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            68, displayMetrics);
            bannerBodyView.getLayoutParams().height =
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            100, displayMetrics);

            ViewGroup.LayoutParams layoutParamsIcon = appIconView.getLayoutParams();

            layoutParamsIcon.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    48, getResources().getDisplayMetrics());
            layoutParamsIcon.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    48, getResources().getDisplayMetrics());

            // This cast needs the layout to give adContentView margin-capable params, or it throws
            // ClassCastException. The side margins keep the text clear of the icon on one side and
            // the button on the other.
            MarginLayoutParams ContentLayoutParams = (MarginLayoutParams) adContentView.getLayoutParams();
            int startMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 88, displayMetrics);
            int end = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, displayMetrics);
            int bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, displayMetrics);
            ContentLayoutParams.leftMargin = startMargin;
            ContentLayoutParams.rightMargin = end;
            ContentLayoutParams.bottomMargin = bottom;

            ViewGroup.LayoutParams layoutParamsInteractionButton = interactionButton.getLayoutParams();
            layoutParamsInteractionButton.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    80, getResources().getDisplayMetrics());
            layoutParamsInteractionButton.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    32, getResources().getDisplayMetrics());

            // This is the same params object the button's size was just written to, seen through
            // the margin type to set its right and bottom margins.
            MarginLayoutParams interactionMarginParams = (MarginLayoutParams) interactionButton.getLayoutParams();
            end = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, displayMetrics);
            bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, displayMetrics);
            interactionMarginParams.rightMargin = end;
            interactionMarginParams.bottomMargin = bottom;
            // The portrait branch uses the portrait button background; the landscape branch uses
            // the _landscape drawable.
            interactionButton.setBackgroundResource(R_2.drawable.tapad_banner_btn_background);

            // 设置进度下载进度条样式
            ViewGroup.LayoutParams layoutProgressParams = downloadProgressBar.getLayoutParams();
            layoutProgressParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    80, getResources().getDisplayMetrics());
            layoutProgressParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    32, getResources().getDisplayMetrics());

            MarginLayoutParams progressMarginParams = (MarginLayoutParams) downloadProgressBar.getLayoutParams();
            end = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, displayMetrics);
            bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, displayMetrics);
            progressMarginParams.rightMargin = end;
            progressMarginParams.bottomMargin = bottom;

            // The margin variables are reused here as padding values for the progress bar, 9dp
            // horizontally and 11dp vertically.
            startMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, displayMetrics);
            end = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, displayMetrics);
            int top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11, displayMetrics);
            bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11, displayMetrics);
            downloadProgressBar.setPadding(startMargin, top, end, bottom);
            downloadProgressBar.setBackgroundResource(R_2.drawable.tapad_banner_btn_background);
        } else {
            // Landscape sizes are larger throughout: 81dp and 113dp bodies, a 56dp icon and a
            // 114x36dp button.
            bannerWaveBodyView.getLayoutParams().height =
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            81, getResources().getDisplayMetrics());
            bannerBodyView.getLayoutParams().height =
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            113, displayMetrics);

            ViewGroup.LayoutParams layoutParamsIcon = appIconView.getLayoutParams();

            layoutParamsIcon.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    56, getResources().getDisplayMetrics());
            layoutParamsIcon.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    56, getResources().getDisplayMetrics());

            // The right margin here is 150dp, against 110dp in portrait, which leaves room for the
            // wider landscape button.
            MarginLayoutParams ContentLayoutParams = (MarginLayoutParams) adContentView.getLayoutParams();
            int start = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 92, displayMetrics);
            int end = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, displayMetrics);
            int bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, displayMetrics);
            ContentLayoutParams.leftMargin = start;
            ContentLayoutParams.rightMargin = end;
            ContentLayoutParams.bottomMargin = bottom;

            ViewGroup.LayoutParams layoutParamsInteractionButton = interactionButton.getLayoutParams();
            layoutParamsInteractionButton.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    114, displayMetrics);
            layoutParamsInteractionButton.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    36, displayMetrics);

            MarginLayoutParams interactionMarginParams = (MarginLayoutParams) interactionButton.getLayoutParams();
            end = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, displayMetrics);
            bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, displayMetrics);
            interactionMarginParams.rightMargin = end;
            interactionMarginParams.bottomMargin = bottom;
            // Both the button and the progress bar take the landscape drawable in this branch.
            interactionButton.setBackgroundResource(R_2.drawable.tapad_banner_btn_background_landscape);

            // 设置进度下载进度条样式
            ViewGroup.LayoutParams layoutProgressParams = downloadProgressBar.getLayoutParams();
            layoutProgressParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    114, displayMetrics);
            layoutProgressParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    36, displayMetrics);

            MarginLayoutParams progressMarginParams = (MarginLayoutParams) downloadProgressBar.getLayoutParams();
            end = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, displayMetrics);
            bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, displayMetrics);
            progressMarginParams.rightMargin = end;
            progressMarginParams.bottomMargin = bottom;

            // Landscape progress-bar padding is 16dp horizontally and 13dp vertically.
            start = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, displayMetrics);
            end = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, displayMetrics);
            int top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, displayMetrics);
            bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, displayMetrics);
            downloadProgressBar.setPadding(start, top, end, bottom);
            downloadProgressBar.setBackgroundResource(R_2.drawable.tapad_banner_btn_background_landscape);
        }
    }

    /**
     * Callbacks read the adInfo field at call time rather than a captured copy, so after a later
     * render they act on the newest ad.
     */
    private void initPresenter() {
        downloadPresenter = new DownloadPresenter(getContext(), new DownloadPresenter.k_2() {
            @Override
            public void a() {
                // Every state callback re-derives the button and bar from the presenter's current
                // state, instead of setting the text directly.
                TapADLogger.d("install success");
                updateInteractionLayout();
            }

            @Override
            public void a(int progress) {
                TapADLogger.d("updateDownloadProgress:" + progress);
                // Values at or below MIN_PROGRESS are dropped, which keeps the bar at the floor
                // set by updateInteractionLayout.
                if (progress > MIN_PROGRESS) {
                    downloadProgressBar.setProgress(progress);
                }
            }

            @Override
            public void b() {
                TapADLogger.d("install fail");
                updateInteractionLayout();
            }

            @Override
            public void c() {
                updateInteractionLayout();
            }

            @Override
            public void d() {
                // After refreshing the layout, a j_2 request carrying the current ad is sent back
                // to the presenter.
                updateInteractionLayout();
                downloadPresenter.a(new DownloadPresenter.j_2(adInfo));
            }

            @Override
            public void e() {
                // Only this callback and a(), b() log before refreshing; c() and d() refresh
                // without logging.
                TapADLogger.d("downloadError");
                updateInteractionLayout();
            }
        });
    }


    /**
     * Safe to call when the view has no parent. Removing the view from an attached parent triggers
     * onDetachedFromWindow and its cleanup.
     */
    private void tryToRemoveSelf() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    /**
     * clickType is 0 from the button and 1 from the hot zone. It is passed into click reporting so
     * the two targets can be told apart.
     */
    private void onInteractionButtonClick(Activity activity, int clickType) {
        if (adInfo != null) {
            // Clicks are reported through the ad's tracker object when one is present; otherwise
            // clickMonitorUrls are reported with the ad's header wrapper.
            if (adInfo.tapADTrackerObject != null) {
                adInfo.tapADTrackerObject.a(clickType, null);
            } else {
                c_2.a()
                        .a(
                                t_2.a(adInfo.clickMonitorUrls, clickType),
                                (Map) null,
                                adInfo.getClickMonitorHeaderListWrapper());
            }

            // Any interaction type other than 1 goes to a_2.a with false and returns early, so
            // onDownloadClick is not fired on this path.
            if (adInfo.btnInteractionInfo.interactionType != 1) {
                a_2.a(activity, false, adInfo, downloadPresenter);
                return;
            }
            // 应用未安装走下载流程
            DownloadPresenter.DownloadState curDownloadState = downloadPresenter.c();
            // The download branch is taken when the download is STARTED or b_2.a is false for the
            // package. Otherwise b_2.b is tried below.
            if (curDownloadState == DownloadPresenter.DownloadState.STARTED
                    || !b_2.a(activity, adInfo.appInfo.packageName)) {

                // A fresh or failed download refreshes the layout and then sends an m_2 request
                // for the ad.
                if (curDownloadState == DownloadPresenter.DownloadState.DEFAULT || curDownloadState == DownloadPresenter.DownloadState.ERROR){
                    updateInteractionLayout();
                    downloadPresenter.a(new DownloadPresenter.m_2(adInfo));
                } else if (curDownloadState == DownloadPresenter.DownloadState.STARTED) {
                    // 避免重复点击
                    return;
                } else {
                    // States other than DEFAULT, ERROR and STARTED land here: an n_2 request is
                    // sent when the file from internal a_2.a exists, and an l_2 request otherwise.
                    if (com.tapsdk.tapad.internal.a_2.a(getContext(), adInfo).exists()) {
                        downloadPresenter.a(new DownloadPresenter.n_2(adInfo));
                    } else {
                        downloadPresenter.a(new DownloadPresenter.l_2(adInfo));
                    }
                }
            } else if (!b_2.b(activity, adInfo.appInfo.packageName)) {
                // A false result from b_2.b is only logged; onDownloadClick still fires below.
                TapADLogger.d("WavesBannerView 打开异常");
            }

            // Reached on every path except the early return for non-download types and the STARTED
            // return.
            if (bannerInteractionListener != null) {
                bannerInteractionListener.onDownloadClick();
            }
        }

    }

    /**
     * Does nothing until both render and initPresenter have run. It is safe to call repeatedly and
     * is the single place where button text and bar visibility are decided.
     */
    private void updateInteractionLayout() {
        if (adInfo != null && downloadPresenter != null) {
            if (adInfo.btnInteractionInfo.interactionType == 1) {
                DownloadPresenter.DownloadState state = downloadPresenter.c();
                // The open text needs both conditions: a STARTED download keeps the progress bar
                // even while b_2.a is true.
                if (state != DownloadPresenter.DownloadState.STARTED
                        && b_2.a(getContext(), adInfo.appInfo.packageName)) {
                    interactionButton.setText(R_2.string.tapad_banner_open);
                    downloadProgressBar.setVisibility(GONE);
                    interactionButton.setVisibility(VISIBLE);
                } else {
                    // Read up front but used only in the STARTED branch.
                    int curProgress = downloadPresenter.b();
                    if (state == DownloadPresenter.DownloadState.DEFAULT
                            || state == DownloadPresenter.DownloadState.ERROR) {
                        // The size is added to the label only when apkSize is positive and r_2.a
                        // accepts appSize; otherwise the plain download text is shown.
                        if ((adInfo.appInfo.apkSize > 0) && r_2.a(adInfo.appInfo.appSize)) {
                            interactionButton.setText(String.format(getContext().getString(R_2.string.tapad_banner_download_with_size), adInfo.appInfo.appSize));
                        } else {
                            interactionButton.setText(R_2.string.tapad_banner_download);
                        }
                        interactionButton.setVisibility(VISIBLE);
                        downloadProgressBar.setVisibility(GONE);
                    } else if (state == DownloadPresenter.DownloadState.STARTED) {
                        // Example: a presenter progress of 3 shows 10, and 42 shows 42.
                        downloadProgressBar.setProgress(Math.max(curProgress, MIN_PROGRESS));
                        downloadProgressBar.setVisibility(VISIBLE);
                        interactionButton.setVisibility(GONE);
                    } else {
                        // Covers every state other than DEFAULT, ERROR and STARTED with the
                        // install text.
                        interactionButton.setText(R_2.string.tapad_banner_install);
                        interactionButton.setVisibility(VISIBLE);
                        downloadProgressBar.setVisibility(GONE);
                    }
                }

            } else {
                // In non-download mode only the text is set; the visibility of the button and bar
                // is left as it was.
                if (adInfo.btnName != null && adInfo.btnName.length() > 0) {
                    interactionButton.setText(adInfo.btnName);
                } else {
                    interactionButton.setText(R_2.string.tapad_banner_open);
                }
            }
        }
    }

    /**
     * 渲染 banner 广告
     *
     * @param adInfo 广告
     */
    public void render(Activity activity, AdInfo adInfo, TapBannerAd.BannerInteractionListener bannerInteractionListener) {
        // A null ad is ignored, and any ad bound earlier stays in place.
        if (adInfo == null) {
            return;
        }
        // Stored in fields for the presenter callbacks and the attach hook. The click listeners
        // below capture the parameters themselves.
        this.adInfo = adInfo;
        this.bannerInteractionListener = bannerInteractionListener;
        // The presenter is created at most once per view, so calling render again does not rebuild
        // it.
        if (downloadPresenter == null) {
            initPresenter();
        }
        // The icon request starts from the application context rather than the activity.
        d_2.t(activity.getApplicationContext())
                .p(adInfo.appInfo.appIconImage.imageUrl).r0(appIconView);
        titleTextView.setText(adInfo.materialInfo.title);
        descriptionTextView.setText(adInfo.materialInfo.description);
        // The action control is set before any listener is attached, so the first frame already
        // shows the right label.
        updateInteractionLayout();

        // Since contentView is this view, this listener covers the whole banner. It acts only when
        // viewInteractionInfo is present, and reports with clickType 3.
        contentView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (adInfo.viewInteractionInfo != null) {
                    if (adInfo.tapADTrackerObject != null) {
                        adInfo.tapADTrackerObject.a(3, null);
                    } else {
                        c_2.a()
                                .a(
                                        adInfo.clickMonitorUrls,
                                        adInfo.viewInteractionInfo,
                                        adInfo.getClickMonitorHeaderListWrapper());
                    }
                    // a_2.a gets true here, while the button path passes false.
                    a_2.a(activity, true, adInfo, downloadPresenter);

                    if (bannerInteractionListener != null) {
                        bannerInteractionListener.onAdClick();
                    }
                }
            }
        });

        // Taps on the progress bar send an i_2 request to the presenter and are not reported as
        // clicks.
        downloadProgressBar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (downloadPresenter != null) {
                    downloadPresenter.a(new DownloadPresenter.i_2());
                }
            }
        });


        // setOnClickListener replaces the earlier listener, so a second render leaves one handler
        // bound to the new ad.
        interactionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onInteractionButtonClick(activity, 0);
            }
        });

        // The view removes itself first, which triggers detach cleanup, and then notifies
        // onAdClose.
        closeImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tryToRemoveSelf();
                if (bannerInteractionListener != null) {
                    bannerInteractionListener.onAdClose();
                }
            }
        });
        // The logo image is shown only for logoStatus 1.
        adLogImageView.setVisibility(
                adInfo.logoInfo.logoStatus == 1
                        ? VISIBLE
                        : GONE);

        String logoText = getResources().getString(R_2.string.tapad_str_ads);
        // A custom title is used only when it has 1 to 4 characters. Example: a 2-character title
        // is used, and a 6-character one falls back to the default string.
        if (adInfo.logoInfo.logoTitle != null
                && adInfo.logoInfo.logoTitle.length() > 0
                && adInfo.logoInfo.logoTitle.length() < 5) {
            logoText = adInfo.logoInfo.logoTitle;
        }
        adLogTextView.setText(logoText);

        // Whether the hot zone is visible is decided by utils c_2.a on the button interaction
        // info. The hot zone listener is attached regardless.
        hotZoneView.setVisibility(
                com.tapsdk.tapad.internal.utils.c_2.a(adInfo.btnInteractionInfo)
                        ? VISIBLE
                        : GONE);
        hotZoneView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onInteractionButtonClick(activity, 1);
            }
        });

        // 版本号与开发者
        if (adInfo.appInfo.appVersion != null && adInfo.appInfo.appVersion.length() > 0) {
            // The version is formatted into the localized title string, so that string must have a
            // matching placeholder.
            String versionNameText = getResources().getString(R_2.string.tapad_ad_version_title);
            appVersionTextView.setText(String.format(versionNameText, adInfo.appInfo.appVersion));
        }
        if (adInfo.appInfo.appDeveloper != null && adInfo.appInfo.appDeveloper.length() > 0) {
            appSupplierTextView.setText(adInfo.appInfo.appDeveloper);
        }

        //产品介绍仅支持服务端返回
        appDescribeTextView.setVisibility(
                TextUtils.isEmpty(adInfo.appInfo.appDescUrl)
                        ? View.GONE
                        : View.VISIBLE);
        // The link views are hidden when their URL is null or empty, but they still get listeners;
        // a hidden view receives no taps.
        appDescribeTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                a_2.a(activity, adInfo.appInfo.appDescUrl, adInfo);
            }
        });

        //隐私政策
        appPrivacyTextView.setVisibility(
                TextUtils.isEmpty(adInfo.appInfo.appPrivacyPolicy)
                        ? View.GONE
                        : View.VISIBLE);
        // Privacy, permission and description taps all go through the same three-argument a_2.a,
        // with a different URL.
        appPrivacyTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                a_2.a(activity, adInfo.appInfo.appPrivacyPolicy, adInfo);
            }
        });

        //权限列表
        appPermissionTextView.setVisibility(
                TextUtils.isEmpty(adInfo.appInfo.appPermissionsLink)
                        ? View.GONE
                        : View.VISIBLE);
        // The last binding step. render does no layout sizing; that is left to onAttachedToWindow.
        appPermissionTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                a_2.a(activity, adInfo.appInfo.appPermissionsLink, adInfo);
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        // With no ad bound, this returns at once: no sizing, no impression, no animation restart.
        if (adInfo == null) {
            return;
        }
        // Sizing runs before super, so the layout params are already updated when the view joins
        // the window.
        initLayout();
        super.onAttachedToWindow();
        // The tracker path is used only when its inner object exists and its flag is true.
        // Otherwise viewMonitorUrls are reported with the view header wrapper.
        if (
                adInfo.tapADTrackerObject != null
                        && adInfo.tapADTrackerObject.a != null
                        && adInfo.tapADTrackerObject.a.a
        ) {
            adInfo.tapADTrackerObject.a.b(null);
        } else {
            c_2.a()
                    .a(
                            adInfo.viewMonitorUrls,
                            (Map) null,
                            adInfo.getViewMonitorHeaderListWrapper());
        }

        // Runs on every attach, so removing and re-adding the same banner reports another
        // impression and calls onAdShow again.
        if (bannerInteractionListener != null) {
            bannerInteractionListener.onAdShow();
        }
        // start() restarts the loop from the base position and clears any cancel flag left by an
        // earlier detach.
        valueAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Runs on every detach, including the one caused by the close button.
        TapADLogger.d("banner onDetachedFromWindow");
        super.onDetachedFromWindow();
        // The presenter is null only if render never ran. Otherwise it receives a new internal d_2
        // request.
        if (downloadPresenter != null) {
            downloadPresenter.a(new com.tapsdk.tapad.internal.d_2());
        }
        // cancel() sets animatorCanceled before onAnimationEnd runs, so the loop stops instead of
        // restarting while the view is detached.
        valueAnimator.cancel();
    }
}
