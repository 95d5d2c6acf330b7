/*
 * Implements one native feed ad. It keeps the ad's data, binds the host's views to click,
 * exposure, overlay and video handling, and can instead render one of several ready-made express
 * layouts. The activity-taking registerViewForInteraction refreshes the context and the
 * InstallAdController, then passes on to the view-taking overload. That overload releases the
 * previous container, sets click listeners, queues a render task, starts exposure monitoring and
 * shows an overlay or attaches a video view. Clicks report tracking first, then start, pause,
 * resume or install a download according to the install status, or open a landing page.
 * adContainer is the key into videoViews and the scheduler's tasks, and releaseGroup and dispose
 * undo everything bound to it.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.feed.FeedOption;
import com.tapsdk.tapad.feed.TapFeedAdView;
import com.tapsdk.tapad.feed.VideoOption;
import com.tapsdk.tapad.internal.feed.views.FeedAdVideoView;
import com.tapsdk.tapad.internal.tracker.ExposureTrackerObject;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.ImageInfo;
import com.tapsdk.tapad.model.entities.TapAdResp;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TapFeedAdImpl implements TapFeedAd {

    /**
     * Tag key for the FrameLayout that wrapWithOverlayFrame creates. The wrapper is marked with
     * the string "tapad_overlay_wrapper", so a later call finds it on the parent and reuses it
     * instead of nesting a second wrapper.
     */
    public static final int overlayWrapperTagId = R.id.tapad_overlay_wrapper_tag;
    /**
     * Returned by getImageInfoList when the ad has no materialInfo. Every such call returns this
     * same list instance, so anything a caller adds to it is seen by later callers on the same ad.
     */
    public final List<ImageInfo> emptyImageInfoList = new ArrayList<>();
    public final AdInfo adInfo;
    /**
     * Read once in the constructor. Only the exact value 1 turns it on, while the passive switch
     * treats any nonzero value as on. When true, the first registerViewForInteraction with an
     * activity swaps in a new download controller and scheduler.
     */
    public final boolean preloadEnabled;
    /**
     * Flipped with compareAndSet in registerViewForInteraction, so the preload swap of controller
     * and scheduler happens at most once per instance, even if registration is repeated.
     */
    public final AtomicBoolean registered = new AtomicBoolean(false);
    /**
     * Consulted only by tryShowOverlay. Its lastClickTime is reset to 0 in releaseGroup and
     * dispose, so a new binding is not throttled by a click made on the old one.
     */
    public final ClickThrottle clickThrottle = new ClickThrottle();
    public final NotificationSender notificationSender;
    /**
     * Weak, so the ad does not hold an activity alive. registerViewForInteraction replaces it with
     * the activity or the container's context. dispose sets it to an empty reference, so every
     * later get() returns null.
     */
    public WeakReference<Context> contextRef;
    /**
     * Its tasks map is keyed by container view, and each container gets at most one render task.
     * When preload is on, registration replaces it with the scheduler the provider returns for the
     * activity.
     */
    public RenderTaskScheduler<TapFeedAd> renderTaskScheduler;
    public final DownloadDialogCallback downloadDialogCallback;
    public AdInteractionListener adInteractionListener;
    /**
     * Set through setIsSelfDoubleWindow. When true and the button interaction type is 1, clicks
     * only call onDownloadWindowConfirm and onAdClicked and leave the download to the host.
     */
    public boolean selfDoubleWindow;
    /**
     * Owns the download and install state read through getInstallStatus. Most click paths call it
     * without a null check, so it must stay non-null until dispose.
     */
    public InstallAdController downloadManager;
    public View.OnAttachStateChangeListener attachStateListener;
    public final DownloadProvider adViewFactory;
    public TapAppDownloadListener downloadListener;
    /**
     * Remembers which listener has already had onInstalled. Comparing by identity lets each newly
     * set listener hear onInstalled once, while repeated checks against the same listener stay
     * silent.
     */
    public TapAppDownloadListener installedNotifiedListener;
    /**
     * The container bound by the last registration, or null. Video control methods look up
     * videoViews with this key, so they do nothing before registration or after release.
     */
    public ViewGroup adContainer;
    public ExposureMonitor exposureMonitor = null;
    /**
     * Shared by reportValidView and notifyValidView, so onAdValidView fires at most once per
     * instance. releaseGroup and dispose never reset it, so a later rebinding does not report it
     * again.
     */
    public boolean validViewReported = false;
    /**
     * Holds the creative views list from the latest view registration.
     */
    public List<View> interactionViews;
    public OverlayDialog overlayDialog = null;
    public ExpressRenderListener expressRenderListener;
    /**
     * Handles clicks and shows reported by the host without a direct click on a bound view. Both
     * methods return at once unless the remote switch read below is nonzero; it defaults to 0,
     * which is off.
     */
    public final AdClickPassiveListener passiveClickListener = new AdClickPassiveListener() {

        @Override
        public void adCreativePassiveClick() {

            Integer passiveSwitchOn = RemoteConfig.get("tapfeedad_passive_native_support_switch", Integer.class, 0);

            if (0 == passiveSwitchOn) {
                return;
            }

            Context context = contextRef.get();

            Activity activity = ContextUtil.findActivity(context);

            if (activity == null) {
                return;
            }

            // Without button interaction info there is nothing to dispatch, so the click is not
            // even reported.
            if (null == adInfo || null == adInfo.btnInteractionInfo) {
                return;
            }

            AdInfo localAdInfo = adInfo;

            // Reports the click through the tracker object with argument 0, the same value
            // handleClick uses. Without a tracker object it fires the click monitor URLs resolved
            // for index 0 instead.
            if (null != adInfo.tapADTrackerObject) {

                localAdInfo.tapADTrackerObject.reportClick(0);

            } else {

                List<String> clickMonitorUrls = UrlListUtils.resolveUrls(0, adInfo.clickMonitorUrls);
                InteractionTracker.trackAll(clickMonitorUrls, null, adInfo.getClickMonitorHeaderListWrapper());
            }

            // look up the cached registry entry of this ad
            AdCacheRegistry registry = null;
            // Entries are matched by identity with this instance. A cleared weak reference makes
            // get() return null, which leaves registry null and skips the rewrite below.
            for (Map.Entry<WeakReference<TapFeedAd>, WeakReference<AdCacheRegistry>> entry : AdCacheRegistry.feedAdRegistry.entrySet()) {
                if (entry.getKey().get() == TapFeedAdImpl.this) {
                    registry = entry.getValue().get();
                    break;
                }
            }

            // look up the cached proto object of this ad
            TapAdResp.AdObject protoAdInfo = null;
            // Matched by identity against the ad info in use. The key and value casts rely on the
            // registry holding weak references to AdInfo and TapAdResp.AdObject.
            for (Map.Entry<?, ?> entry : AdCacheRegistry.adObjectRegistry.entrySet()) {
                if (((WeakReference<?>) entry.getKey()).get() == localAdInfo) {
                    protoAdInfo = (TapAdResp.AdObject) ((WeakReference<?>) entry.getValue()).get();
                    break;
                }
            }

            // Only when both cache lookups succeed and the button type is nonzero is the ad info
            // rebuilt from the cached proto. The rebuilt info keeps trackBackData but swaps in an
            // interaction of the UNKOWN type, and the switch below reads that rebuilt type instead
            // of the original.
            if (null != localAdInfo && null != protoAdInfo && null != registry &&
                    localAdInfo.btnInteractionInfo.interactionType != 0) {
                localAdInfo = new AdInfo(
                        protoAdInfo.toBuilder()
                                .setBtnInteractionInfo(TapAdResp.InteractionInfo.newBuilder()
                                        .setInteractionType(com.tapsdk.tapad.group.constants.Constants.InteractionType.UNKOWN))
                                .build(), localAdInfo.trackBackData
                );
            }

            // Type 1 runs the download flow. Any other value, including the rebuilt one, opens the
            // landing page through AdLandingLauncher.
            switch (localAdInfo.btnInteractionInfo.interactionType) {

                case 1:

                    // Read before tryInstall so every branch below acts on the status from before
                    // any app launch. setDownloadListener maps these codes to callbacks: 1 to
                    // onIdle, 2 to onDownloadStart, 3 to onDownloadPause, 4 to onDownloadComplete
                    // and 5 to onDownloadError.
                    int installStatus = downloadManager.getInstallStatus();

                    // True only when the app is already installed and opening it succeeded. In
                    // that case the click is fully handled and no download event is sent.
                    if (tryInstall(activity)) {
                        return;
                    }

                    // Download dialog type 1 takes priority over the status and passes
                    // originClicking false. Otherwise status 1 or 5 starts (only with materialInfo
                    // present), 2 pauses, 3 resumes, and any other status falls to the APK file
                    // check.
                    if (1 == localAdInfo.btnInteractionInfo.downloadDialogType) {
                        if (null != downloadDialogCallback) {
                            downloadDialogCallback.showDownloadDialog(TapFeedAdImpl.this, false);
                        }
                    } else if (1 == installStatus || 5 == installStatus) {

                        if (null != localAdInfo.materialInfo) {

                            downloadManager.handleEvent(new InstallAdController.AdStartEvent(localAdInfo));

                        }
                    } else if (2 == installStatus) {

                        downloadManager.handleEvent(new InstallAdController.AdPauseDownloadEvent());

                    } else if (3 == installStatus) {

                        downloadManager.handleEvent(new InstallAdController.AdResumeDownloadEvent());

                    } else {

                        // An APK already on disk skips a new download. The listener hears
                        // onDownloadComplete, and then the controller receives AdInstalledEvent
                        // for that file.
                        File file = ApkDownloadController.getApkFile(activity, localAdInfo);

                        if (file.exists()) {

                            if (downloadListener != null) {
                                downloadListener.onDownloadComplete();
                            }

                            downloadManager.handleEvent(new InstallAdController.AdInstalledEvent(localAdInfo));

                        } else {

                            // download task
                            downloadManager.handleEvent(new InstallAdController.AdLoadEvent(localAdInfo));
                        }
                    }

                    break;

                default:

                    AdLandingLauncher.open(activity, false, localAdInfo, downloadManager);

                    break;
            }
        }

        @Override
        public void adPassiveShow() {

            // The same remote switch as the click handler, so one setting enables or disables both
            // passive paths.
            Integer passiveSwitchOn = RemoteConfig.get("tapfeedad_passive_native_support_switch", Integer.class, 0);

            if (0 == passiveSwitchOn) {
                return;
            }

            AdInfo localAdInfo = adInfo;

            // A tracker whose exposure object allows passive exposure handles the report itself,
            // and the method returns. Otherwise the raw view monitor URLs are fired, so a show is
            // reported by one route or the other, never both.
            if (null != localAdInfo.tapADTrackerObject) {

                ExposureTrackerObject exposureObj = localAdInfo.tapADTrackerObject.exposureTrackerObject;

                if (null != exposureObj && exposureObj.passiveEnabled) {

                    exposureObj.reportPassiveExposure();

                    return;
                }
            }

            InteractionTracker.trackAll(localAdInfo.viewMonitorUrls, null, localAdInfo.getViewMonitorHeaderListWrapper());
        }
    };
    /**
     * Becomes true only when setVideoOption gets a non-null option, and is never set back to
     * false.
     */
    public boolean videoOptionSet = false;
    /**
     * Maps each container view to its FeedAdVideoView. The constructor is given a WeakHashMap, so
     * an entry is dropped once its container view is no longer strongly reachable.
     */
    public final Map<View, FeedAdVideoView> videoViews;
    /**
     * value 1 means sound on and 0 means off, as set by openVideoVolume and closeVideoVolume.
     * getAdView hands this same object to each video view it creates.
     */
    public final VideoVolumeState videoVolumeState;
    public VideoAdListener videoAdListener;
    /**
     * Default video option used until setVideoOption supplies another. It is applied to each new
     * video view in getAdView.
     */
    public VideoOption videoOption = new VideoOption.Builder().build();

    /**
     * Builds the first download controller with whatever context the reference holds at this
     * moment, which may be null. registerViewForInteraction later points the controller at a live
     * context.
     */
    public TapFeedAdImpl(AdInfo adInfo, WeakReference<Context> contextRef, RenderTaskScheduler<TapFeedAd> renderTaskScheduler, WeakHashMap<View, FeedAdVideoView> videoViews, VideoVolumeState videoVolumeState, DownloadDialogCallback downloadDialogCallback, NotificationSender notificationSender, DownloadProvider adViewFactory) {

        // Example: a config value of 2 leaves preload off here, although the same value would
        // enable the passive switches.
        preloadEnabled = RemoteConfig.get("tapfeedad_preload_support_switch", Integer.class, 0) == 1;
        this.adInfo = adInfo;
        this.contextRef = contextRef;
        this.videoVolumeState = videoVolumeState;
        this.renderTaskScheduler = renderTaskScheduler;
        this.videoViews = videoViews;
        this.downloadDialogCallback = downloadDialogCallback;
        this.notificationSender = notificationSender;
        this.adViewFactory = adViewFactory;

        // The adapter returned by createPassiveListener wraps this ad, so the controller reports
        // download progress back to this instance.
        this.downloadManager = new InstallAdController(contextRef.get(), createPassiveListener(), this.adInfo, AdType.NativeFeedAd);

        this.adInfo.getDefaultOpenWebMode();
    }

    /**
     * The explicit activity wins, then the container's context. If both are null, the previous
     * context reference is kept, and the preload step may then build its controller with a null
     * context.
     */
    @Override
    public void registerViewForInteraction(Activity activityContext, ViewGroup view, List<View> clickableViews, List<View> creativeViews, List<View> functionDescViews, List<View> privacyViews, List<View> permissionViews, AdInteractionListener adInteractionListener) {
        if (activityContext != null) {
            contextRef = new WeakReference<>(activityContext);
        } else if (view != null) {
            contextRef = new WeakReference<>(view.getContext());
        }

        // Points the controller at the new context and the current ad info before any click can
        // reach it. An app that is already installed is reported at once to a listener that has
        // not heard it yet.
        if (downloadManager != null && contextRef.get() != null) {
            downloadManager.contextRef = new WeakReference<>(contextRef.get());
            downloadManager.updateAdInfo(adInfo);

            if (downloadManager.isAppInstalled()) {
                if (this.downloadListener != null && this.downloadListener != this.installedNotifiedListener) {
                    this.installedNotifiedListener = this.downloadListener;
                    this.downloadListener.onInstalled();
                }
            }
        }

        // Preload path, run once per instance. The old controller receives DefaultAdAction, the
        // same event dispose sends, before it is replaced by one bound to the current context, and
        // the provider supplies this activity's scheduler.
        if (this.preloadEnabled && this.registered.compareAndSet(false, true)) {
            if (this.downloadManager != null) {
                this.downloadManager.handleEvent(new DefaultAdAction());
            }
            this.downloadManager = new InstallAdController(this.contextRef.get(), new AppDownloadListenerAdapter(this), this.adInfo, AdType.NativeFeedAd);
            this.renderTaskScheduler = this.adViewFactory.obtainScheduler(activityContext);
        }

        // All the binding work happens in the overload below, which both entry points share.
        registerViewForInteraction(view, clickableViews, creativeViews, functionDescViews, privacyViews, permissionViews, adInteractionListener);
    }

    /**
     * Resolves the activity from the stored context, which may be gone. In that case the overload
     * below reports a failure instead of rendering.
     */
    @Override
    public void render(FeedOption feedDesc) {

        Activity activity = ContextUtil.findActivity(this.contextRef.get());

        render(activity, feedDesc);
    }

    /**
     * Nothing happens unless setExpressRenderListener was called first, because every result,
     * success or failure, is delivered only through that listener.
     */
    @Override
    public void render(Activity activity, FeedOption feedDesc) {

        if (null == expressRenderListener) return;

        // A missing activity fails with code 101004 and a null view, so the host is told instead
        // of waiting.
        if (activity == null) {
            expressRenderListener.onRenderFail(null, this, 101004, "Context \u4e3a\u7a7a");
            return;
        }

        // Filled per style with the views that should react to clicks, then handed to the inflated
        // view. render never touches adContainer, so the video control methods keep using the
        // registered container.
        ArrayList<View> mClickableViews = new ArrayList<>();

        AdInfo localAdInfo = this.adInfo;

        // The style string chooses the layout. Any style not listed, including an unknown one,
        // falls to the default text-and-image layout. Each case inflates without a parent, binds
        // the ad, sets click views, binds exposure tracking to the new view and then reports
        // success.
        switch (localAdInfo.getExpressFeedAdStyle()) {

            // The float, score-float and mini styles hide the volume icon. The image-text,
            // image-score, text-image-score and default styles leave it as the layout sets it.
            case "feed_text_float_default":
                TapFeedAdView adViewTextFloatDefault = (TapFeedAdView) LayoutInflater.from(activity).inflate(R.layout.tapad_feed_ad_view_text_float_default, null);
                adViewTextFloatDefault.bindAd(this, feedDesc, expressRenderListener, videoAdListener);
                mClickableViews.add(adViewTextFloatDefault.getAdImageView());
                mClickableViews.add(adViewTextFloatDefault.getAdVideoView());
                adViewTextFloatDefault.setVolumeImageVisible(View.GONE);
                adViewTextFloatDefault.setClickViews(mClickableViews);

                // The nested checks only bind exposure when a tracker and its exposure object both
                // exist. Without them, success is still reported.
                if (localAdInfo != null) {
                    if (localAdInfo.tapADTrackerObject != null) {
                        if (localAdInfo.tapADTrackerObject.exposureTrackerObject != null) {
                            localAdInfo.tapADTrackerObject.exposureTrackerObject.bindView(adViewTextFloatDefault);
                        }
                    }
                }
                expressRenderListener.onRenderSuccess(adViewTextFloatDefault);
                break;

            case "feed_text_float_only":
                TapFeedAdView adViewTextFloatOnly = (TapFeedAdView) LayoutInflater.from(activity).inflate(R.layout.tapad_feed_ad_view_text_float_only, null);
                adViewTextFloatOnly.bindAd(this, feedDesc, expressRenderListener, videoAdListener);
                mClickableViews.add(adViewTextFloatOnly.getAdImageView());
                mClickableViews.add(adViewTextFloatOnly.getAdVideoView());
                adViewTextFloatOnly.setVolumeImageVisible(View.GONE);
                adViewTextFloatOnly.setClickViews(mClickableViews);

                if (localAdInfo != null) {
                    if (localAdInfo.tapADTrackerObject != null) {
                        if (localAdInfo.tapADTrackerObject.exposureTrackerObject != null) {
                            localAdInfo.tapADTrackerObject.exposureTrackerObject.bindView(adViewTextFloatOnly);
                        }
                    }
                }
                expressRenderListener.onRenderSuccess(adViewTextFloatOnly);
                break;

            case "feed_image_text_default":
                TapFeedAdView adViewImageTextDefault = (TapFeedAdView) LayoutInflater.from(activity).inflate(R.layout.tapad_feed_ad_view_image_text_default, null);
                adViewImageTextDefault.bindAd(this, feedDesc, expressRenderListener, videoAdListener);
                mClickableViews.add(adViewImageTextDefault.getAdImageView());
                mClickableViews.add(adViewImageTextDefault.getAdVideoView());
                adViewImageTextDefault.setClickViews(mClickableViews);

                if (localAdInfo != null) {
                    if (localAdInfo.tapADTrackerObject != null) {
                        if (localAdInfo.tapADTrackerObject.exposureTrackerObject != null) {
                            localAdInfo.tapADTrackerObject.exposureTrackerObject.bindView(adViewImageTextDefault);
                        }
                    }
                }
                expressRenderListener.onRenderSuccess(adViewImageTextDefault);
                break;

            case "feed_text_float_score":
                TapFeedAdView adViewTextFloatScore = (TapFeedAdView) LayoutInflater.from(activity).inflate(R.layout.tapad_feed_ad_view_text_float_score, null);
                adViewTextFloatScore.bindAd(this, feedDesc, expressRenderListener, videoAdListener);
                mClickableViews.add(adViewTextFloatScore.getAdImageView());
                mClickableViews.add(adViewTextFloatScore.getAdVideoView());
                adViewTextFloatScore.setVolumeImageVisible(View.GONE);
                adViewTextFloatScore.setClickViews(mClickableViews);

                if (localAdInfo != null) {
                    if (localAdInfo.tapADTrackerObject != null) {
                        if (localAdInfo.tapADTrackerObject.exposureTrackerObject != null) {
                            localAdInfo.tapADTrackerObject.exposureTrackerObject.bindView(adViewTextFloatScore);
                        }
                    }
                }
                expressRenderListener.onRenderSuccess(adViewTextFloatScore);
                break;

            case "feed_image_text_score":
                TapFeedAdView adViewImageScore = (TapFeedAdView) LayoutInflater.from(activity).inflate(R.layout.tapad_feed_ad_view_image_text_score, null);
                adViewImageScore.bindAd(this, feedDesc, expressRenderListener, videoAdListener);
                mClickableViews.add(adViewImageScore.getAdImageView());
                mClickableViews.add(adViewImageScore.getAdVideoView());
                adViewImageScore.setClickViews(mClickableViews);

                if (localAdInfo != null) {
                    if (localAdInfo.tapADTrackerObject != null) {
                        if (localAdInfo.tapADTrackerObject.exposureTrackerObject != null) {
                            localAdInfo.tapADTrackerObject.exposureTrackerObject.bindView(adViewImageScore);
                        }
                    }
                }
                expressRenderListener.onRenderSuccess(adViewImageScore);
                break;

            case "feed_text_image_score":
                TapFeedAdView adViewTextImageScore = (TapFeedAdView) LayoutInflater.from(activity).inflate(R.layout.tapad_feed_ad_view_text_image_score, null);
                adViewTextImageScore.bindAd(this, feedDesc, expressRenderListener, videoAdListener);
                mClickableViews.add(adViewTextImageScore.getAdImageView());
                mClickableViews.add(adViewTextImageScore.getAdVideoView());
                adViewTextImageScore.setClickViews(mClickableViews);

                if (localAdInfo != null) {
                    if (localAdInfo.tapADTrackerObject != null) {
                        if (localAdInfo.tapADTrackerObject.exposureTrackerObject != null) {
                            localAdInfo.tapADTrackerObject.exposureTrackerObject.bindView(adViewTextImageScore);
                        }
                    }
                }
                expressRenderListener.onRenderSuccess(adViewTextImageScore);
                break;

            case "feed_mini_text_image_default":
                TapFeedAdView adViewMiniTextImageDefault = (TapFeedAdView) LayoutInflater.from(activity).inflate(R.layout.tapad_feed_ad_view_mini_text_image_default, null);
                adViewMiniTextImageDefault.bindAd(this, feedDesc, expressRenderListener, videoAdListener);
                mClickableViews.add(adViewMiniTextImageDefault.getAdImageView());
                mClickableViews.add(adViewMiniTextImageDefault.getAdVideoView());
                adViewMiniTextImageDefault.setVolumeImageVisible(View.GONE);
                adViewMiniTextImageDefault.setClickViews(mClickableViews);

                if (localAdInfo != null) {
                    if (localAdInfo.tapADTrackerObject != null) {
                        if (localAdInfo.tapADTrackerObject.exposureTrackerObject != null) {
                            localAdInfo.tapADTrackerObject.exposureTrackerObject.bindView(adViewMiniTextImageDefault);
                        }
                    }
                }
                expressRenderListener.onRenderSuccess(adViewMiniTextImageDefault);
                break;

            case "feed_mini_image_text_default":
                TapFeedAdView adViewMiniImageTextDefault = (TapFeedAdView) LayoutInflater.from(activity).inflate(R.layout.tapad_feed_ad_view_mini_image_text_default, null);
                adViewMiniImageTextDefault.bindAd(this, feedDesc, expressRenderListener, videoAdListener);
                mClickableViews.add(adViewMiniImageTextDefault.getAdImageView());
                mClickableViews.add(adViewMiniImageTextDefault.getAdVideoView());
                adViewMiniImageTextDefault.setVolumeImageVisible(View.GONE);
                adViewMiniImageTextDefault.setClickViews(mClickableViews);

                if (localAdInfo != null) {
                    if (localAdInfo.tapADTrackerObject != null) {
                        if (localAdInfo.tapADTrackerObject.exposureTrackerObject != null) {
                            localAdInfo.tapADTrackerObject.exposureTrackerObject.bindView(adViewMiniImageTextDefault);
                        }
                    }
                }
                expressRenderListener.onRenderSuccess(adViewMiniImageTextDefault);
                break;

            case "feed_mini_text_image_score":
                TapFeedAdView adViewMiniTextImageScore = (TapFeedAdView) LayoutInflater.from(activity).inflate(R.layout.tapad_feed_ad_view_mini_text_image_score, null);
                adViewMiniTextImageScore.bindAd(this, feedDesc, expressRenderListener, videoAdListener);
                mClickableViews.add(adViewMiniTextImageScore.getAdImageView());
                mClickableViews.add(adViewMiniTextImageScore.getAdVideoView());
                adViewMiniTextImageScore.setVolumeImageVisible(View.GONE);
                adViewMiniTextImageScore.setClickViews(mClickableViews);

                if (localAdInfo != null) {
                    if (localAdInfo.tapADTrackerObject != null) {
                        if (localAdInfo.tapADTrackerObject.exposureTrackerObject != null) {
                            localAdInfo.tapADTrackerObject.exposureTrackerObject.bindView(adViewMiniTextImageScore);
                        }
                    }
                }
                expressRenderListener.onRenderSuccess(adViewMiniTextImageScore);
                break;

            case "feed_mini_image_text_score":
                TapFeedAdView adViewMiniImageTextScore = (TapFeedAdView) LayoutInflater.from(activity).inflate(R.layout.tapad_feed_ad_view_mini_image_text_score, null);
                adViewMiniImageTextScore.bindAd(this, feedDesc, expressRenderListener, videoAdListener);
                mClickableViews.add(adViewMiniImageTextScore.getAdImageView());
                mClickableViews.add(adViewMiniImageTextScore.getAdVideoView());
                adViewMiniImageTextScore.setVolumeImageVisible(View.GONE);
                adViewMiniImageTextScore.setClickViews(mClickableViews);

                if (localAdInfo != null) {
                    if (localAdInfo.tapADTrackerObject != null) {
                        if (localAdInfo.tapADTrackerObject.exposureTrackerObject != null) {
                            localAdInfo.tapADTrackerObject.exposureTrackerObject.bindView(adViewMiniImageTextScore);
                        }
                    }
                }
                expressRenderListener.onRenderSuccess(adViewMiniImageTextScore);
                break;

            // Download-style layouts make the interaction button and the progress bar clickable,
            // instead of the image and video views.
            case "feed_image_text_download":
                TapFeedAdView adViewImageTextDownload = (TapFeedAdView) LayoutInflater.from(activity).inflate(R.layout.tapad_feed_ad_view_image_text_download, null);
                adViewImageTextDownload.bindAd(this, feedDesc, expressRenderListener, videoAdListener);
                mClickableViews.add(adViewImageTextDownload.getBtnInteraction());
                mClickableViews.add(adViewImageTextDownload.getProgressBar());
                adViewImageTextDownload.setClickViews(mClickableViews);

                if (localAdInfo != null) {
                    if (localAdInfo.tapADTrackerObject != null) {
                        if (localAdInfo.tapADTrackerObject.exposureTrackerObject != null) {
                            localAdInfo.tapADTrackerObject.exposureTrackerObject.bindView(adViewImageTextDownload);
                        }
                    }
                }
                expressRenderListener.onRenderSuccess(adViewImageTextDownload);
                break;

            case "feed_text_image_download_1":
                TapFeedAdView adViewTextImageDownloadFirst = (TapFeedAdView) LayoutInflater.from(activity).inflate(R.layout.tapad_feed_ad_view_text_image_download_first, null);
                adViewTextImageDownloadFirst.bindAd(this, feedDesc, expressRenderListener, videoAdListener);
                mClickableViews.add(adViewTextImageDownloadFirst.getBtnInteraction());
                mClickableViews.add(adViewTextImageDownloadFirst.getProgressBar());
                adViewTextImageDownloadFirst.setClickViews(mClickableViews);

                if (localAdInfo != null) {
                    if (localAdInfo.tapADTrackerObject != null) {
                        if (localAdInfo.tapADTrackerObject.exposureTrackerObject != null) {
                            localAdInfo.tapADTrackerObject.exposureTrackerObject.bindView(adViewTextImageDownloadFirst);
                        }
                    }
                }
                expressRenderListener.onRenderSuccess(adViewTextImageDownloadFirst);
                break;

            case "feed_text_image_download_2":
                TapFeedAdView adViewTextImageDownloadTwo = (TapFeedAdView) LayoutInflater.from(activity).inflate(R.layout.tapad_feed_ad_view_text_image_download_two, null);
                adViewTextImageDownloadTwo.bindAd(this, feedDesc, expressRenderListener, videoAdListener);
                mClickableViews.add(adViewTextImageDownloadTwo.getBtnInteraction());
                mClickableViews.add(adViewTextImageDownloadTwo.getProgressBar());
                adViewTextImageDownloadTwo.setClickViews(mClickableViews);

                if (localAdInfo != null) {
                    if (localAdInfo.tapADTrackerObject != null) {
                        if (localAdInfo.tapADTrackerObject.exposureTrackerObject != null) {
                            localAdInfo.tapADTrackerObject.exposureTrackerObject.bindView(adViewTextImageDownloadTwo);
                        }
                    }
                }
                expressRenderListener.onRenderSuccess(adViewTextImageDownloadTwo);
                break;

            // Fallback for every unmatched style string.
            default:
                TapFeedAdView adViewTextImageDefault = (TapFeedAdView) LayoutInflater.from(activity).inflate(R.layout.tapad_feed_ad_view_text_image_default, null);
                adViewTextImageDefault.bindAd(this, feedDesc, expressRenderListener, videoAdListener);
                mClickableViews.add(adViewTextImageDefault.getAdImageView());
                mClickableViews.add(adViewTextImageDefault.getAdVideoView());
                adViewTextImageDefault.setClickViews(mClickableViews);

                if (localAdInfo != null) {
                    if (localAdInfo.tapADTrackerObject != null) {
                        if (localAdInfo.tapADTrackerObject.exposureTrackerObject != null) {
                            localAdInfo.tapADTrackerObject.exposureTrackerObject.bindView(adViewTextImageDefault);
                        }
                    }
                }
                expressRenderListener.onRenderSuccess(adViewTextImageDefault);
                break;
        }

    }

    /**
     * Used by the constructor so that the controller's callbacks reach this instance.
     */
    public AppDownloadListenerAdapter createPassiveListener() {
        return new AppDownloadListenerAdapter(this);
    }

    /**
     * Returns false at once when the throttle refuses the click. Otherwise it handles the click as
     * the "overlay" area with no view, so onAdCreativeClick never fires, and returns what
     * AdClickUtils.shouldSkipClick decides.
     */
    public boolean tryShowOverlay() {

        if (!clickThrottle.tryClick()) {
            return false;
        }

        Activity activity = null;
        Context context = null;

        // With no live context both stay null. handleClick then returns at once, but
        // shouldSkipClick is still consulted with a null context.
        if (contextRef != null && contextRef.get() != null) {
            context = contextRef.get();
            activity = ContextUtil.findActivity(context);
        }

        handleClick(activity, "overlay", adInteractionListener, null);

        return AdClickUtils.shouldSkipClick(context, downloadManager, adInfo);
    }

    // Wraps a plain view in a tagged FrameLayout so the overlay can be attached to it
    public static ViewGroup wrapWithOverlayFrame(Activity activity, View adView) {

        // A ViewGroup can hold the overlay itself, so it is returned as it is without wrapping.
        if (adView instanceof ViewGroup) {
            return (ViewGroup) adView;
        }

        // A view without a ViewGroup parent cannot be wrapped in place. The null result makes the
        // caller skip the overlay.
        if (!(adView.getParent() instanceof ViewGroup)) {
            return null;
        }

        ViewGroup parent = (ViewGroup) adView.getParent();

        Object overlayTag = parent.getTag(overlayWrapperTagId);

        // The tag check makes this idempotent: a second call for an already wrapped view returns
        // the existing wrapper.
        if ("tapad_overlay_wrapper".equals(overlayTag)) {

            return parent;
        }

        // The index and layout params are captured before the view is removed, so the wrapper
        // takes its exact slot and size. For example, a view at index 2 with 100 by 50 params is
        // replaced by a wrapper at index 2 with those same params.
        int index = parent.indexOfChild(adView);

        ViewGroup.LayoutParams layoutParams = adView.getLayoutParams();

        FrameLayout overlayLayout = new FrameLayout(activity);

        overlayLayout.setTag(overlayWrapperTagId, "tapad_overlay_wrapper");
        overlayLayout.setLayoutParams(layoutParams);

        // The view must leave its parent before addView, because Android refuses to add a child
        // that still has a parent.
        parent.removeView(adView);
        overlayLayout.addView(adView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        parent.addView(overlayLayout, index);

        return overlayLayout;
    }

    /**
     * Gives up if the ad info is gone or the activity is missing or finishing. Any open overlay is
     * dismissed first, so showOverlayIfNeeded below can show a fresh one.
     */
    public void attachVideoView(Activity activity, FeedAdVideoView onAttachStateChangeListenerView) {

        AdInfo localAdInfo = this.adInfo;

        if (null == localAdInfo) {
            return;
        }

        if (null == activity || activity.isFinishing()) {
            return;
        }

        if (overlayDialog != null) {
            overlayDialog.dismiss();
            overlayDialog = null;
        }

        // A view not yet in a window cannot host the overlay. An attach-state listener is
        // registered for it instead, and the method returns.
        if (!onAttachStateChangeListenerView.isAttachedToWindow()) {

            onAttachStateChangeListenerView.addOnAttachStateChangeListener(new AdViewAttachListener(this, onAttachStateChangeListenerView));

            return;
        }

        // Posted rather than called directly, so it runs from the view's message queue after the
        // current pass. The null check in showOverlayIfNeeded stops a double show if another path
        // got there first.
        onAttachStateChangeListenerView.post(() -> showOverlayIfNeeded(onAttachStateChangeListenerView));
    }

    /**
     * Tries the clicked view's context first, then the stored context. Nothing opens without an
     * activity or app info.
     */
    private void openPrivacyUrlOnClick(View view) {
        Activity activity = ContextUtil.findActivity(view.getContext());
        if (null == activity) {
            activity = ContextUtil.findActivity(contextRef.get());
        }
        if (null != activity) {
            AdInfo localAdInfo = this.adInfo;
            if (null != localAdInfo && null != localAdInfo.appInfo) {
                AdLandingLauncher.openUrl(activity, localAdInfo.appInfo.privacyUrl, localAdInfo);
            }
        }
    }

    /**
     * Opens the permission URL, finding the activity the same way as the privacy handler.
     */
    private void openPermissionUrlOnClick(View view) {
        Activity activity = ContextUtil.findActivity(view.getContext());
        if (null == activity) {
            activity = ContextUtil.findActivity(contextRef.get());
        }
        if (null != activity) {
            AdInfo localAdInfo = this.adInfo;
            if (null != localAdInfo && null != localAdInfo.appInfo) {
                AdLandingLauncher.openUrl(activity, localAdInfo.appInfo.permissionUrl, localAdInfo);
            }
        }
    }

    /**
     * Opens the function description URL, finding the activity the same way.
     */
    private void openFunctionDescUrl(View view) {
        Activity activity = ContextUtil.findActivity(view.getContext());
        if (null == activity) {
            activity = ContextUtil.findActivity(contextRef.get());
        }
        if (null != activity) {
            AdInfo localAdInfo = this.adInfo;
            if (null != localAdInfo && null != localAdInfo.appInfo) {
                AdLandingLauncher.openUrl(activity, localAdInfo.appInfo.functionDescUrl, localAdInfo);
            }
        }
    }

    /**
     * Releasing the old container first tears down its task, video view, exposure monitor and
     * overlay before anything new is bound. A null listener keeps the stored one, but the click
     * lambdas below capture the parameter as given, which may be null.
     */
    @Override
    public void registerViewForInteraction(ViewGroup groupView, List<View> listView, List<View> creativeView, List<View> functionDescView, List<View> privacyView, List<View> permissionView, AdInteractionListener adInteractionListener) {

        // release the previously bound container
        this.releaseGroup(this.adContainer);
        if (null != adInteractionListener) {
            this.adInteractionListener = adInteractionListener;
        }
        this.interactionViews = creativeView;

        // Computed once here and captured by the view-click lambdas. A later setIsSelfDoubleWindow
        // call does not reach those handlers, although handleClick recomputes the value on each
        // click.
        boolean showDialog = false;
        AdInfo adInfo = this.adInfo;
        if (this.selfDoubleWindow && null != adInfo && null != adInfo.btnInteractionInfo) {
            showDialog = adInfo.btnInteractionInfo.interactionType == 1;
        }

        if (null != listView) {

            final boolean finalShowDialog = showDialog;

            // Clickable views go through handleViewClick, which uses the view interaction info
            // rather than the button's.
            for (View item : listView) {

                item.setOnClickListener(v -> {
                    this.handleViewClick(adInteractionListener, finalShowDialog, item, v);
                });
            }
        }


        // Creative views go through handleClick with the area "creative_view", and the clicked
        // view is passed on.
        if (null != creativeView) {
            for (View item :
                    creativeView) {
                item.setOnClickListener(v -> {
                    this.onCreativeClick(adInteractionListener, item, v);
                });
            }
        }

        if (null != functionDescView) {
            for (View item : functionDescView) {
                item.setOnClickListener(v -> {
                    openFunctionDescUrl(v);
                });
            }
        }

        if (null != permissionView) {
            for (View item : permissionView) {
                item.setOnClickListener(v -> {
                    openPermissionUrlOnClick(v);
                });
            }
        }

        if (null != privacyView) {
            for (View item : privacyView) {
                item.setOnClickListener(v -> {
                    openPrivacyUrlOnClick(v);
                });
            }
        }

        // setOnClickListener keeps only one listener per view, so this loop replaces the one set
        // above. Both open the permission URL.
        if (null != permissionView) {
            for (View item : permissionView) {
                item.setOnClickListener(v -> {
                    openPermissionUrl(v);
                });
            }
        }

        // schedule the render exposure task
        if (null != this.renderTaskScheduler) {

            // A delay of 30 is used unless the exposure tracker enables its own custom delay.
            int delayTime = 30;
            AdInfo localAdInfo = this.adInfo;

            if (null != localAdInfo && null != localAdInfo.tapADTrackerObject
                    && null != localAdInfo.tapADTrackerObject.exposureTrackerObject
                    && localAdInfo.tapADTrackerObject.exposureTrackerObject.customDelayEnabled) {
                delayTime = localAdInfo.tapADTrackerObject.exposureTrackerObject.customDelay;
            }

            RenderTaskScheduler.RenderTask<TapFeedAd> abstractRenderTask = new RenderTaskScheduler.RenderTask<>(this);
            // Removing before putting leaves exactly one task per container. Registering the same
            // container again replaces its pending task, and schedule() then picks up the new one.
            this.renderTaskScheduler.tasks.remove(groupView);
            abstractRenderTask.viewRef = new WeakReference<>(groupView);
            abstractRenderTask.delay = delayTime;
            this.renderTaskScheduler.tasks.put(groupView, abstractRenderTask);
            this.renderTaskScheduler.schedule();
        }

        // Set only after the scheduling above, so releaseGroup from the next registration finds
        // this container.
        this.adContainer = groupView;
        if (null != this.adContainer) {
            // Attaching does nothing. Detaching releases the container, but only while it is still
            // the current one, so a listener left on an old container cannot tear down a newer
            // binding.
            this.attachStateListener = new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {

                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    if (v == adContainer && v instanceof ViewGroup) {
                        releaseGroup((ViewGroup) v);
                    }
                }
            };
            this.adContainer.addOnAttachStateChangeListener(this.attachStateListener);

            // exposure listener

            this.exposureMonitor = new ExposureMonitor(this.adContainer, () -> reportValidView(adInteractionListener));
            AdInfo localAdInfo = this.adInfo;
            if (null != localAdInfo && null != localAdInfo.tapADTrackerObject) {
                ExposureTrackerObject exposureObj = localAdInfo.tapADTrackerObject.exposureTrackerObject;
                if (null != exposureObj) {
                    this.exposureMonitor.setTracker(exposureObj);

                    // actively report adview
                    this.adInfo.tapADTrackerObject.showListener = () -> notifyValidView(adInteractionListener);

                    exposureObj.bindView(this.adContainer);

                    // ad trace
                    if (null != this.adInfo.trackBackData) {
                        // The shown and event tracking run at binding time whenever an exposure
                        // object and trackBackData exist. Any exception is swallowed, so tracking
                        // cannot break the binding.
                        try {
                            HashMap<String, String> extraAttRenderTypeMap = new HashMap<>();
                            extraAttRenderTypeMap.put("render_type", "feed");

                            AdTracker.getInstance().reportAdShown(AdType.NativeFeedAd, localAdInfo, extraAttRenderTypeMap);

                            // event ping
                            HashMap<String, String> paramsMap = new HashMap<>();
                            paramsMap.put("render_type", "feed");
                            paramsMap.put("material_type", "feed_ad");
                            AdTracker.getInstance().trackEventWithIds(paramsMap, this.adInfo.trackBackData.requestId, this.adInfo.trackId);
                        } catch (Exception e) {
                            // $ignore
                        }
                    }
                }
            }

            // With clickable views, the overlay is shown over the first of them. Without any, and
            // in image mode 2, a video view already cached for this container is attached instead.
            if (null != listView && !listView.isEmpty()) {
                Context context = this.contextRef.get();
                final Activity activity = ContextUtil.findActivity(context);

                if (listView.isEmpty() || null == adInfo || null == activity || activity.isFinishing()) {
                    return;
                }

                // Dismissed before wrapping, so showOverlay can build a new dialog against the
                // possibly new wrapper.
                if (this.overlayDialog != null) {
                    this.overlayDialog.dismiss();
                    this.overlayDialog = null;
                }

                try {
                    View adView = listView.get(0);

                    // Yields the view itself if it is a ViewGroup, an existing or new wrapper
                    // otherwise, or null when it has no ViewGroup parent.
                    ViewGroup showView = wrapWithOverlayFrame(activity, adView);

                    if (null != showView) {
                        showOverlay(activity, showView);
                    }
                } catch (Exception e) {
                    // Errors while wrapping or showing are swallowed, so the binding done above
                    // stays in effect.
                    e.getMessage();
                }
            } else {
                // The same mode that getAdView checks before attaching a new video view. A
                // container with no cached video view is skipped here.
                if (this.getImageMode() == 2) {
                    FeedAdVideoView lastView = this.videoViews.get(this.adContainer);
                    if (null != lastView) {
                        Context context = this.contextRef.get();
                        Activity activity = ContextUtil.findActivity(context);
                        this.attachVideoView(activity, lastView);
                    }
                }
            }

        }
    }

    /**
     * Skips the show while an overlay dialog is still held, and also when the stored context no
     * longer gives a live activity.
     */
    private void showOverlayIfNeeded(ViewGroup onAttachStateChangeListenerView) {
        if (overlayDialog == null) {
            Context context = contextRef.get();

            final Activity activity = ContextUtil.findActivity(context);

            if (activity != null && !activity.isFinishing()) {
                showOverlay(activity, onAttachStateChangeListenerView);
            }
        }
    }

    /**
     * The clicked view's context is tried first, with the stored context as fallback. handleClick
     * ignores the click if neither gives an activity.
     */
    private void onCreativeClick(AdInteractionListener interactionListener, View view, View v) {
        Context context = v.getContext();
        Activity activity = ContextUtil.findActivity(context);
        if (null == activity) {
            context = contextRef.get();
            activity = ContextUtil.findActivity(context);
        }

        handleClick(activity, "creative_view", interactionListener, view);
    }

    /**
     * Order matters. The click is reported, then the tracking event, then self double window may
     * hand control to the host, then the download or landing action runs. onAdCreativeClick fires
     * last, and only when a view was passed.
     */
    public void handleClick(Activity activity, String clickArea, AdInteractionListener interactionListener, View clickView) {

        if (null == activity) {
            return;
        }

        if (null == adInfo || null == adInfo.btnInteractionInfo) {
            return;
        }

        AdInfo localAdInfo = this.adInfo;

        // Button clicks report with argument 0, while handleViewClick reports with 3.
        if (null != adInfo.tapADTrackerObject) {

            localAdInfo.tapADTrackerObject.reportClick(0);

        } else {

            List<String> clickMonitorUrls = UrlListUtils.resolveUrls(0, adInfo.clickMonitorUrls);
            InteractionTracker.trackAll(clickMonitorUrls, null, adInfo.getClickMonitorHeaderListWrapper());
        }


        if (null != this.adInfo.trackBackData) {
            try {
                HashMap<String, Object> params = new HashMap<>();
                params.put("click_area", clickArea);
                params.put("click_type", "interaction");
                params.put("feed_type", "native");
                params.putAll(AdEventParams.interactionTypeParams(localAdInfo));

                InstallAdController installAdController = this.downloadManager;
                if (null != installAdController) {
                    // The download state name is attached only while a controller exists. Errors
                    // building the parameters are swallowed along with the tracking call.
                    String downloadState = PlayStateNames.stateName(installAdController.getInstallStatus());
                    params.put("download_state", downloadState);
                }

                AdTracker.getInstance().reportAdClick(this.adInfo.trackBackData.requestId, this.adInfo.trackId, AdType.NativeFeedAd, params);
            } catch (Exception e) {
                // $ignore
            }
        }


        AdInfo adInfo = this.adInfo;
        // Recomputed on every click, unlike the value captured for clickable views. Example: with
        // selfDoubleWindow true and type 1, a host listener receives onDownloadWindowConfirm and
        // then onAdClicked, and no download event is sent.
        boolean showDialog = this.selfDoubleWindow && null != adInfo && null != adInfo.btnInteractionInfo && adInfo.btnInteractionInfo.interactionType == 1;

        // Without a listener the flag alone does not stop the click, so it falls through to the
        // download flow below.
        if (null != interactionListener && showDialog) {
            interactionListener.onDownloadWindowConfirm(TapFeedAdImpl.this);
            interactionListener.onAdClicked(clickView, TapFeedAdImpl.this);
            return;
        }

        if (this.adInfo.btnInteractionInfo.interactionType == 1) {

            // Read before tryInstall, so the branches act on the status from before any app
            // launch. Status 2 here sends a pause, which confirmDownload does not do.
            int installStatus = this.downloadManager.getInstallStatus();

            if (!tryInstall(activity)) {

                // The dialog is skipped when showDialog is set, so the self double window case
                // without a listener goes straight to the status branches.
                if (1 == this.adInfo.btnInteractionInfo.downloadDialogType && !showDialog) {
                    if (null != this.downloadDialogCallback) {
                        this.downloadDialogCallback.showDownloadDialog(TapFeedAdImpl.this, false);
                    }
                } else if (1 == installStatus || 5 == installStatus) {
                    AdInfo localAdInfo1 = this.adInfo;
                    if (null != localAdInfo1.materialInfo) {
                        this.downloadManager.handleEvent(new InstallAdController.AdStartEvent(localAdInfo1));
                    }

                } else if (2 == installStatus) {
                    this.downloadManager.handleEvent(new InstallAdController.AdPauseDownloadEvent());
                } else if (3 == installStatus) {
                    this.downloadManager.handleEvent(new InstallAdController.AdResumeDownloadEvent());
                } else {

                    // Example: with status 4 and the APK on disk, the listener hears
                    // onDownloadComplete and the controller gets AdInstalledEvent. With no file on
                    // disk, AdLoadEvent starts a download.
                    File file = ApkDownloadController.getApkFile(activity, adInfo);

                    if (file.exists()) {

                        if (downloadListener != null) {
                            downloadListener.onDownloadComplete();
                        }

                        this.downloadManager.handleEvent(new InstallAdController.AdInstalledEvent(adInfo));
                    } else {
                        // download task
                        this.downloadManager.handleEvent(new InstallAdController.AdLoadEvent(adInfo));
                    }
                }
            }

        } else {
            // Non-download interaction types open the landing page with false as the second
            // argument, while view clicks pass true.
            AdLandingLauncher.open(activity, false, this.adInfo, this.downloadManager);
        }

        // tryShowOverlay passes a null view, so overlay clicks never produce this callback.
        if (null != interactionListener && null != clickView) {
            interactionListener.onAdCreativeClick(clickView, TapFeedAdImpl.this);
        }
    }

    /**
     * Handles the host's clickable views using viewInteractionInfo. It needs that info and an
     * activity, found from the view first and then from the stored context, or the click is
     * dropped unreported.
     */
    private void handleViewClick(AdInteractionListener interactionListener, boolean finalShowDialog, View view, View v) {

        AdInfo localAdInfo1 = this.adInfo;

        if (null == localAdInfo1 || null == localAdInfo1.viewInteractionInfo) {
            return;
        }

        Context context = v.getContext();
        Activity activity = ContextUtil.findActivity(context);
        if (null == activity) {
            context = this.contextRef.get();
            activity = ContextUtil.findActivity(context);
        }

        if (null == activity) {
            return;
        }

        // View clicks report with argument 3. Without a tracker object, the click URLs are tracked
        // together with the view interaction info.
        if (null != this.adInfo.tapADTrackerObject) {
            this.adInfo.tapADTrackerObject.reportClick(3);
        } else {
            InteractionTracker.TrackerHolder.INSTANCE.trackInteraction(this.adInfo.clickMonitorUrls, this.adInfo.viewInteractionInfo, this.adInfo.getClickMonitorHeaderListWrapper());
        }


        if (null != this.adInfo.trackBackData) {
            try {
                HashMap<String, Object> params = new HashMap<>();
                params.put("click_area", "custom_view");
                params.put("click_type", "interaction");
                params.put("feed_type", "native");
                params.putAll(AdEventParams.interactionTypeParams(this.adInfo));

                AdTracker.getInstance().reportAdClick(this.adInfo.trackBackData.requestId, this.adInfo.trackId, AdType.NativeFeedAd, params);
            } catch (Exception e) {
                // $ignore
            }
        }

        // finalShowDialog was fixed at registration, so this hand-off to the host follows the
        // setting that was in effect at that time.
        if (null != interactionListener && finalShowDialog) {
            interactionListener.onDownloadWindowConfirm(TapFeedAdImpl.this);
            interactionListener.onAdClicked(view, TapFeedAdImpl.this);
            return;
        }

        AdInfo localAdInfo = this.adInfo;

        // A type 1 view interaction with dialog type 1 shows the floating dialog with
        // originClicking true and stops. This path does not check the dialog callback for null, so
        // the callback is required here.
        if (1 == localAdInfo.viewInteractionInfo.interactionType &&
                1 == localAdInfo.viewInteractionInfo.downloadDialogType &&
                !finalShowDialog) {

            this.downloadDialogCallback.showDownloadDialog(TapFeedAdImpl.this, true);
            return;
        }

        // Every other case opens the landing page with true and then calls onAdClicked, after the
        // open and only when a listener exists.
        AdLandingLauncher.open(activity, true, localAdInfo, this.downloadManager);

        // report view-clicked
        if (null != interactionListener) {
            interactionListener.onAdClicked(view, TapFeedAdImpl.this);
        }
    }

    /**
     * Same behaviour as openPermissionUrlOnClick. registerViewForInteraction installs this one
     * last on the permission views.
     */
    private void openPermissionUrl(View view) {
        Activity activity = ContextUtil.findActivity(view.getContext());
        if (null == activity) {
            activity = ContextUtil.findActivity(contextRef.get());
        }
        if (null != activity) {
            AdInfo localAdInfo = this.adInfo;
            if (null != localAdInfo && null != localAdInfo.appInfo) {
                AdLandingLauncher.openUrl(activity, localAdInfo.appInfo.permissionUrl, localAdInfo);
            }
        }
    }

    /**
     * Called by the exposure monitor. The tracking event is sent on every call if trackBackData
     * exists, but onAdValidView is gated by validViewReported and happens at most once.
     */
    private void reportValidView(AdInteractionListener adInteractionListener) {

        if (null != this.adInfo.trackBackData) {
            try {
                HashMap<String, Object> trackParams = new HashMap<>();
                trackParams.put("visibility_pixels", 0);
                // The percentage, duration and pixel values are passed as they stand. Tracking
                // errors are swallowed, so the listener is still notified.
                AdTracker.getInstance().trackValidExposure(this.adInfo.trackBackData.requestId, this.adInfo.trackId, 100, 1000L, trackParams);
            } catch (Exception ignored) {
                // $ignore any exception
            }
        }

        // callback success
        if (null != adInteractionListener) {

            if (!validViewReported) {
                validViewReported = true;
                adInteractionListener.onAdValidView(TapFeedAdImpl.this);
            }
        }
    }

    /**
     * The ad info's overlay flag allows one overlay per ad until releaseGroup or dispose clears
     * it. The flag is set before the dialog is built, so a nested call returns early.
     */
    public void showOverlay(Activity activity, ViewGroup rootView) {

        if (null != this.adInfo && this.adInfo.isOverlayShown()) {
            return;
        }

        AdInfo adInfo = this.adInfo;

        adInfo.setOverlayShown(true);

        // Turning off clipping lets the overlay's children draw outside the root view's bounds and
        // padding.
        rootView.setClipChildren(false);
        rootView.setClipToPadding(false);

        OverlayDialog.Builder b = new OverlayDialog.Builder(activity);
        b.scene = "feed";
        b = b.setAdInfo(this.adInfo);

        b.rootView = rootView;

        // Gives the overlay the same once-only valid-view callback as the tracker's show listener.
        b.validViewCallback = this::notifyValidView;

        b.listener = new OverlayListener(this);

        // The shown dialog is kept so that the release and attach paths can dismiss it.
        this.overlayDialog = b.build().show();
    }

    /**
     * Fires onAdValidView at most once per instance, and only when a listener is given.
     */
    private void notifyValidView(AdInteractionListener listener) {
        if (null != listener && !this.validViewReported) {
            this.validViewReported = true;
            listener.onAdValidView(TapFeedAdImpl.this);
        }
    }

    /**
     * A null root does nothing. For any root, the render task and the video view with its player
     * are released. The remaining teardown runs only when the root is the current container, so
     * releasing an old container leaves the current binding alone.
     */
    public void releaseGroup(ViewGroup rootView) {

        if (null == rootView) {
            return;
        }

        if (null != this.renderTaskScheduler) {
            this.renderTaskScheduler.tasks.remove(rootView);
        }

        // Removing the entry ensures getAdView builds a fresh video view for this container next
        // time. Player errors during teardown are swallowed so the release still completes.
        FeedAdVideoView lastView = this.videoViews.remove(rootView);
        if (lastView != null) {
            try {
                lastView.pause();

                VideoPlayer player = lastView.player;
                if (player != null) {
                    player.release();
                    lastView.player = null;
                    lastView.playerListener = null;
                }

                // Detached from its parent so the host's layout no longer shows a view whose
                // player has been released.
                if (lastView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) lastView.getParent()).removeView(lastView);
                }
            } catch (Throwable e) {
                // $ignore
            }
        }

        // Undoes everything the view registration set up for this container: the detach listener,
        // exposure monitor, overlay, overlay flag, throttle time, tracker show listener and
        // provider record.
        if (rootView == this.adContainer) {
            if (null != this.attachStateListener) {

                rootView.removeOnAttachStateChangeListener(this.attachStateListener);
                this.attachStateListener = null;
            }

            if (null != this.exposureMonitor) {
                this.exposureMonitor.stop();
                this.exposureMonitor.views.clear();
                this.exposureMonitor = null;
            }

            if (this.overlayDialog != null) {
                this.overlayDialog.dismiss();
                this.overlayDialog = null;
            }

            if (null != this.adInfo) {
                this.adInfo.setOverlayShown(false);
            }
            // Zero makes the throttle treat the next click as if none came before.
            this.clickThrottle.lastClickTime = 0L;

            if (null != this.adInfo && null != this.adInfo.tapADTrackerObject) {
                this.adInfo.tapADTrackerObject.showListener = null;
            }

            // Lets the provider drop its exposure records for this ad once the container is
            // released.
            this.adViewFactory.removeTrackedAd(this);

            this.adContainer = null;
        }
    }

    /**
     * Requires the dialog callback given to the constructor to be non-null.
     */
    @Override
    public void closeDownloadFloatingDialog() {

        this.downloadDialogCallback.dismissDownloadDialog();

    }

    /**
     * Acts like the download branch of a click but skips the dialog check. Status 2 is left as it
     * is instead of pausing, and nothing happens once the context is gone.
     */
    @Override
    public void confirmDownload() {

        Context context = this.contextRef.get();

        if (null == context) {
            return;
        }

        // An installed app is opened instead of downloading again.
        if (tryInstall(context)) {
            return;
        }

        int installStatus = this.downloadManager.getInstallStatus();

        // Status 1 or 5 starts only when materialInfo exists, and status 3 resumes. Any other
        // status except 2 uses the APK file check below.
        if (1 == installStatus || 5 == installStatus) {
            if (null != this.adInfo.materialInfo) {
                this.downloadManager.handleEvent(new InstallAdController.AdStartEvent(this.adInfo));
            }
        } else if (3 == installStatus) {
            this.downloadManager.handleEvent(new InstallAdController.AdResumeDownloadEvent());
        } else if (2 == installStatus) {
            // already downloading
        } else {

            File file = ApkDownloadController.getApkFile(context, this.adInfo);

            if (file.exists()) {
                if (downloadListener != null) {
                    downloadListener.onDownloadComplete();
                }
                downloadManager.handleEvent(new InstallAdController.AdInstalledEvent(this.adInfo));
            } else {
                downloadManager.handleEvent(new InstallAdController.AdLoadEvent(this.adInfo));
            }
        }
    }

    /**
     * Returns false without acting while the status is 2, or when the app is not installed, has no
     * package name or no activity is found. Otherwise it returns whether AdClickUtils.tryOpenApp
     * opened the app.
     */
    public boolean tryInstall(Context context) {

        if (this.downloadManager.getInstallStatus() == 2) {
            return false;
        }

        if (!this.downloadManager.isAppInstalled()) {
            return false;
        }

        // An empty package name is treated the same as a missing one.
        String targetPackage = (null != this.adInfo && null != this.adInfo.appInfo &&
                null != this.adInfo.appInfo.packageName &&
                0 < this.adInfo.appInfo.packageName.length()
        ) ? this.adInfo.appInfo.packageName : null;


        if (null == targetPackage) {
            return false;
        }

        Activity activity = ContextUtil.findActivity(context);

        if (activity == null) {
            return false;
        }

        boolean shouldSkip = AdClickUtils.tryOpenApp(activity, this.adInfo);

        // Each listener hears onInstalled only once, shared with the checks in registration and
        // setDownloadListener.
        if (shouldSkip) {
            if (this.downloadListener != null && this.downloadListener != this.installedNotifiedListener) {

                this.installedNotifiedListener = this.downloadListener;

                this.downloadListener.onInstalled();
            }
        }

        return shouldSkip;
    }

    /**
     * Cancelling sends the same pause event that status 2 sends in the click paths.
     */
    @Override
    public void cancelDownload() {

        this.downloadManager.handleEvent(new InstallAdController.AdPauseDownloadEvent());

    }

    /**
     * Two instances are equal when their ad infos have equal trackId values, even if they are
     * different objects. hashCode also uses only trackId, so the two stay consistent for maps and
     * sets.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof TapFeedAdImpl)) {
            return false;
        } else {
            AdInfo targetObj = ((TapFeedAdImpl) obj).adInfo;
            AdInfo origin = this.adInfo;
            return targetObj.trackId.equals(origin.trackId);
        }
    }

    /**
     * A new object on each call that reads the current ad info whenever a getter runs.
     */
    @Override
    public ComplianceInfo getComplianceInfo() {

        return new ComplianceInfo() {

            // An empty string when the logo or its image info is missing, otherwise the logo image
            // URL.
            @Override
            public String getAdLogIconUrl() {
                String url = "";

                if (null == TapFeedAdImpl.this.adInfo.logoInfo) {
                    return url;
                }

                if (null == TapFeedAdImpl.this.adInfo.logoInfo.imageInfo) {
                    return url;
                }

                url = TapFeedAdImpl.this.adInfo.logoInfo.imageInfo.imageUrl;

                return url;
            }

            @Override
            public String getAppName() {
                String name = "";

                if (null == TapFeedAdImpl.this.adInfo.materialInfo) {
                    return name;
                }

                name = TapFeedAdImpl.this.adInfo.materialInfo.title;

                return name;
            }

            // The app info getters below read appInfo without a null check, so they need an ad
            // with app info.
            @Override
            public String getAppVersion() {
                return TapFeedAdImpl.this.adInfo.appInfo.versionName;
            }

            @Override
            public String getDeveloperName() {
                return TapFeedAdImpl.this.adInfo.appInfo.developerName;
            }

            @Override
            public String getFunctionDescUrl() {
                return TapFeedAdImpl.this.adInfo.appInfo.functionDescUrl;
            }

            @Override
            public String getPermissionUrl() {
                return TapFeedAdImpl.this.adInfo.appInfo.permissionUrl;
            }

            @Override
            public String getPrivacyUrl() {
                return TapFeedAdImpl.this.adInfo.appInfo.privacyUrl;
            }
        };
    }

    /**
     * Returns the single listener created with this instance, not a new one per call.
     */
    @Override
    public AdClickPassiveListener getAdClickPassiveListener() {
        return passiveClickListener;
    }

    /**
     * An empty string when there is no app info or its size text is empty by HashUtils.isNotEmpty.
     */
    @Override
    public String getApkSize() {

        String target;
        AdInfo localAd = this.adInfo;

        if (null != localAd.appInfo && HashUtils.isNotEmpty(adInfo.appInfo.appSize)) {
            target = adInfo.appInfo.appSize;
        } else {
            target = "";
        }

        return target;
    }

    /**
     * 0 when the ad or its app info is missing.
     */
    @Override
    public long getApkSizeBytes() {

        long target;
        AdInfo localAd = this.adInfo;

        if (null != localAd && null != localAd.appInfo) {
            target = localAd.appInfo.apkSize;
        } else {
            target = 0L;
        }

        return target;
    }

    /**
     * Returns null once the context is gone, and a plain empty View before any container is bound.
     * After binding, the container's cached video view is reused, or a new one is built and
     * cached.
     */
    @Override
    public View getAdView() {
        if (contextRef.get() == null) {
            return null;
        }
        if (adContainer == null) {
            return new View(this.contextRef.get());
        }
        // A new view copies the current listener, volume state and option, and shares the exposure
        // monitor. In image mode 2 it is attached for the overlay right away.
        FeedAdVideoView adView = this.videoViews.get(adContainer);
        if (adView == null) {
            Context context = contextRef.get();
            final Activity activity = ContextUtil.findActivity(context);

            adView = new FeedAdVideoView(activity, null);
            adView.setVideoAdListener(videoAdListener);
            adView.videoVolumeState = videoVolumeState;
            adView.setVideoOption(videoOption);

            this.videoViews.put(adContainer, adView);

            adView.setExposureHandler(exposureMonitor);

            if (getImageMode() == 2) {
                this.attachVideoView(activity, adView);
            }
        }
        // Rebinding on every call ties a cached view back to this ad, whichever instance built it.
        adView.bindAd(this);
        return adView;
    }

    @Override
    public String getDescription() {
        if (null != this.adInfo.materialInfo) {
            return this.adInfo.materialInfo.description;
        }
        return "";
    }

    /**
     * Needs non-null app info. A missing icon gives an empty string.
     */
    @Override
    public String getIconUrl() {
        return null != this.adInfo.appInfo.iconInfo ? this.adInfo.appInfo.iconInfo.imageUrl : "";
    }

    /**
     * Returns the material's own list, which may be null if the material holds null. The shared
     * empty list is used only when material is missing.
     */
    @Override
    public List<ImageInfo> getImageInfoList() {
        if (null != this.adInfo.materialInfo) {
            return this.adInfo.materialInfo.imageInfoList;
        }
        return this.emptyImageInfoList;
    }

    /**
     * 0 without material. Mode 2 is the value that attaches video views for the overlay.
     */
    @Override
    public int getImageMode() {
        if (null == this.adInfo.materialInfo) {
            return 0;
        }
        return this.adInfo.materialInfo.imageMode;
    }

    /**
     * 0 when the ad or its button info is missing.
     */
    @Override
    public int getInteractionType() {

        int target = 0;
        AdInfo localAd = this.adInfo;

        if (null != localAd && null != localAd.btnInteractionInfo) {
            target = localAd.btnInteractionInfo.interactionType;
        }

        return target;
    }

    @Override
    public Map<String, Object> getMediaExtraInfo() {

        return this.adInfo.mediaExtraInfoMap;
    }

    @Override
    public long getPrice() {

        return this.adInfo.bidPrice;
    }

    @Override
    public float getScore() {

        return this.adInfo.appInfo.score;
    }

    @Override
    public String getTitle() {
        if (null != this.adInfo.materialInfo) {
            return this.adInfo.materialInfo.title;
        }
        return "";
    }

    /**
     * Uses only trackId, matching equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(this.adInfo.trackId);
    }

    /**
     * The stored expiry is multiplied by 1000 before a strict comparison with Clock.now().
     * Example: expireTime 5 gives 5000, valid at now 4999 but expired at exactly 5000.
     */
    @Override
    public boolean isValid() {
        long expireTime = this.adInfo.expireTime * 1000L;
        long currentTimestamp = Clock.now();

        boolean result = expireTime > currentTimestamp;

        return result;
    }

    /**
     * Works only on the current container's video view and only while it is under user control. It
     * does nothing if the volume is already 1.
     */
    @Override
    public void openVideoVolume() {
        FeedAdVideoView currentAdView = videoViews.get(adContainer);
        if (null == currentAdView) {
            return;
        }
        if (currentAdView.getInUserController()) {

            VideoVolumeState state = currentAdView.videoVolumeState;

            if (1 == state.value) {
                return;
            }

            state.value = 1;

            // Persists the new state under the settings key so it outlasts this view. The state
            // object is the one getAdView shared, so every holder of it sees the change.
            CacheManager.getInstance().put("settings_volume_state", String.valueOf(state.value), 2);

            currentAdView.volume = currentAdView.videoVolumeState.value;

            // The listener receives the ad that the view is currently bound to, which may differ
            // from this instance.
            TapFeedAd.VideoAdListener li = currentAdView.videoAdListener;
            if (null != li) {
                TapFeedAdImpl currentAd = currentAdView.currentAd;
                if (currentAd != null) {
                    li.onVideoVolumeOpen(currentAd);
                }
            }

            // The volume and icon are applied to the player only while it is playing. Player
            // errors are swallowed.
            try {
                VideoPlayer videoPlayer = currentAdView.player;
                if (null != videoPlayer && videoPlayer.player.isPlaying()) {
                    currentAdView.applyVolume();
                    currentAdView.updateVolumeIcon();
                }
            } catch (Exception e) {
                // $ignore
            }
        }
    }

    /**
     * Mirror of openVideoVolume. It acts only when the state is 1, sets it to 0 and persists it,
     * and notifies onVideoVolumeClose.
     */
    @Override
    public void closeVideoVolume() {
        FeedAdVideoView currentAdView = videoViews.get(adContainer);
        if (null == currentAdView) {
            return;
        }
        if (currentAdView.getInUserController()) {

            VideoVolumeState state = currentAdView.videoVolumeState;

            if (1 != state.value) {
                return;
            }

            state.value = 0;


            CacheManager.getInstance().put("settings_volume_state", String.valueOf(state.value), 2);

            currentAdView.volume = currentAdView.videoVolumeState.value;


            TapFeedAd.VideoAdListener li = currentAdView.videoAdListener;
            if (null != li) {
                TapFeedAdImpl currentAd = currentAdView.currentAd;
                if (currentAd != null) {
                    li.onVideoVolumeClose(currentAd);
                }
            }

            try {
                VideoPlayer videoPlayer = currentAdView.player;
                if (null != videoPlayer && videoPlayer.player.isPlaying()) {
                    currentAdView.applyVolume();
                    currentAdView.updateVolumeIcon();
                }
            } catch (Exception e) {
                // $ignore
            }
        }
    }

    /**
     * Sends the bid result with win false. With no sender it does nothing.
     */
    @Override
    public void sendLossNotification(Map<String, Object> map) {
        NotificationSender r = this.notificationSender;
        if (null != r) {
            r.notifyBidResult(AdType.NativeFeedAd, false, this.adInfo, map);
        }
    }

    /**
     * Sends the bid result with win true. With no sender it does nothing.
     */
    @Override
    public void sendWinNotification(Map<String, Object> map) {
        NotificationSender r = this.notificationSender;
        if (null != r) {
            r.notifyBidResult(AdType.NativeFeedAd, true, this.adInfo, map);
        }
    }

    /**
     * Replays the current download state to the new listener at once. An installed app gives only
     * onInstalled, once per listener. Example: paused at 40 calls onUpdateDownloadProgress(40) and
     * then onDownloadPause.
     */
    @Override
    public void setDownloadListener(TapAppDownloadListener downloadListener) {

        this.downloadListener = downloadListener;

        if (null != this.downloadListener && null != this.downloadManager) {

            int state = this.downloadManager.getInstallStatus();

            if (this.downloadManager.isAppInstalled()) {
                if (this.downloadListener != null && this.downloadListener != this.installedNotifiedListener) {
                    this.installedNotifiedListener = this.downloadListener;
                    this.downloadListener.onInstalled();
                }
                return;
            }

            // The states are checked in order 1, 5, 2, 3, 4. Any other state produces no callback.
            if (DownloadStateChecker.isState(state, 1)) {
                this.downloadListener.onIdle();
            } else if (DownloadStateChecker.isState(state, 5)) {
                this.downloadListener.onDownloadError();
            } else {
                // While downloading, the start is reported before the progress. The paused branch
                // reports progress before the pause.
                if (DownloadStateChecker.isState(state, 2)) {
                    this.downloadListener.onDownloadStart();

                    int progress = this.downloadManager.getDownloadProgress();
                    this.downloadListener.onUpdateDownloadProgress(progress);
                } else if (DownloadStateChecker.isState(state, 3)) {
                    int progress = this.downloadManager.getDownloadProgress();
                    this.downloadListener.onUpdateDownloadProgress(progress);

                    this.downloadListener.onDownloadPause();
                } else if (DownloadStateChecker.isState(state, 4)) {
                    this.downloadListener.onDownloadComplete();
                }
            }
        }
    }

    /**
     * Must be set before render, which otherwise returns without any callback.
     */
    @Override
    public void setExpressRenderListener(ExpressRenderListener expressRenderListener) {

        this.expressRenderListener = expressRenderListener;
    }

    /**
     * Read by the view registration, once for the clickable views, and by handleClick on each
     * click.
     */
    @Override
    public void setIsSelfDoubleWindow(boolean isSelfDoubleWindow) {

        this.selfDoubleWindow = isSelfDoubleWindow;
    }

    /**
     * Stored for views built later by getAdView, and applied at once to the current container's
     * view if one exists.
     */
    @Override
    public void setVideoAdListener(VideoAdListener videoAdListener) {
        this.videoAdListener = videoAdListener;
        FeedAdVideoView currentAdView = videoViews.get(adContainer);
        if (null != currentAdView) {
            currentAdView.setVideoAdListener(videoAdListener);
        }
    }

    /**
     * A null option keeps the previous option but still reapplies it to the current view.
     */
    @Override
    public void setVideoOption(VideoOption videoOption) {
        if (videoOption != null) {
            this.videoOption = videoOption;
            this.videoOptionSet = true;
        }
        FeedAdVideoView currentAdView = videoViews.get(adContainer);

        if (null != currentAdView) {
            currentAdView.setVideoOption(this.videoOption);
        }
    }

    /**
     * Does nothing until getAdView has created a video view for the current container.
     */
    @Override
    public void setVideoPlaySelfController(boolean videoPlaySelfController) {
        FeedAdVideoView currentAdView = videoViews.get(adContainer);

        if (null == currentAdView) {
            return;
        }

        currentAdView.setInUserController(videoPlaySelfController);
    }

    /**
     * Only a view under user control accepts the visibility change.
     */
    @Override
    public void setVolumeVisible(boolean isVisible) {

        FeedAdVideoView currentAdView = videoViews.get(adContainer);

        if (null == currentAdView) {
            return;
        }

        if (currentAdView.getInUserController()) {
            currentAdView.setVolumeVisible(isVisible);
        }
    }

    /**
     * Only under user control. The forbid flag is cleared before play, so play is not blocked.
     */
    @Override
    public void startVideoPlay() {
        FeedAdVideoView currentAdView = videoViews.get(adContainer);

        if (null == currentAdView) {
            return;
        }

        if (currentAdView.getInUserController()) {
            currentAdView.setFobiddenPlay(false);
            currentAdView.play();
        }
    }

    /**
     * Sets the forbid flag before pausing, so playback stays stopped until startVideoPlay clears
     * it.
     */
    @Override
    public void stopVideoPlay() {
        FeedAdVideoView currentAdView = videoViews.get(adContainer);

        if (null == currentAdView) {
            return;
        }

        if (currentAdView.getInUserController()) {
            currentAdView.setFobiddenPlay(true);
            currentAdView.pause();
        }
    }


    /**
     * The container and its video view are captured first, because releaseGroup removes the view
     * from the map and clears adContainer.
     */
    @Override
    public void dispose() {
        ViewGroup bindViewGroup = this.adContainer;
        FeedAdVideoView cachedVideoView = this.videoViews.get(bindViewGroup);
        this.releaseGroup(bindViewGroup);

        // The captured video view is destroyed only when a scheduler is present. Errors are
        // swallowed.
        if (null != this.renderTaskScheduler) {

            try {
                FeedAdVideoView attachedView = cachedVideoView;
                if (null != attachedView) {
                    attachedView.destroy();
                }
            } catch (Throwable e) {
                // $ignore
            }

            if (null != bindViewGroup) {
                this.renderTaskScheduler.tasks.remove(bindViewGroup);
            }

            RenderTaskScheduler<TapFeedAd> scheduler = this.renderTaskScheduler;
            // The scheduler may be shared with other ads, so it is stopped and its pending
            // messages dropped only when no other ad still has a task in it.
            if (scheduler.tasks.isEmpty()) {
                scheduler.stop();
                scheduler.handler.removeCallbacksAndMessages(null);
                scheduler.tasks.clear();
            }
        }

        // releaseGroup returns early when no container is bound, so the monitor is stopped here as
        // well.
        if (null != this.exposureMonitor) {
            this.exposureMonitor.stop();
            this.exposureMonitor.views.clear();
        }

        if (null != this.adInfo && null != this.adInfo.tapADTrackerObject) {
            this.adInfo.tapADTrackerObject.showListener = null;
        }

        this.adViewFactory.removeTrackedAd(this);

        if (overlayDialog != null) {
            overlayDialog.dismiss();
            overlayDialog = null;
        }

        // Repeats the reset done in releaseGroup, for the case where no container was bound.
        if (null != this.adInfo) {
            this.adInfo.setOverlayShown(false);
        }
        this.clickThrottle.lastClickTime = 0L;

        // After releaseGroup this lookup usually finds nothing. It only tears down a view still
        // mapped under the captured container.
        try {
            FeedAdVideoView adView = this.videoViews.remove(bindViewGroup);
            if (adView != null) {
                adView.pause();

                VideoPlayer player = adView.player;
                if (player != null) {
                    player.release();
                    adView.player = null;
                    adView.playerListener = null;
                }

                if (adView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }
            }
        } catch (Throwable e) {
            // $ignore
        }

        // Sends the controller the same event used in the preload swap. Errors are swallowed so
        // the listeners are still cleared.
        try {
            if (this.downloadManager != null) {
                this.downloadManager.handleEvent(new DefaultAdAction());
            }
        } catch (Throwable e) {
            // $ignore
        }

        // release listener
        this.adInteractionListener = null;
        // Clearing the installed marker means a listener set after dispose would hear onInstalled
        // again.
        this.downloadListener = null;
        this.installedNotifiedListener = null;
        this.videoAdListener = null;
        this.exposureMonitor = null;
        this.renderTaskScheduler = null;
        this.attachStateListener = null;
        this.adContainer = null;

        // An empty reference rather than null, so later contextRef.get() calls return null instead
        // of throwing.
        this.contextRef = new WeakReference<>(null);
    }


    /** The feed ads' owner (TapAdNativeImpl): one render scheduler per activity, and the exposure records of an ad. */
    public interface DownloadProvider {
        RenderTaskScheduler<TapFeedAd> obtainScheduler(Activity activity);

        /**
         * Called by releaseGroup and dispose when this ad's binding goes away.
         */
        void removeTrackedAd(TapFeedAdImpl ad);
    }

    /** The owner's floating download dialog, shown for a download ad's click and dismissed on request. */
    public interface DownloadDialogCallback {
        /**
         * handleClick, the passive listener and confirmation paths pass false. handleViewClick
         * passes true.
         */
        void showDownloadDialog(TapFeedAd feedAd, boolean originClicking);

        void dismissDownloadDialog();
    }

    /**
     * Receives bid results from sendWinNotification and sendLossNotification, with bidWin true and
     * false respectively.
     */
    public interface NotificationSender {

        void notifyBidResult(AdType adType, boolean bidWin, AdInfo adInfo, Map<String, Object> params);
    }
}
