/*
 * Serves the ad-loading entry points for feed, banner, interstitial, reward video and splash ads.
 * Each of the five listener-facing loads rejects a null request or missing config, works on the
 * request's load-attempt snapshot, may throttle by ad type and space id, then runs a fetch on
 * TaskRunner whose result or exception reaches a listener wrapper that carries an AdLoadTrace.
 * Feed ads share this instance's exposure state: per-activity schedulers call handleVisibility,
 * which reports exposures, fires show callbacks and keeps at most one feed video playing per pass.
 * Reward videos try a wasm controller first with a one-shot Java fallback, splash ads read an
 * encrypted cached bid response before going to the network, and bidding wins and losses are sent
 * as notice URLs plus tracker events.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.bumptech.glide.Glide;
import com.tapsdk.tapad.group.constants.Constants;
import com.tapsdk.tapad.internal.feed.views.FeedAdVideoView;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.ImageInfo;
import com.tapsdk.tapad.model.entities.InteractionInfo;
import com.tapsdk.tapad.model.entities.TapAdResp;
import com.tapsdk.tapad.model.entities.TrackBackData;
import com.tapsdk.tapad.stub.activity.Stub_Landscape_Activity;
import com.tapsdk.tapad.stub.activity.Stub_Playable_Landscape_Activity;
import com.tapsdk.tapad.stub.activity.Stub_Playable_Portrait_Activity;
import com.tapsdk.tapad.stub.activity.Stub_Portrait_Activity;
import com.tapsdk.tapad.stub.activity.Stub_Standard_Landscape_Activity;
import com.tapsdk.tapad.stub.activity.Stub_Standard_Portrait_Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TapAdNativeImpl implements TapAdNative {
    /**
     * Read by every fetch for the media id and key; when it is null, each load entry point reports
     * a not-initialized error and returns before scheduling any work.
     */
    public final TapAdConfig config;
    
    // 记录已上报曝光的广告视图，防止重复上报
    public final HashSet<RenderTaskScheduler.TrackedView> shownAds = new HashSet<>();

    /**
     * Scratch list used only inside handleVisibility to order the visible views; it is emptied at
     * the end of every pass and also by removeTrackedAd and dispose.
     */
    public final ArrayList<RenderTaskScheduler.TrackedView> sortedShownAds = new ArrayList<>();

    /**
     * Weak keys let an entry disappear once its host view is collected; the map is handed to every
     * feed ad, and pause and dispose walk it to pause or release the players.
     */
    public final WeakHashMap<View, FeedAdVideoView> videoViews = new WeakHashMap<>();

    /**
     * Set by pause and cleared by resume; while true, handleVisibility returns at once, so no
     * exposure is reported and no video is started or stopped. Volatile so a write on one thread
     * is seen by the callback on another.
     */
    public volatile boolean paused = false;

    // 已触发 onDistinctAdShow 的 trackId
    public final HashSet<String> distinctShownTrackIds = new HashSet<>();

    /**
     * Track ids of interstitials currently launched; showInterstitialAd refuses a second launch
     * for the same id until the registered callback's onAdClose or onShowError removes it.
     */
    public final ConcurrentHashMap<String, Boolean> loadingTrackIds = new ConcurrentHashMap<>();

    /**
     * Held weakly so this object does not keep the caller's context alive; several paths give up
     * or report an error when it has already been cleared.
     */
    public final WeakReference<Context> contextRef;
    /**
     * One scheduler per activity, created lazily by obtainScheduler; weak keys let the entry of a
     * collected activity drop out.
     */
    public final WeakHashMap<Context, RenderTaskScheduler<TapFeedAd>> feedAdHolders = new WeakHashMap<>();
    /**
     * The same instance is passed to every feed ad built by createFeedAd.
     */
    public final VideoVolumeState bidTracker;
    public final AdLoader adLoader;
    /**
     * The one floating download dialog tracked at a time; showDownloadDialog will not open another
     * while this one is added, and dismissFloatingAd nulls the field before tearing the dialog
     * down.
     */
    public FloatingAdDialog floatingDialog;

    /**
     * Shared by all feed ads: it hands out per-activity schedulers wired to handleVisibility and
     * lets an ad erase its records from the exposure bookkeeping.
     */
    public final TapFeedAdImpl.DownloadProvider exposureListener = new TapFeedAdImpl.DownloadProvider() {
        // Runs once per visibility pass of a scheduler. It first reports an exposure for each
        // visible view that was not in the previous pass's set, then replaces that set, then sorts
        // the visible views and starts at most one video, and finally stops the videos found in
        // the views passed as exposureds. Both video loops reuse activeViews, which is emptied in
        // between.
        private void handleVisibility(Set<RenderTaskScheduler.TrackedView> newlyVisibles, Set<RenderTaskScheduler.TrackedView> exposureds) {
            if (paused) return;

            ArrayList<FeedAdVideoView> activeViews = new ArrayList<>();

            if (newlyVisibles != null && newlyVisibles.size() > 0) {
                // 上报新出现广告的曝光
                for (RenderTaskScheduler.TrackedView entry : newlyVisibles) {
                    // Entries still present in shownAds were visible in the previous pass and were
                    // reported then, so they are skipped here.
                    if (!newlyVisibles.contains(entry) || shownAds.contains(entry)) continue;
                    if (entry == null) continue;

                    TapFeedAdImpl tapFeedAd = (TapFeedAdImpl) entry.ad;
                    if (tapFeedAd == null) continue;

                    try {
                        AdInfo adInfo = tapFeedAd.adInfo;
                        // An enabled tracker object takes over the exposure report; otherwise the
                        // plain view monitor URLs are hit with the ad's header list. An exception
                        // anywhere in this block only skips the rest of this ad, not the loop.
                        if (adInfo.tapADTrackerObject != null && adInfo.tapADTrackerObject.exposureTrackerObject != null && adInfo.tapADTrackerObject.exposureTrackerObject.enabled) {
                            adInfo.tapADTrackerObject.exposureTrackerObject.trackExposure();
                        } else {
                            InteractionTracker.trackAll(adInfo.viewMonitorUrls, null, adInfo.getViewMonitorHeaderListWrapper());
                        }
                        // onDistinctAdShow fires only for the first exposure of a trackId, because
                        // the id is recorded in distinctShownTrackIds and nothing in this class
                        // removes it, not even dispose; onAdShow below fires on every fresh
                        // exposure, including an ad scrolling back into view. An ad with a null or
                        // empty trackId never gets onDistinctAdShow.
                        if (tapFeedAd.adInteractionListener != null) {
                            // 去重上报首次展示
                            if (tapFeedAd.adInfo != null && tapFeedAd.adInfo.trackId != null
                                    && tapFeedAd.adInfo.trackId.length() > 0
                                    && !distinctShownTrackIds.contains(tapFeedAd.adInfo.trackId)) {
                                distinctShownTrackIds.add(tapFeedAd.adInfo.trackId);
                                tapFeedAd.adInteractionListener.onDistinctAdShow(tapFeedAd);
                            }
                            tapFeedAd.adInteractionListener.onAdShow(tapFeedAd);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
            
            // shownAds is replaced, not merged, so a view absent from one pass counts as new again
            // in the next. For example, an ad visible in passes one and three but not two is
            // reported in passes one and three.
            shownAds.clear();
            if (newlyVisibles != null) {
                shownAds.addAll(newlyVisibles);
            }

            if (newlyVisibles != null) {
                // 按 ad 的层级进行逆序，即层级越大越先处理
                sortedShownAds.addAll(newlyVisibles);
                // Views without an order sort first; after that a higher priority comes first,
                // then a smaller top, then a smaller left. For example, (priority 1, top 50) and
                // (priority 2, top 300) put the priority 2 view first, since 2 - 1 is positive for
                // the other; with equal priority, top 50 precedes top 300.
                Collections.sort(sortedShownAds, (b1, b2) -> {
                    RenderTaskScheduler.ViewOrder order1 = b1.order;
                    RenderTaskScheduler.ViewOrder order2 = b2.order;
                    if (order1 == null) {
                        return -1;
                    } else if (order2 == null) {
                        return 1;
                    }
                    int qp1 = order1.priority, qp2 = order2.priority;
                    if (qp1 != qp2) {
                        return qp2 - qp1;
                    }
                    int cp1 = order1.top, cp2 = order2.top;
                    if (cp1 != cp2) {
                        return cp1 - cp2;
                    }
                    return order1.left - order2.left;
                });
                // Only views that are still alive and contain the feed video container contribute,
                // so activeViews holds the videos in the sorted order.
                for (RenderTaskScheduler.TrackedView adHolder : sortedShownAds) {
                    View view = adHolder.viewRef == null ? null : adHolder.viewRef.get();
                    if (view == null) continue;
                    FeedAdVideoView videoView = view.findViewById(R.id.tapad_feedAdVideoContainerView);
                    if (videoView != null) {
                        activeViews.add(videoView);
                    }
                }
            }

            // 处理视频视图逻辑
            try {
                // Only the first video in sorted order that is not forbidden to play is started;
                // every later one, and every forbidden one, is stopped, so at most one feed video
                // plays after a pass.
                boolean keepAdPlaying = false;
                for (int index = 0; index < activeViews.size(); index++) {
                    FeedAdVideoView videoView = activeViews.get(index);
                    if (!videoView.getForbiddenPlay() && !keepAdPlaying) {
                        videoView.startPlay();
                        keepAdPlaying = true;
                    } else {
                        videoView.stopPlay();
                    }
                }
            } catch (Throwable t) {
                // A player failure is reported as an internal media-player event instead of
                // escaping into the scheduler, and the remaining steps of the pass still run.
                InternalErrorReporter.report(TrackEvent.MEDIA_PLAYER_FAIL_TO_UPDATE_STATUS, t, Collections.emptyMap());
            }
            // Emptied so the second loop sees only videos from exposureds and not the ones just
            // started or stopped.
            activeViews.clear();

            // 处理非活动视图逻辑
            if (exposureds != null) {
                // Views in exposureds are stopped after the visible set has been handled, so a
                // view present in both sets ends up stopped.
                for (RenderTaskScheduler.TrackedView entry : exposureds) {
                    View view = entry.viewRef == null ? null : entry.viewRef.get();
                    if (view == null) continue;
                    FeedAdVideoView videoView = view.findViewById(R.id.tapad_feedAdVideoContainerView);
                    if (videoView != null) {
                        activeViews.add(videoView);
                    }
                }
            }

            try {
                for (int index = 0; index < activeViews.size(); index++) {
                    FeedAdVideoView videoView = activeViews.get(index);
                    videoView.stopPlay();
                }
            } catch (Throwable t) {
                InternalErrorReporter.report(TrackEvent.MEDIA_PLAYER_FAIL_TO_UPDATE_STATUS, t, Collections.emptyMap());
            }
            
            // Without this clear, the next pass's addAll would pile this pass's views into its
            // sort and video handling.
            sortedShownAds.clear();
        }

        // Returns the activity's scheduler, creating one when there is no entry or the entry is
        // null; every scheduler made here reports to handleVisibility, so all of them share
        // shownAds, the sorted list and the paused flag.
        @Override
        public final RenderTaskScheduler<TapFeedAd> obtainScheduler(Activity activity) {
            RenderTaskScheduler<TapFeedAd> scheduler = null;
            if (!feedAdHolders.containsKey(activity) || feedAdHolders.get(activity) == null) {
                scheduler = new RenderTaskScheduler<>(activity);
                scheduler.visibilityListener = this::handleVisibility;
                feedAdHolders.put(activity, scheduler);
            } else {
                scheduler = feedAdHolders.get(activity);
            }
            return scheduler;
        }

        // Drops every record whose ad is this very instance, compared by identity, from both
        // shownAds and the sorted list, so if the ad is visible in a later pass it is reported
        // again. A null ad is ignored.
        @Override
        public final void removeTrackedAd(TapFeedAdImpl removed) {
            if (removed == null) return;
            // 清除同一广告的所有视图记录
            Iterator<RenderTaskScheduler.TrackedView> iterator = shownAds.iterator();
            while (iterator.hasNext()) {
                RenderTaskScheduler.TrackedView entry = iterator.next();
                if (entry == null) continue;
                if (entry.ad == removed) {
                    iterator.remove();
                }
            }
            iterator = sortedShownAds.iterator();
            while (iterator.hasNext()) {
                RenderTaskScheduler.TrackedView entry = iterator.next();
                if (entry == null) continue;
                if (entry.ad == removed) {
                    iterator.remove();
                }
            }
        }
    };

    /**
     * Keeps the context weakly and, when it resolves to an activity, obtains that activity's
     * scheduler at once as feedAdHolder; a failure there is swallowed and leaves feedAdHolder
     * null.
     */
    public TapAdNativeImpl(final Context context, final TapAdConfig config) {
        this.contextRef = new WeakReference<>(context);
        this.adLoader = new AdLoader();
        this.config = config;
        this.bidTracker = new VideoVolumeState();
        Activity activity = ContextUtil.findActivity(context);
        if (activity != null) {
            try {
                this.feedAdHolder = exposureListener.obtainScheduler(activity);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Scheduler for the constructor's activity, given to every feed ad that createFeedAd builds;
     * it stays null when the context was not an activity or creating the scheduler threw.
     */
    public RenderTaskScheduler<TapFeedAd> feedAdHolder;

    /**
     * Lets feed ads open and close the floating download dialog that this instance tracks in
     * floatingDialog.
     */
    public final TapFeedAdImpl.DownloadDialogCallback floatingAdListener = new TapFeedAdImpl.DownloadDialogCallback() {
        // Takes the activity from the ad container's context first and from the ad's own context
        // second, and returns without showing anything if the ad's context is gone or no usable
        // activity is found.
        @Override
        public final void showDownloadDialog(TapFeedAd feedAd, boolean originClicking) {
            TapFeedAdImpl tapFeedAd = (TapFeedAdImpl) feedAd;
            if (tapFeedAd.contextRef.get() == null) return;

            Activity activity = null;
            if (tapFeedAd.adContainer != null) {
                activity = ContextUtil.findActivity(tapFeedAd.adContainer.getContext());
            }
            if (activity == null) {
                activity = ContextUtil.findActivity(tapFeedAd.contextRef.get());
            }
            if (ContextUtil.isUnavailable(activity)) return;

            // An added dialog blocks a new one entirely; a tracked dialog that is not added is
            // torn down first, so its resources are released before it is replaced.
            if (floatingDialog != null) {
                if (floatingDialog.isAdded()) return;
                else dismissFloatingAd();
            }

            AdInfo adInfo = tapFeedAd.adInfo;
            Bundle arguments = new Bundle();
            FloatingAdDialog floatingAdDialog = new FloatingAdDialog();
            arguments.putParcelable("extra_ad_info", adInfo);
            floatingAdDialog.setArguments(arguments);
            floatingDialog = floatingAdDialog;

            // When the ad has a download controller, the dialog's listener is detached from any
            // other controller and registered on this one only if it is not already there, so
            // progress reaches the dialog without duplicate listeners.
            InstallAdController downloadController = tapFeedAd.downloadManager;
            if (downloadController != null) {
                // 将弹窗的下载监听从旧控制器移到当前广告的控制器
                InstallAdController previousController = floatingAdDialog.adController;
                if (previousController != null && previousController != downloadController) {
                    HostBannerListener previousListener = floatingAdDialog.listener;
                    if (previousListener != null) {
                        previousController.listeners.remove(previousListener);
                    }
                }
                floatingAdDialog.adController = downloadController;
                if (floatingAdDialog.listener == null) {
                    floatingAdDialog.listener = new HostBannerListener(floatingAdDialog);
                }
                HostBannerListener downloadListener = floatingAdDialog.listener;
                if (downloadListener != null && !downloadController.listeners.contains(downloadListener)) {
                    downloadController.listeners.add(downloadListener);
                }
            }

            final FloatingAdDialog dialog = floatingAdDialog;
            // A dismissal from the dialog itself goes through dismissFloatingAd, which keeps
            // floatingDialog in step with what is on screen.
            floatingAdDialog.dismissCallback = new FloatingAdDialog.DismissCallback() {
                @Override
                public void onDismiss() {
                    dismissFloatingAd();
                }
            };

            // If showing throws, the field is cleared only while it still points at this dialog,
            // the dialog's resources are released, and no start event is sent.
            try {
                dialog.show(activity.getFragmentManager(), "FloatingDialogFragment");
            } catch (Throwable t) {
                if (floatingDialog == dialog) {
                    floatingDialog = null;
                }
                dialog.releaseResources();
                return;
            }

            // originClicking selects the view interaction info over the button's; only an
            // interaction type of 1 makes the download controller handle an AdStartEvent for this
            // ad.
            InteractionInfo info = originClicking ? tapFeedAd.adInfo.viewInteractionInfo : tapFeedAd.adInfo.btnInteractionInfo;
            if (info != null && 1 == info.interactionType) {
                tapFeedAd.downloadManager.handleEvent((RewardEvent) new InstallAdController.AdStartEvent(tapFeedAd.adInfo));
            }
        }

        @Override
        public final void dismissDownloadDialog() {
            dismissFloatingAd();
        }
    };

    /**
     * The field is cleared first, so re-entry through the dialog's own dismissCallback finds
     * nothing left to dismiss. Each later step has its own guard, so a failure in dismissing does
     * not skip clearing the callback or releasing resources; dismissAllowingStateLoss avoids an
     * exception when the activity's state has already been saved.
     */
    public final void dismissFloatingAd() {
        FloatingAdDialog dialog = floatingDialog;
        floatingDialog = null;
        if (dialog != null) {
            try {
                if (dialog.isAdded()) {
                    dialog.dismissAllowingStateLoss();
                }
            } catch (Throwable ignored) {
            }
            try {
                dialog.dismissCallback = null;
            } catch (Throwable ignored) {
            }
            try {
                dialog.releaseResources();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Returns the remote switch value, with 0 when the remote config does not provide it.
     */
    @Override
    public int canSwitchPassiveConnection() {
        return RemoteConfig.get("tapfeedad_passive_native_support_switch", Integer.class, 0);
    }

    @Override
    public Context getContext() {
        return contextRef.get();
    }

    /**
     * Map step after the interstitial fetch: when the context's activity is alive, Glide preloads
     * the first image at its declared width and height; the ad is returned unchanged either way,
     * and an empty image list skips the preload.
     */
    private AdInfo cacheCoverImage(AdInfo ad) {
        if (!ad.materialInfo.imageInfoList.isEmpty()) {
            ImageInfo coverImageInfo = ad.materialInfo.imageInfoList.get(0);
            Activity activity = ContextUtil.findActivity(contextRef.get());
            if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                Glide.with(activity)
                    .load(coverImageInfo.imageUrl)
                    .preload(coverImageInfo.width, coverImageInfo.height);
            }
        }
        return ad;
    }

    /**
     * Returns null for an ad without material info, which fetchFeedAds then leaves out; each feed
     * ad gets the shared scheduler, video map, volume state, dialog callback, bidding reporter and
     * exposure provider.
     */
    public final TapFeedAdImpl createFeedAd(AdInfo adInfo) {
        if (adInfo.materialInfo != null) {
            return new TapFeedAdImpl(adInfo, contextRef, feedAdHolder, videoViews, bidTracker, floatingAdListener,
                                     this::onBiddingResult, exposureListener);
        }
        return null;
    }

    /**
     * Method reference target handed to feed ads so their bidding outcomes go through
     * reportBiddingResult.
     */
    private void onBiddingResult(AdType adType, boolean isWin, AdInfo adInfo, Map<String, Object> adn) {
        reportBiddingResult(adType, isWin, adInfo, adn);
    }

    /**
     * Checks run in this order: a null request reports a parameter error, then a null config
     * reports not initialized; both return without scheduling. Everything after the first check
     * uses the object returned by snapshotForLoadAttempt, not the caller's request.
     */
    @Override
    public void loadFeedAd(AdRequest request, final FeedAdListener listener) {
        if (request == null) {
            if (listener != null)
                listener.onError(ErrorCode.PARAM_ERROR.code, "\u53c2\u6570\u65e0\u6548");
            return;
        }

        final AdRequest adRequest = request.snapshotForLoadAttempt();
        String requestId = adRequest.requestId;

        if (config == null) {
            if (listener != null)
                listener.onError(ErrorCode.NOT_INITIALIZED.code, "SDK \u672a\u521d\u59cb\u5316");
            return;
        }

        // The trace is created before the wrapper, and its engine and source are set before the
        // task starts, so both are in place for any listener callback.
        AdLoadTrace adLoadingTrace = AdLoadTrace.create(requestId, adRequest.spaceId, AdType.NativeFeedAd);
        adLoadingTrace.engine = "java";
        final FeedLoadListenerWrapper feedAdWrapper = new FeedLoadListenerWrapper(adLoadingTrace, listener);
        adLoadingTrace.source = "network";

        // fetchFeedAds runs inside TaskRunner; its list reaches FeedAdLoadCallback.onSuccess and
        // any exception it throws reaches onError.
        TaskRunner.run(() -> fetchFeedAds(adRequest, adLoadingTrace)).subscribe(new FeedAdLoadCallback(feedAdWrapper, adRequest));
    }

    /**
     * An empty response throws a no-ad AdRequestException, so the listener sees an error rather
     * than an empty list. Each AdInfo is stamped with the config's media id and the request's
     * minaId before wrapping; ads without material info are dropped, so the result can be shorter
     * than the response, and a response whose ads all lack material yields an empty list that
     * still reaches onFeedAdLoad.
     */
    private List<TapFeedAd> fetchFeedAds(AdRequest request, AdLoadTrace adLoadingTrace) {
        ArrayList<AdInfo> adInfos = AdLoader.requestAds(request, config, AdType.NativeFeedAd, adLoadingTrace);

        if (adInfos.isEmpty()) {
            TrackEvent noAdError = TrackEvent.COMMON_NO_AD_ERROR;
            throw new AdRequestException(noAdError.errorCode.code, noAdError.message, request.requestId);
        }

        long config_mediaId = config.mMediaId;
        long request_minaId = request.minaId;
        ArrayList<TapFeedAd> feedAds = new ArrayList<>();
        for (int index = 0; index < adInfos.size(); index++) {
            AdInfo adInfo = adInfos.get(index);
            adInfo.mediaId = config_mediaId;
            adInfo.minaId = request_minaId;

            TapFeedAdImpl tapFeedAd = createFeedAd(adInfo);
            if (tapFeedAd != null) {
                feedAds.add(tapFeedAd);
            }
        }

        return feedAds;
    }

    /**
     * Only the first ad of a non-empty response is used, stamped with the same media id and minaId
     * as feed ads; an empty response throws the no-ad error.
     */
    private AdInfo fetchBannerAd(AdRequest request, AdLoadTrace adLoadingTrace) {
        ArrayList<AdInfo> adInfos = AdLoader.requestAds(request, config, AdType.Banner, adLoadingTrace);

        if (adInfos.isEmpty()) {
            TrackEvent noAdError = TrackEvent.COMMON_NO_AD_ERROR;
            throw new AdRequestException(noAdError.errorCode.code, noAdError.message, request.requestId);
        }

        AdInfo adInfo = adInfos.get(0);
        adInfo.mediaId = config.mMediaId;
        adInfo.minaId = request.minaId;

        return adInfo;
    }

    /**
     * Same guard order as the feed load: null request, then null config, each reporting an error
     * and returning before any task is scheduled.
     */
    @Override
    public void loadBannerAd(AdRequest request, final BannerAdListener listener) {
        if (request == null) {
            if (listener != null)
                listener.onError(ErrorCode.PARAM_ERROR.code, "\u53c2\u6570\u65e0\u6548");
            return;
        }

        request = request.snapshotForLoadAttempt();
        final AdRequest adRequest = request;

        if (config == null) {
            if (listener != null)
                listener.onError(ErrorCode.NOT_INITIALIZED.code, "SDK \u672a\u521d\u59cb\u5316");
            return;
        }

        AdLoadTrace adLoadingTrace = AdLoadTrace.create(adRequest.requestId, adRequest.spaceId, AdType.Banner);
        adLoadingTrace.engine = "java";
        final BannerLoadListenerWrapper wrapper = new BannerLoadListenerWrapper(adLoadingTrace, listener);
        adLoadingTrace.source = "network";

        TaskRunner.run(() -> {
            return fetchBannerAd(adRequest, adLoadingTrace);
        }).subscribe(new TaskRunner.Callback<AdInfo>() {
            private void reportBidding(AdType adType, boolean isWin, AdInfo adInfo, Map<String, Object> adn) {
                // callback when bidding
                reportBiddingResult(adType, isWin, adInfo, adn);
            }

            @Override
            public void onSuccess(AdInfo result) {
                // Building the banner view needs the context, so a cleared context turns a
                // successful fetch into an error on the wrapper.
                Context context = contextRef.get();
                if (context == null) {
                    wrapper.onError(101004, "Context \u4e3a\u7a7a");
                    return;
                }
                // The banner view reports its own bidding outcomes back through
                // reportBiddingResult via reportBidding.
                AdBannerView bannerAd = new AdBannerView(context, result, this::reportBidding);
                wrapper.onBannerAdLoad(bannerAd);
            }

            @Override
            public void onError(Exception cause) {
                AdErrorReporter.reportAdError(cause, wrapper, adRequest.spaceId, AdType.Banner);
            }
        });
    }

    /**
     * Like the banner fetch, but the first ad must also pass isAdValid or an init-error
     * AdRequestException is thrown; the check runs before the media id and minaId are stamped.
     */
    private AdInfo fetchInterstitialAd(AdRequest request, AdLoadTrace adLoadingTrace) {
        ArrayList<AdInfo> adInfos = AdLoader.requestAds(request, config, AdType.InterstitialAd, adLoadingTrace);

        if (adInfos.isEmpty()) {
            TrackEvent noAdError = TrackEvent.COMMON_NO_AD_ERROR;
            throw new AdRequestException(noAdError.errorCode.code, noAdError.message, request.requestId);
        }

        AdInfo adInfo = adInfos.get(0);
        if (!isAdValid(adInfo)) {
            TrackEvent initError = TrackEvent.COMMON_INIT_ERROR;
            throw new AdRequestException(initError.errorCode.code, initError.message, request.requestId);
        }
        adInfo.mediaId = config.mMediaId;
        adInfo.minaId = request.minaId;

        return adInfo;
    }

    /**
     * Only video and html materials with a non-empty info list are checked, using the first
     * entry's expireTime in seconds; an expireTime of -1 skips the check. For example, with the
     * clock at 5000 ms, now is 5 s, so an expireTime of 4 is rejected and 5 is accepted.
     * materialType indexes AdMaterialType.values(), so a value outside its ordinals throws.
     */
    public static boolean isAdValid(AdInfo adInfo) {
        if (adInfo == null) return true;

        if (adInfo.materialInfo == null) return true;

        if (AdMaterialType.values()[adInfo.materialInfo.materialType] == AdMaterialType.MaterialType_video
                && adInfo.materialInfo.videoInfoList.size() > 0) {
            long endTime = adInfo.materialInfo.videoInfoList.get(0).expireTime;
            if (endTime != -1L) {
                return endTime >= System.currentTimeMillis() / 1000;
            }
        } else if (AdMaterialType.values()[adInfo.materialInfo.materialType] == AdMaterialType.MaterialType_html
                && adInfo.materialInfo.htmlInfoList.size() > 0) {
            long endTime = adInfo.materialInfo.htmlInfoList.get(0).expireTime;
            if (endTime != -1L) {
                return endTime >= System.currentTimeMillis() / 1000;
            }
        }
        return true;
    }

    @Override
    public void loadInterstitialAd(final AdRequest request, final InterstitialAdListener listener) {
        if (request == null) {
            if (listener != null)
                listener.onError(ErrorCode.PARAM_ERROR.code, "\u53c2\u6570\u65e0\u6548");
            return;
        }

        final AdRequest adRequest = request.snapshotForLoadAttempt();

        if (config == null) {
            if (listener != null)
                listener.onError(ErrorCode.NOT_INITIALIZED.code, "SDK \u672a\u521d\u59cb\u5316");
            return;
        }
        
        // 限流
        AdType adType = AdType.InterstitialAd;
        // The throttle is keyed by ad type and space id and runs after the request and config
        // checks; a rejected call reports a throttled error and sends no request.
        if (!AdShowDebouncer.allowKeyedShow(adType, String.valueOf(adRequest.spaceId))) {
            if (listener != null) {
                listener.onError(ErrorCode.SHOW_THROTTLED.code, "\u8bf7\u6c42\u8fc7\u4e8e\u9891\u7e41");
            }
            return;
        }

        AdLoadTrace adLoadingTrace = AdLoadTrace.create(adRequest.requestId, adRequest.spaceId, adType);
        adLoadingTrace.engine = "java";
        final InterstitialLoadListenerWrapper wrapper = new InterstitialLoadListenerWrapper(adLoadingTrace, listener);
        adLoadingTrace.source = "network";

        TaskRunner.Task task = TaskRunner.run(() -> {
            return fetchInterstitialAd(adRequest, adLoadingTrace);
        });
        // The fetched ad passes through cacheCoverImage before reaching the callback, so the cover
        // preload has been requested by the time onInterstitialAdLoad runs.
        TaskRunner.Transform<AdInfo, AdInfo> cache = this::cacheCoverImage;
        TaskRunner.map(task.source, cache).subscribe(new TaskRunner.Callback<AdInfo>() {
            @Override
            public void onSuccess(AdInfo ad) {
                if (wrapper == null) {
                    return;
                }

                wrapper.onInterstitialAdLoad(new InterstitialAdImpl(TapAdNativeImpl.this, ad));
            }

            @Override
            public void onError(Exception error) {
                AdErrorReporter.reportAdError(error, wrapper, adRequest.spaceId, AdType.InterstitialAd);
            }
        });
    }

    /**
     * Launches a stub activity for the ad, landscape when renderStyles.orientation is 1 and
     * portrait otherwise. An ad with no trackId is ignored, and so is a trackId already in
     * loadingTrackIds, so showing the same ad twice does nothing until the first show closes or
     * fails.
     */
    public final void showInterstitialAd(Activity activity, AdInfo adInfo, AdRequest request, TapInterstitialAd.InterstitialAdInteractionListener listener) {
        if (adInfo == null || adInfo.trackId == null || adInfo.trackId.length() == 0) {
            return;
        }
        if (loadingTrackIds.containsKey(adInfo.trackId)) {
            return;
        }
        Class<?> klass = (adInfo.renderStyles != null && adInfo.renderStyles.orientation == 1) ? Stub_Landscape_Activity.class : Stub_Portrait_Activity.class;
        Intent intent = new Intent(activity, klass);

        loadingTrackIds.put(adInfo.trackId, Boolean.TRUE);

        // The listener is held weakly inside the registered callback; once it is collected, events
        // are dropped, but onAdClose and onShowError still remove the trackId from
        // loadingTrackIds.
        final WeakReference<TapInterstitialAd.InterstitialAdInteractionListener> listenerRef = new WeakReference<>(listener);
        CallbackRegistry.InterstitialCallback callback = new CallbackRegistry.InterstitialCallback() {
            @Override
            public void onAdShow() {
                TapInterstitialAd.InterstitialAdInteractionListener listener = listenerRef.get();
                if (listener != null) {
                    listener.onAdShow();
                }
            }

            @Override
            public void onAdValidShow() {
                TapInterstitialAd.InterstitialAdInteractionListener listener = listenerRef.get();
                if (listener != null) {
                    listener.onAdValidShow();
                }
            }

            @Override
            public void onAdClose() {
                loadingTrackIds.remove(adInfo.trackId);
                TapInterstitialAd.InterstitialAdInteractionListener listener = listenerRef.get();
                if (listener != null) {
                    listener.onAdClose();
                }
            }

            @Override
            public void onAdClick() {
                TapInterstitialAd.InterstitialAdInteractionListener listener = listenerRef.get();
                if (listener != null) {
                    listener.onAdClick();
                }
            }

            @Override
            public void onShowError(Throwable error) {
                // The failure is reported with the request's ids only while the listener is still
                // alive, and the listener then receives onAdError without the cause.
                loadingTrackIds.remove(adInfo.trackId);
                TapInterstitialAd.InterstitialAdInteractionListener listener = listenerRef.get();
                if (listener != null) {
                    AdRequestException errorReport = new AdRequestException(104001, error.getMessage(), request.requestId);
                    AdErrorReporter.reportAdError(errorReport, null, request.spaceId, AdType.InterstitialAd);
                    listener.onAdError();
                }
            }
        };

        Bundle bundle = new Bundle();
        // The callback is stored in the registry under its hash code and the same int is put into
        // the extras; a callback whose hash equals Integer.MIN_VALUE is neither registered nor
        // passed.
        if (callback.hashCode() != Integer.MIN_VALUE) {
            int hashCode = callback.hashCode();
            CallbackRegistry.screenCallbacks.put(hashCode, callback);
            bundle.putInt("c_id", hashCode);
        }

        bundle.putParcelable("data", adInfo);
        bundle.putParcelable("request", request);

        bundle.putString("adType", "InterstitialAd");
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    /**
     * Same checks as the interstitial fetch, for the rewarded type: no ads throws the no-ad error,
     * an invalid first ad throws the init error.
     */
    private AdInfo fetchRewardAd(AdRequest request, AdLoadTrace adLoadingTrace) {
        ArrayList<AdInfo> adInfos = AdLoader.requestAds(request, config, AdType.RewardedAd, adLoadingTrace);

        if (adInfos.isEmpty()) {
            TrackEvent noAdError = TrackEvent.COMMON_NO_AD_ERROR;
            throw new AdRequestException(noAdError.errorCode.code, noAdError.message, request.requestId);
        }

        AdInfo adInfo = adInfos.get(0);
        if (!isAdValid(adInfo)) {
            TrackEvent initError = TrackEvent.COMMON_INIT_ERROR;
            throw new AdRequestException(initError.errorCode.code, initError.message, request.requestId);
        }
        adInfo.mediaId = config.mMediaId;
        adInfo.minaId = request.minaId;

        return adInfo;
    }

    /**
     * Java path used by loadRewardVideoAd: runs fetchRewardAd with the trace on TaskRunner and
     * reports through RewardVideoLoadCallback with null extras.
     */
    public final void loadRewardVideoAsync(AdLoadTrace adLoadingTrace, AdRequest request, final RewardVideoAdListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("space_id", request.spaceId);
        params.put("user_id", request.userId);
        params.put("reward_name", request.rewardName);
        params.put("reward_amount", request.rewardAmount);
        
        TaskRunner.run(() -> fetchRewardAd(request, adLoadingTrace)).subscribe(new RewardVideoLoadCallback(request, listener, this, null));
    }

    /**
     * Java path used by the bidding load: no trace, and the given extras are passed on into the
     * created RewardVideoAd.
     */
    public final void startRewardVideoLoad(AdRequest request, final RewardVideoAdListener listener, RewardContext.Extras extras) {
        TaskRunner.run(() -> fetchRewardAdOrThrow(request)).subscribe(new RewardVideoLoadCallback(request, listener, this, extras));
    }

    /**
     * Same checks as fetchRewardAd but without a trace, and each AdRequestException is thrown
     * wrapped in a RuntimeException.
     */
    private AdInfo fetchRewardAdOrThrow(AdRequest request) {
        ArrayList<AdInfo> adInfos = AdLoader.requestAds(request, config, AdType.RewardedAd, null);

        if (adInfos.isEmpty()) {
            TrackEvent noAdError = TrackEvent.COMMON_NO_AD_ERROR;
            throw new RuntimeException(new AdRequestException(noAdError.errorCode.code, noAdError.message, request.requestId));
        }

        AdInfo adInfo = adInfos.get(0);
        if (!isAdValid(adInfo)) {
            TrackEvent initError = TrackEvent.COMMON_INIT_ERROR;
            throw new RuntimeException(new AdRequestException(initError.errorCode.code, initError.message, request.requestId));
        }
        adInfo.mediaId = config.mMediaId;
        adInfo.minaId = request.minaId;
        return adInfo;
    }

    /**
     * Guards run in order: null request, null config, then the throttle keyed by type and space
     * id; each reports its error and returns.
     */
    @Override
    public void loadRewardVideoAd(AdRequest request, final RewardVideoAdListener listener) {
        if (request == null) {
            if (listener != null)
                listener.onError(ErrorCode.PARAM_ERROR.code, "\u53c2\u6570\u65e0\u6548");
            return;
        }

        final AdRequest adRequest = request.snapshotForLoadAttempt();

        if (config == null) {
            if (listener != null)
                listener.onError(ErrorCode.NOT_INITIALIZED.code, "SDK \u672a\u521d\u59cb\u5316");
            return;
        }

        // 限流
        AdType adType = AdType.RewardedAd;
        if (!AdShowDebouncer.allowKeyedShow(adType, String.valueOf(adRequest.spaceId))) {
            if (listener != null) {
                listener.onError(ErrorCode.SHOW_THROTTLED.code, "\u8bf7\u6c42\u8fc7\u4e8e\u9891\u7e41");
            }
            return;
        }

        AdLoadTrace adLoadingTrace = AdLoadTrace.create(adRequest.requestId, adRequest.spaceId, AdType.RewardedAd);
        // Trace and wrapper are created before the wasm attempt so both the wasm and Java paths
        // report through the same traced listener.
        RewardVideoAdListener listenerWithTrace = new RewardLoadListenerWrapper(adLoadingTrace, listener);
        adLoadingTrace.source = "network";

        // tryWasmRewardLoad gets the Java load as its fallback, which resets the trace engine to
        // java; when it returns false the Java load starts right here instead, so one of the two
        // paths always takes over the request.
        boolean enabled = tryWasmRewardLoad(adRequest, listenerWithTrace, () -> loadRewardVideoJava(adLoadingTrace, adRequest, listenerWithTrace), adLoadingTrace);
        if (!enabled) {
            adLoadingTrace.engine = "java";
            loadRewardVideoAsync(adLoadingTrace, adRequest, listenerWithTrace);
        }
    }

    /**
     * A null config reports not initialized to the result listener. There is no throttle here; the
     * fallback for the wasm attempt and the path used when wasm is not available are both
     * startRewardVideoLoad with the extras.
     */
    public final void loadRewardVideoWithBid(AdRequest request, final BiddingRewardLoader.LoadTask.ResultListener listener, RewardContext.Extras extras) {
        if (config == null) {
            listener.onError(ErrorCode.NOT_INITIALIZED.code, "SDK 未初始化");
            return;
        }

        boolean enabled = tryWasmRewardLoad(request, listener, () -> loadRewardVideo(request, listener, extras), null);
        if (enabled) return;

        startRewardVideoLoad(request, listener, extras);
    }

    /**
     * Returns false when wasm cannot be used at all (context cleared, switch off, device
     * unsupported), leaving the Java load to the caller. Otherwise it returns true after taking
     * charge: the wasm load started, the fallback ran, or the listener got an error. The handled
     * flag makes the fallback run at most once across the controller's error callback and the
     * recovery below.
     */
    public final boolean tryWasmRewardLoad(AdRequest request, final RewardVideoAdListener listener, Runnable fallback, AdLoadTrace trace) {
        Context context = contextRef.get();
        if (context == null) return false;

        // DeviceInfoCache.instance is created lazily with double-checked locking on the class.
        if (DeviceInfoCache.instance == null) {
            synchronized (DeviceInfoCache.class) {
                if (DeviceInfoCache.instance == null) {
                    DeviceInfoCache.instance = new DeviceInfoCache();
                }
            }
        }
        DeviceInfoCache deviceInfoCache = DeviceInfoCache.instance;
        // The runtime is initialised with the application context on first use; if that context is
        // null it stays uninitialised and the checks below still run.
        RuntimeInitializer runtimeInitializer = RuntimeInitializer.getInstance();
        if (!runtimeInitializer.initialized) {
            Context applicationContext = context.getApplicationContext();
            if (applicationContext != null) {
                runtimeInitializer.init(applicationContext);
            }
        }
        // The enabled flag is recomputed from the current switch config on every call, so a remote
        // change takes effect on the next load.
        deviceInfoCache.enabled = deviceInfoCache.resolveEnabled(DeviceInfoCache.currentSwitchConfig());
        if (!deviceInfoCache.enabled) return false;
        if (!deviceInfoCache.isSupported(context)) return false;

        AtomicBoolean handled = new AtomicBoolean(false);
        RewardVideoAdController controller;
        try {
            controller = new RewardVideoAdController(context, request, config);
        } catch (Throwable error) {
            controller = null;
        }
        if (controller != null) {
            try {
                if (trace != null) trace.engine = "wasm";
                // A failure reported by the controller runs the fallback through runOnce. The
                // trace engine is set to wasm before the load call; the Java fallback from
                // loadRewardVideoAd sets it back to java.
                RewardVideoAdController.ErrorCallback callback = cause -> runOnce(handled, fallback, cause);
                controller.load(new WasmRewardListener(controller, listener, callback));
                // Returning here means load returned normally; every later step handles a load
                // call that threw or a controller that could not be built.
                return true;
            } catch (Throwable error) {
                // fallthrough
            }
        }
        // If the error callback already ran the fallback before load threw, nothing more is done.
        if (handled.get()) return true;
        // A constructor failure left controller null, so the Java fallback runs at once, unless it
        // already ran.
        if (controller == null) {
            if (handled.compareAndSet(false, true)) {
                fallback.run();
            }
            return true;
        }

        // outcome stays 3, which triggers nothing below, when the load has already finished or the
        // counter is already 2 or 3.
        int outcome = 3;
        if (!controller.loadFinished) {
            // 尝试取消尚未完成的 wasm 加载
            RefCounter state = controller.loadState;
            // Compare-and-set loop on the shared counter: 2 or 3 leaves it as is (transition 3), 0
            // becomes 2 (transition 1), and any other value becomes 3 (transition 2). It retries
            // only when another thread changed the counter between get and compareAndSet. For
            // example, a counter at 1 becomes 3 and the listener gets the wasm failure error.
            int transition;
            while (true) {
                int current = state.counter.get();
                if (current == 2 || current == 3) {
                    transition = 3;
                    break;
                }
                int next = current == 0 ? 2 : 3;
                if (!state.counter.compareAndSet(current, next)) {
                    continue;
                }
                transition = current == 0 ? 1 : 2;
                break;
            }
            if (transition == 1) {
                outcome = 1;
            } else if (transition == 2) {
                outcome = 2;
            }
        }
        // Transition 1 releases the controller and runs the Java fallback at most once; transition
        // 2 reports the failure to the listener without falling back.
        if (outcome == 1) {
            controller.release();
            if (handled.compareAndSet(false, true)) {
                fallback.run();
            }
        } else if (outcome == 2) {
            listener.onError(100003, "wasm reward load failed");
        }
        return true;
    }

    /**
     * Only the first caller to flip handled logs the error and runs the fallback; later calls
     * return silently.
     */
    private void runOnce(AtomicBoolean handled, Runnable fallback, Exception error) {
        if (!handled.compareAndSet(false, true)) return;
        android.util.Log.w("TapAdNativeImpl", "wasm reward load failed, Java path: " + error);
        fallback.run();
    }

    /**
     * Fallback target for loadRewardVideoWithBid.
     */
    private void loadRewardVideo(AdRequest request, final RewardVideoAdListener listener, RewardContext.Extras extras) {
        startRewardVideoLoad(request, listener, extras);
    }

    /**
     * Fallback target for loadRewardVideoAd; it marks the trace as java before starting the load,
     * overriding the wasm mark.
     */
    private void loadRewardVideoJava(AdLoadTrace adLoadingTrace, AdRequest request, final RewardVideoAdListener listener) {
        adLoadingTrace.engine = "java";
        loadRewardVideoAsync(adLoadingTrace, request, listener);
    }

    private AdInfo fetchSplashAd(AdRequest request, AdLoadTrace adLoadingTrace) {
        // 1. 从缓存获取
        // 2. 不存在缓存，进行网络请求，并缓存 bidResponse
        // 3. 校验是否存在缓存 track_ids
        // 4. 存在：从中得到一个展示的 track_id，需要将 track_ids 更新
        // 5. 不存在：抛出错误
        ArrayList<AdInfo> loadedAds;
        // The request context is created before the lookup so the cache and network branches both
        // bind experiment data with its mediaId and adnDeviceId.
        AdLoader.AdRequestContext requestContext = AdLoader.createRequestContext(request, config);
        AdLoader.reportRequestParams(request, AdType.SplashAd);
        // The labelled block lets a cache hit jump straight to the track-id filtering with break
        // lookup, skipping the network request. Inside, any failure other than AdRequestException
        // and ApiException is rethrown as a no-ad AdRequestException carrying its message.
        lookup:
        {
            try {
                // A null config, a missing media key or one shorter than 64 characters fails here
                // before any cache or network access; the key's substring from index 32 is the AES
                // key for the cached response.
                if (config == null || config.mMediaKey == null || config.mMediaKey.length() < 64) {
                    throw new AdRequestException(ErrorCode.MEDIA_KEY_INVALID.code, "\u5a92\u4f53\u5bc6\u94a5\u65e0\u6548", request.requestId);
                }

                try {
                    // 1. 检查开屏广告缓存
                    String splashMaterialKey = AdLoader.buildSplashMaterialKey(config.mMediaId, request.spaceId);
                    // Any failure reading, decrypting or parsing the cached response is caught
                    // below, and the network request runs instead.
                    String cachedResponse = (String) adLoader.cache.get(splashMaterialKey, String.class, 2);
                    TapAdResp.BidResponse bidResponse = TapAdResp.BidResponse.parseFrom(
                            AesCipher.decrypt(cachedResponse == null ? "" : cachedResponse, config.mMediaKey.substring(32)));
                    if (bidResponse != null && bidResponse.getAdsCount() > 0) {
                        List<TapAdResp.AdObject> adObjects = bidResponse.getAdsList();
                        // A cached response with ads is preloaded and dispatched as a cache hit; a
                        // null strategy falls back to DEFAULT, and each loaded ad is bound to it
                        // with the request id and context ids. An exception here also falls
                        // through to the network request.
                        try {
                            loadedAds = adLoader.preloadAds(adObjects, request, config, bidResponse);
                            ConfigSnapshot strategy = AdLoader.dispatchBidResponse(bidResponse, request, config, true, requestContext);
                            String requestId = request.requestId;
                            long splashSpaceId = requestContext.mediaId;
                            String sdkRequestId = requestContext.adnDeviceId;
                            if (strategy == null) strategy = ConfigSnapshot.DEFAULT;

                            for (AdInfo loadedSplashAdEach : loadedAds) {
                                if (loadedSplashAdEach != null) {
                                    loadedSplashAdEach.bindExperimentRequestContext(strategy, requestId, splashSpaceId, sdkRequestId);
                                }
                            }
                            if (adLoadingTrace != null) adLoadingTrace.source = "cache";
                            break lookup;
                        } catch (Exception e) {
                        }
                    }
                } catch (Throwable e) {
                    // 缓存读取失败时走网络请求
                }

                if (adLoadingTrace != null) adLoadingTrace.source = "network";

                // 2. 请求开屏广告
                TapAdResp.BidResponse bidResponse = AdLoader.fetchBidResponseInternal(request, config, requestContext);

                long splashStartTime = System.currentTimeMillis();

                // A fresh response is encrypted and stored under the same key that the lookup
                // reads, replacing the old entry even when the response has no ads.
                if (bidResponse != null) {
                    // 3. 缓存开屏广告 materials
                    String splashMaterialKey = AdLoader.buildSplashMaterialKey(config.mMediaId, request.spaceId);
                    String encryptedResponse = AesCipher.encrypt(bidResponse.toByteArray(), config.mMediaKey.substring(32));
                    adLoader.cache.put(splashMaterialKey, encryptedResponse, 2);

                    // 如果有 track_ids, 缓存 track_ids
                    if (bidResponse.getAdsCount() > 0) {
                        // Each ad object gets TrackBackData from the space id and the response's
                        // request id and uuid, and all its track ids are cached, so later loads
                        // can match ads against that list.
                        loadedAds = new ArrayList<>();
                        ArrayList<String> track_ids = new ArrayList<>();
                        for (TapAdResp.AdObject adObject : bidResponse.getAdsList()) {
                            String trackId = adObject.getTrackId();
                            track_ids.add(trackId);
                            String sdkRequestId = bidResponse.getRequestId();
                            String reqUuid = bidResponse.getReqUuid();
                            long splashSpaceId = request.spaceId;
                            TrackBackData trackBackData = new TrackBackData(splashSpaceId, sdkRequestId, reqUuid);
                            loadedAds.add(new AdInfo(adObject, trackBackData));
                        }
                        // Here the strategy is looked up from AdTracker by request id, whereas the
                        // cache branch gets it from dispatching the response.
                        ConfigSnapshot strategy = AdTracker.getInstance().lookupStrategy(request.requestId);
                        String requestId = request.requestId;
                        long splashSpaceId = requestContext.mediaId;
                        String sdkRequestId = requestContext.adnDeviceId;
                        if (strategy == null) strategy = ConfigSnapshot.DEFAULT;
                        
                        for (AdInfo loadedSplashAd : loadedAds) {
                            if (loadedSplashAd != null) {
                                loadedSplashAd.bindExperimentRequestContext(strategy, requestId, splashSpaceId, sdkRequestId);
                            }
                        }
                        adLoader.cacheTrackIds(track_ids, request, config);
                    } else {
                        // A response without ads, like a null response below, falls back to the
                        // loader's pendingTrackIds list as the candidate ads.
                        loadedAds = adLoader.pendingTrackIds;
                    }
                } else {
                    loadedAds = adLoader.pendingTrackIds;
                }
            } catch (AdRequestException error) {
                throw error;
            } catch (ApiException error) {
                throw error;
            } catch (Throwable error) {
                throw new AdRequestException(ErrorCode.NO_AD.code, error.getMessage(), request.requestId);
            }
        }
        
        // 4. 逐条比较 loadTrackIds 和 cachedTrackIds 可用的广告条目
        final ArrayList<AdInfo> availableAds = new ArrayList<>();
        // Candidates are kept only if they have at least one image and their trackId is still in
        // the cached track-id list, in arrival order. For example, loaded ads a, b, c with cached
        // ids c and a yield a then c, and a is returned.
        List<String> cachedTrackIds = Arrays.asList(adLoader.loadCachedTrackIds(request, config));
        final Set<String> cachedTrackIdSet = new HashSet<>(new ArrayList<>(cachedTrackIds));
        for (int loadTrackIdsIndex = 0, loadTrackIdsCount = loadedAds.size(); loadTrackIdsIndex < loadTrackIdsCount; loadTrackIdsIndex++) {
            AdInfo adInfo = loadedAds.get(loadTrackIdsIndex);
            if (adInfo.materialInfo == null || adInfo.materialInfo.imageInfoList.isEmpty()) continue;
            if (cachedTrackIdSet.contains(adInfo.trackId)) {
                availableAds.add(adInfo);
            }
        }

        if (!availableAds.isEmpty()) {
            // 5. 有可展示的广告，展示广告，清除此 trackId 的广告缓存，更新缓存 trackIds
            AdInfo adInfo = availableAds.get(0);
            adInfo.mediaId = config.mMediaId;
            adInfo.minaId = request.minaId;

            AdLoader adLoader = this.adLoader;
            String trackId = adInfo.trackId;
            // The returned trackId is removed from the cached list and the rest is written back;
            // when none remain, the cached splash response is deleted too, so the next load goes
            // to the network. With cached ids a and c and a shown, only c is written back.
            String[] strings = adLoader.loadCachedTrackIds(request, config);
            if (strings.length > 0) {
                Set<String> availableTrackIds = new HashSet<>(Arrays.asList(strings));
                availableTrackIds.remove(trackId);
                if (availableTrackIds.size() == 0) {
                    adLoader.removeCachedValue(AdLoader.buildSplashMaterialKey(config.mMediaId, request.spaceId));
                }
                adLoader.cacheTrackIds(new ArrayList<>(availableTrackIds), request, config);
            }

            return adInfo;
        } else {
            // 5. 没有可展示的广告，抛出错误
            TrackEvent noAdError = TrackEvent.COMMON_NO_AD_ERROR;
            throw new AdRequestException(noAdError.errorCode.code, noAdError.message, request.requestId);
        }
    }

    /**
     * Material type 5 selects the playable stub activities and any other type the standard ones;
     * renderStyles.orientation 1 picks landscape in both. renderStyles is read without a null
     * check, so the ad must carry it.
     */
    public static Intent createAdIntent(Activity activity, AdInfo adInfo) {
        Class<?> adActivityClass;
        if (adInfo.materialInfo != null && 5 == adInfo.materialInfo.materialType) {
            adActivityClass = adInfo.renderStyles.orientation == 1 ? Stub_Playable_Landscape_Activity.class : Stub_Playable_Portrait_Activity.class;
        } else {
            adActivityClass = adInfo.renderStyles.orientation == 1 ? Stub_Standard_Landscape_Activity.class : Stub_Standard_Portrait_Activity.class;
        }

        return new Intent(activity, adActivityClass);
    }

    /**
     * Same guards as the interstitial load: null request, null config, then the type-and-space
     * throttle, each reporting an error and returning.
     */
    @Override
    public void loadSplashAd(AdRequest request, final SplashAdListener listener) {
        if (request == null) {
            if (listener != null)
                listener.onError(ErrorCode.PARAM_ERROR.code, "\u53c2\u6570\u65e0\u6548");
            return;
        }

        request = request.snapshotForLoadAttempt();
        final AdRequest adRequest = request;

        if (this.config == null) {
            if (listener != null)
                listener.onError(ErrorCode.NOT_INITIALIZED.code, "SDK \u672a\u521d\u59cb\u5316");
            return;
        }

        AdType adType = AdType.SplashAd;
        if (!AdShowDebouncer.allowKeyedShow(adType, String.valueOf(adRequest.spaceId))) {
            if (listener != null) {
                listener.onError(ErrorCode.SHOW_THROTTLED.code, "\u8bf7\u6c42\u8fc7\u4e8e\u9891\u7e41");
            }
            return;
        }

        AdLoadTrace adLoadingTrace = AdLoadTrace.create(adRequest.requestId, adRequest.spaceId, adType);
        adLoadingTrace.engine = "java";
        final SplashLoadListenerWrapper wrapper = new SplashLoadListenerWrapper(adLoadingTrace, listener);
        // No trace source is set here because fetchSplashAd marks it cache or network itself
        // depending on where the ad came from.
        TaskRunner.run(() -> {
            return fetchSplashAd(adRequest, adLoadingTrace);
        }).subscribe(new TaskRunner.Callback<AdInfo>() {
            @Override
            public void onError(Exception e) {
                AdErrorReporter.reportAdError(e, wrapper, adRequest.spaceId, AdType.SplashAd);
            }

            @Override
            public void onSuccess(AdInfo ad) {
                // preload cover image
                Activity activity = ContextUtil.findActivity(contextRef.get());
                // The cover preload uses the application context, so the Glide request is not
                // bound to the activity's lifecycle, and it runs only while an activity can still
                // be found for the context.
                if (activity != null && ad != null && ad.materialInfo != null && !ad.materialInfo.imageInfoList.isEmpty()) {
                    Glide.with(activity.getApplicationContext())
                        .load(ad.materialInfo.imageInfoList.get(0).imageUrl)
                        .preload();
                }

                wrapper.onSplashAdLoad(new SplashAdImpl(TapAdNativeImpl.this, ad));
            }
        });
    }

    /**
     * Teardown order: the dialog, then every tracked video player released and unlinked, then the
     * static AdCacheRegistry maps, which empties them for every instance, then each scheduler
     * stopped with its pending handler messages and tracked views cleared, and finally the local
     * maps. distinctShownTrackIds and loadingTrackIds are left as they are.
     */
    @Override
    public void dispose() {
        dismissFloatingAd();

        for (Map.Entry<View, FeedAdVideoView> entry : videoViews.entrySet()) {
            FeedAdVideoView videoView = entry.getValue();
            if (videoView != null && videoView.player != null) {
                videoView.player.release();
                videoView.player = null;
                videoView.playerListener = null;
            }
        }

        videoViews.clear();

        AdCacheRegistry.feedAdRegistry.clear();
        AdCacheRegistry.adObjectRegistry.clear();

        try {
            for (Map.Entry<Context, RenderTaskScheduler<TapFeedAd>> entry : feedAdHolders.entrySet()) {
                RenderTaskScheduler<TapFeedAd> scheduler = entry.getValue();
                if (scheduler != null) {
                    scheduler.stop();
                    scheduler.handler.removeCallbacksAndMessages(null);
                    scheduler.trackedViews.clear();
                }
            }
        } catch (Throwable ignored) {
        }
        feedAdHolders.clear();
        shownAds.clear();
        sortedShownAds.clear();
    }

    /**
     * Marks the instance paused so later visibility passes are ignored, and pauses every tracked
     * video; resume only clears the flag, so videos start again on the next visibility pass rather
     * than at once.
     */
    @Override
    public void pause() {
        paused = true;
        for (Map.Entry<View, FeedAdVideoView> entry : videoViews.entrySet()) {
            FeedAdVideoView videoView = entry.getValue();
            if (videoView != null) {
                videoView.pausePlay();
            }
        }
    }

    @Override
    public void resume() {
        paused = false;
    }

    /**
     * Without an AdInfo only a loss is sent, built from the global loss notice URL and additional
     * plus media_id; a win without an AdInfo sends nothing. With an AdInfo, a null type or
     * additional, or a first win notice URL that is missing or not http, sends nothing. A win
     * fills macros in that URL and appends info; a loss builds a loss URL. Both then forward
     * parsed fields to AdTracker, and any exception inside is swallowed.
     */
    @Override
    public void reportBiddingResult(AdType adType, boolean isSuccess, AdInfo adInfo, Map<String, Object> additional) {
        GlobalConfig globalConfig = ConfigFetcher.SdkInitializerHolder.instance.globalConfig;

        if (adInfo == null) {
            if (!isSuccess) {
                additional.put("media_id", config.mMediaId);
                String lossingUrl = HeaderUtils.buildUrl(globalConfig.lossNoticeUrl, additional);
                InteractionTracker.trackAll(Collections.singletonList(lossingUrl), null, null);
            }
            return;
        }

        if (adType == null || additional == null || adInfo.winNoticeUrls == null || adInfo.winNoticeUrls.size() == 0 || !HeaderUtils.isHttpUrl(adInfo.winNoticeUrls.get(0))) {
            return;
        }

        adType.name();
        String noticeUrl = adInfo.winNoticeUrls.get(0);
        additional.toString();

        // report biding result
        try {
            // info starts as a copy of additional, so the keys added to it do not reach the
            // caller's map; additional itself changes only through the expect_cost_price rename
            // below.
            Map<String, Object> info = new HashMap<>(additional);
            info.put("media_id", config.mMediaId);
            info.put("space_id", adInfo.spaceId);
            if (isSuccess) {
                // expect_cost_price in additional is replaced by a formatted price before the
                // macros are filled, so the notice URL sees price, while info keeps the raw
                // expect_cost_price for the tracker call.
                if (additional.containsKey("expect_cost_price")) {
                    Object expectCostPriceObj = additional.get("expect_cost_price");
                    additional.remove("expect_cost_price");
                    additional.put("price", AssetBundle.formatPrice(String.valueOf(expectCostPriceObj)));
                }
                info.put("dsp_track_id", adInfo.trackId);
                info.put("x_code", String.valueOf(50102003));
                String queryString = HeaderUtils.replaceMacros(noticeUrl, additional);
                String url = HeaderUtils.buildUrl(queryString, info);
                InteractionTracker.trackAll(Collections.singletonList(url), null, null);

                // 上报竞价成功
                String b_reqId = (adInfo.trackBackData != null) ? adInfo.trackBackData.requestId : null;
                // Numeric fields may arrive as a Number or as text; text that fails to parse
                // leaves the field null. For example, win_price "1.5" becomes 1.5, while "abc"
                // stays null and is sent to the tracker as 0.0.
                Double b_winPrice = null;
                Object winPriceObj = info.get("win_price");
                if (winPriceObj != null) {
                    if (winPriceObj instanceof Number) {
                        b_winPrice = ((Number) winPriceObj).doubleValue();
                    } else {
                        try {
                            b_winPrice = Double.parseDouble(String.valueOf(winPriceObj));
                        } catch (Throwable ignored) {
                        }
                    }
                }
                Double b_expectCostPrice = null;
                Object expectObj = info.get("expect_cost_price");
                if (expectObj != null) {
                    if (expectObj instanceof Number) {
                        b_expectCostPrice = ((Number) expectObj).doubleValue();
                    } else {
                        try {
                            b_expectCostPrice = Double.parseDouble(String.valueOf(expectObj));
                        } catch (Throwable ignored) {
                        }
                    }
                }
                // price is taken from info as the caller supplied it; when it is missing it is
                // formatted from the parsed win price.
                String b_price = (String) info.get("price");
                if (b_price == null && b_winPrice != null) {
                    try {
                        b_price = AssetBundle.formatPrice(String.valueOf(b_winPrice));
                    } catch (Throwable ignored) {
                    }
                }
                // The media id comes from config first; when config is null or its id renders as
                // "0", the ad's own mediaId is used if positive, otherwise the value stays as it
                // was.
                String b_mediaId = null;
                if (config != null) {
                    b_mediaId = String.valueOf(config.mMediaId);
                }
                if (b_mediaId == null || b_mediaId.length() == 0 || "0".equals(b_mediaId)) {
                    if (adInfo.mediaId > 0) {
                        b_mediaId = String.valueOf(adInfo.mediaId);
                    }
                }
                AdTracker.getInstance().trackBidWin(
                    b_reqId,
                    adInfo.trackId,
                    adType,
                    adInfo.spaceId,
                    b_winPrice != null ? b_winPrice : 0.0,
                    b_expectCostPrice,
                    b_price,
                    b_mediaId
                );
            } else {
                // 上报竞价失败
                info.putAll(additional);
                // Before this, additional was applied over info again, so the caller's values win
                // over media_id and space_id if additional carries those keys.
                info.put("req_uuid", adInfo.trackBackData.requestUuid);
                info.put("request_id", adInfo.trackBackData.requestId);
                // The loss URL is built from the ad's notice URL and the global loss notice URL
                // together with info.
                String lossingUrl = HeaderUtils.buildLossUrl(info, noticeUrl, globalConfig.lossNoticeUrl);
                InteractionTracker.trackAll(Collections.singletonList(lossingUrl), null, null);

                // 抽取 bid loss 维度字段并上报
                String b_reqId = (adInfo.trackBackData != null) ? adInfo.trackBackData.requestId : null;

                // lose_reason is parsed the same way; a missing or unparsable reason is sent as -1
                // with a null code.
                Integer b_loseReason = null;
                Object loseReasonObj = info.get("lose_reason");
                if (loseReasonObj != null) {
                    if (loseReasonObj instanceof Number) {
                        b_loseReason = ((Number) loseReasonObj).intValue();
                    } else {
                        try {
                            b_loseReason = Integer.parseInt(String.valueOf(loseReasonObj));
                        } catch (Throwable ignored) {
                        }
                    }
                }
                // Known loss-reason constants map to fixed names, and any other parsed code is
                // sent as its decimal string.
                String b_loseReasonCode = null;
                if (b_loseReason != null) {
                    int code = b_loseReason;
                    if (code == Constants.BiddingLossReason.LOW_PRICE) {
                        b_loseReasonCode = "LOW_PRICE";
                    } else if (code == Constants.BiddingLossReason.NO_AD) {
                        b_loseReasonCode = "NO_AD";
                    } else if (code == Constants.BiddingLossReason.NOT_COMPETITION) {
                        b_loseReasonCode = "NOT_COMPETITION";
                    } else if (code == Constants.BiddingLossReason.OTHER) {
                        b_loseReasonCode = "OTHER";
                    } else {
                        b_loseReasonCode = String.valueOf(b_loseReason);
                    }
                }
                // highest_loss_price and adn_id follow the same Number-or-text parsing, staying
                // null when absent or unparsable.
                Double b_highestLossPrice = null;
                Object hlpObj = info.get("highest_loss_price");
                if (hlpObj != null) {
                    if (hlpObj instanceof Number) {
                        b_highestLossPrice = ((Number) hlpObj).doubleValue();
                    } else {
                        try {
                            b_highestLossPrice = Double.parseDouble(String.valueOf(hlpObj));
                        } catch (Throwable ignored) {
                        }
                    }
                }
                Integer b_adnId = null;
                Object adnObj = info.get("adn_id");
                if (adnObj != null) {
                    if (adnObj instanceof Number) {
                        b_adnId = ((Number) adnObj).intValue();
                    } else {
                        try {
                            b_adnId = Integer.parseInt(String.valueOf(adnObj));
                        } catch (Throwable ignored) {
                        }
                    }
                }
                String b_reqUuid = (adInfo.trackBackData != null) ? adInfo.trackBackData.requestUuid : null;

                AdTracker.getInstance().trackBidLoss(
                    b_reqId,
                    adInfo.trackId,
                    adType,
                    adInfo.spaceId,
                    b_loseReason != null ? b_loseReason : -1,
                    b_loseReasonCode,
                    b_highestLossPrice,
                    b_adnId,
                    b_reqUuid
                );
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Parses the track-back data from ad_info and copies its non-empty request id, non-empty req
     * uuid and non-negative space id into additional, changing the caller's map, then sends a loss
     * with no AdInfo, so only the global loss notice URL is hit and the Banner type goes unused. A
     * null parse result or any exception ends the call silently.
     */
    @Override
    public void sendLossNotification(String ad_info, Map<String, Object> additional) {
        try {
            TrackBackData trackData = AdErrorReporter.parseTrackBackData(ad_info);
            if (trackData == null) return;
            if (trackData.requestId != null && trackData.requestId.length() > 0) {
                additional.put("request_id", trackData.requestId);
            }
            if (trackData.requestUuid != null && trackData.requestUuid.length() > 0) {
                additional.put("req_uuid", trackData.requestUuid);
            }
            if (trackData.spaceId >= 0) {
                additional.put("space_id", trackData.spaceId);
            }
            reportBiddingResult(AdType.Banner, false, null, additional);
        } catch (Throwable ignored) {
        }
    }
}
