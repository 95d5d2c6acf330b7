/*
 * Tracks the download and install state of one ad's app and forwards it to a list of
 * AdEventListener callbacks. The constructor wires three inputs: an AppDownloadHelper adapter on
 * installManager for progress and state, a TypedEventBus subscription for StringHolder install
 * notices, and another for DataEvent ad updates. handleEvent drives the work: start and load
 * events begin a download through handleAdStart, hide, pause and resume act on the current
 * download, an AdInstalledEvent opens the install activity, and a DefaultAdAction tears everything
 * down. updateAdInfo sets currentAd together with the packageName task key, pendingPackageName and
 * the installed flag.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.stub.activity.Stub_Install_or_OpenApp_Translucent_Activity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

/**
 * 安装广告控制器
 *
 * <p>跟踪素材的下载与安装状态，通过 {@link AdEventListener} 分发给监听者；内部监听
 * {@link AdInfoEventListener}（素材事件）与 {@link InstallStateListener}（安装完成），
 * 并在 APK 下载完成后拉起 {@link Stub_Install_or_OpenApp_Translucent_Activity}。
 */
public final class InstallAdController {

    /* ---------- 事件 ---------- */

    public static final class AdHideEvent extends RewardEvent {}

    public static final class AdPauseDownloadEvent extends RewardEvent {}

    public static final class AdResumeDownloadEvent extends RewardEvent {}

    /**
     * handleEvent cancels any current download before starting the ad this event carries.
     */
    public static final class AdLoadEvent extends RewardEvent {
        public final AdInfo adInfo;

        public AdLoadEvent(AdInfo adInfo) {
            this.adInfo = adInfo;
        }
    }

    /**
     * Wraps an ad for handleAdStart, both from handleEvent and from the DataEvent listener.
     */
    public static final class AdStartEvent extends RewardEvent {
        public final AdInfo adInfo;

        public AdStartEvent(AdInfo adInfo) {
            this.adInfo = adInfo;
        }
    }

    /**
     * Handled by opening the install activity for this ad's downloaded APK on the main thread.
     */
    public static final class AdInstalledEvent extends RewardEvent {
        public final AdInfo adInfo;

        public AdInstalledEvent(AdInfo adInfo) {
            this.adInfo = adInfo;
        }
    }

    /** 事件總線訂閱句柄 */
    public TypedEventBus.Handle adInfoSubscription;
    /**
     * Handle for the StringHolder subscription; like adInfoSubscription it is disposed and nulled
     * when a DefaultAdAction arrives.
     */
    public TypedEventBus.Handle installSubscription;

    /** 當前素材 */
    public AdInfo currentAd;
    /**
     * Not the app package: updateAdInfo sets it to ApkFileNames.buildApkFileName(currentAd), and
     * it is the key into installManager.tasks and the filter in dispatchProgress and
     * dispatchInstallState.
     */
    public String packageName;
    /**
     * App package of the latest ad given to updateAdInfo; an install notice matching it marks the
     * app installed and clears it.
     */
    public String pendingPackageName;

    /** 弱引用持有 Context */
    public WeakReference<Context> contextRef;

    /**
     * Cached install result; once true, isAppInstalled returns it without asking PackageChecker,
     * and updateAdInfo keeps it only when the new ad has the same package.
     */
    public boolean installed = false;

    /**
     * Notified in list order by forEachListener, which skips null entries.
     */
    public final ArrayList<AdEventListener> listeners = new ArrayList<>();

    /* ---------- 下載/安裝 ---------- */

    public final AdDownloadManager installManager;
    /**
     * Fallback when sceneType is unset, in handleAdStart and in the install launch; the main
     * constructor overwrites it with its adType argument, which may be null.
     */
    public AdType defaultScene = AdType.InterstitialAd;
    /**
     * Set on the first handleAdStart and kept for later ads until a DefaultAdAction clears it.
     */
    public AdType sceneType;

    // 佔位構造器，不應被調用
    public InstallAdController() {
        // throw null raises a NullPointerException, so this constructor always fails.
        throw null;
    }

    public InstallAdController(final Context context, AdEventListener listener,
                               @Nullable AdInfo adInfo, @Nullable AdType adType) {
        // Only a weak reference is kept, so the controller does not keep the Context alive; later
        // uses check for a null or cleared reference.
        this.contextRef = new WeakReference<>(context);
        this.installManager = new AdDownloadManager(context);
        this.listeners.add(listener);
        this.defaultScene = adType;

        // The download callback and both subscriptions exist before the first ad is applied, so
        // events about that ad can reach this controller.
        initInstallListener();
        initAdInfoListener();
        initSubscriptions();
        if (adInfo != null) {
            // updateAdInfo runs here and again inside notifyInstallReady; the second call rechecks
            // PackageChecker only when the first did not find the app installed.
            updateAdInfo(adInfo);
            notifyInstallReady(adInfo);
        }
    }

    /**
     * 更新素材；若 APK 已下載完成，通知可恢復的監聽器。
     */
    public void notifyInstallReady(@NonNull AdInfo adInfo) {
        updateAdInfo(adInfo);

        if (adInfo.appInfo != null && adInfo.appInfo.packageName != null) {
            Context context = contextRef != null ? contextRef.get() : null;
            // Only ResumableListener instances are told, and only when ApkFileValidator accepts
            // the APK already on disk for this ad; without a package name or a live Context
            // nothing is reported.
            if (context != null && ApkFileValidator.isDownloadedApkValid(context, adInfo)) {
                for (AdEventListener adEventListener : listeners) {
                    if (adEventListener instanceof InstallAdController.ResumableListener) {
                        ((InstallAdController.ResumableListener) adEventListener).onReattach();
                    }
                }
            }
        }
    }

    public void initSubscriptions() {
        InstallStateListener installStateListener = new InstallStateListener(this);
        // The handle is kept strongly on the controller and weakly on the listener, so the
        // listener can dispose its own subscription once the controller is collected.
        installSubscription = TypedEventBus.Registry.subscribe(StringHolder.class, installStateListener);
        installStateListener.subscriptionRef = new WeakReference<>(installSubscription);
    }

    public void initAdInfoListener() {
        AdInfoEventListener adInfoEventListener = new AdInfoEventListener(this);
        adInfoSubscription = TypedEventBus.Registry.subscribe(DataEvent.class, adInfoEventListener);
        adInfoEventListener.subscriptionRef = new WeakReference<>(adInfoSubscription);
    }

    /**
     * Holds the controller weakly so the bus subscription does not keep it reachable; the first
     * event after the controller is gone disposes the subscription instead of dispatching.
     */
    public static final class InstallStateListener implements TypedEventBus.Subscriber {
        public final WeakReference<InstallAdController> controllerRef;
        public WeakReference<TypedEventBus.Handle> subscriptionRef;

        public InstallStateListener(InstallAdController controller) {
            this.controllerRef = new WeakReference<>(controller);
        }

        @Override
        public void onEvent(Object event) {
            StringHolder holder = (StringHolder) event;
            InstallAdController controller = controllerRef.get();
            if (controller == null) {
                WeakReference<TypedEventBus.Handle> ref = subscriptionRef;
                TypedEventBus.Handle handle = (ref != null) ? ref.get() : null;
                // The isDisposed check avoids disposing again when the controller's teardown
                // already did so.
                if (handle != null && !handle.isDisposed()) {
                    handle.dispose();
                }
                return;
            }
            controller.onInstallStateChanged(holder);
        }
    }

    public static final class AdInfoEventListener implements TypedEventBus.Subscriber {
        public final WeakReference<InstallAdController> controllerRef;
        public WeakReference<TypedEventBus.Handle> subscriptionRef;

        public AdInfoEventListener(InstallAdController controller) {
            this.controllerRef = new WeakReference<>(controller);
        }

        @Override
        public void onEvent(Object data) {
            DataEvent event = (DataEvent) data;
            InstallAdController controller = controllerRef.get();
            if (controller == null) {
                WeakReference<TypedEventBus.Handle> ref = subscriptionRef;
                TypedEventBus.Handle handle = (ref != null) ? ref.get() : null;
                if (handle != null && !handle.isDisposed()) {
                    handle.dispose();
                }
                return;
            }
            // Any failure, including a ClassCastException from an ad_info value of another type,
            // is caught and dropped, so the subscriber never throws into the bus.
            try {
                // Events with no data map or without an ad_info entry are ignored.
                if (event.data == null || !event.data.containsKey("ad_info")) {
                    return;
                }

                AdInfo adInfo = (AdInfo) event.data.get("ad_info");

                // 檢查是否為相同的廣告
                if (controller.currentAd != null && adInfo != null &&
                        controller.currentAd.trackId != null && controller.currentAd.trackId.equals(adInfo.trackId)) {

                    // 檢查包名
                    if (adInfo.appInfo != null && adInfo.appInfo.packageName != null && adInfo.appInfo.packageName.length() > 0) {
                        String pkgName = adInfo.appInfo.packageName;
                    }

                    // 取消現有任務
                    if (controller.currentAd != null) {
                        controller.installManager.cancelDownloadAsync(controller.currentAd);
                    }

                    // 以新素材重新開始
                    controller.handleAdStart(new AdStartEvent(adInfo));
                }
            } catch (Throwable e) {
                Objects.toString(e.getCause());
                e.getMessage();
            }
        }
    }


    public boolean isAppInstalled() {
        // A cached true short-circuits; otherwise the PackageChecker answer is stored, so a false
        // is asked again on the next call.
        if (installed) return true;

        AdInfo ad = currentAd;
        WeakReference<Context> ref = contextRef;

        // After a DefaultAdAction teardown contextRef is null, so this answers false without
        // touching the cache.
        if (ref == null) return false;

        Context context = ref.get();
        String packageName = getPackageName(ad);

        boolean isInstalled = false;
        if (context != null && packageName != null) {
            isInstalled = PackageChecker.isInstalled(context, packageName);
        }
        installed = isInstalled;
        return installed;
    }

    public int getInstallStatus() {
        String pkg = packageName;
        // Returns 1 with no key, no task or any state outside ordinals 2 to 5; those four ordinals
        // are returned as they are, so a task whose state has ordinal 3 gives 3. A missing task
        // counts as IDLE.
        if (pkg == null) return 1;
        AdTimingSession task = installManager.tasks.get(pkg);
        AdDownloadManager.TimerState state = (task != null) ? task.state : AdDownloadManager.TimerState.IDLE;

        switch (state.ordinal()) {
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 5;
            default:
                return 1;
        }
    }

    public void initInstallListener() {
        // The adapter carries this controller, so download progress and state reach
        // dispatchProgress and dispatchInstallState.
        installManager.callback = new AppDownloadHelper.DownloadCallbackAdapter(this);
    }

    public void dispatchProgress(int progress, @NonNull String pkg) {
        // pkg is compared with the file-name key from updateAdInfo, so events for other APKs are
        // dropped, and with a null packageName every event is dropped.
        if (!pkg.equals(packageName)) return;
        forEachListener(listener -> listener.onProgress(progress));
    }

    public void dispatchInstallState(@NonNull String pkg, @NonNull AdDownloadManager.TimerState state) {
        if (!pkg.equals(packageName)) return;
        ListenerAction action;
        // By state (the raw ordinals sent DOWNLOADING to onComplete): complete, prepared, resume,
        // cancel (paused or canceled), failed. IDLE notifies nobody.
        switch (state) {
            case COMPLETED:
                action = AdEventListener::onComplete;
                break;
            case STARTING:
                action = AdEventListener::onPrepared;
                break;
            case DOWNLOADING:
                action = AdEventListener::onResume;
                break;
            case PAUSED:
            case CANCELED:
                action = AdEventListener::onCancel;
                break;
            case FAILED:
                action = AdEventListener::onFailed;
                break;
            default:
                return;
        }
        forEachListener(action);
    }

    public void onInstallStateChanged(StringHolder data) {
        // Null, missing or empty package values are ignored.
        if (data == null || data.value == null || data.value.length() == 0) return;

        String pkg = data.value;

        // A match on either the current ad's package or pendingPackageName marks the app installed
        // and calls onInstalled; after pendingPackageName is cleared, a repeat notice matches only
        // through the current ad's package.
        boolean isTarget = pkg.equals(getPackageName(currentAd));
        boolean isPending = pkg.equals(pendingPackageName);

        if (isTarget || isPending) {
            installed = true;
            pendingPackageName = null;
            forEachListener(AdEventListener::onInstalled);
        }
    }

    /**
     * 對每個監聽器執行的回調動作。
     */
    @FunctionalInterface
    public interface ListenerAction {
        void apply(AdEventListener listener);
    }

    /**
     * Listeners are called in list order; an Exception from one is caught and discarded so the
     * rest still run, while an Error still propagates.
     */
    public void forEachListener(ListenerAction action) {
        for (AdEventListener listener : listeners) {
            if (listener != null) {
                try {
                    action.apply(listener);
                } catch (Exception e) {
                    e.getMessage();
                }
            }
        }
    }

    public void removeListener(AdEventListener listener) {
        // ArrayList.remove drops only the first equal entry.
        listeners.remove(listener);
    }

    /** APK 已下載完成時被通知的監聽器 */
    public interface ResumableListener extends AdEventListener {
        void onReattach();
    }

    /* ---------- 工具 ---------- */

    @Nullable
    public static String getPackageName(@Nullable AdInfo adData) {
        // An empty package name is treated like a missing one, so callers see either null or a
        // non-empty name.
        if (adData == null || adData.appInfo == null || adData.appInfo.packageName == null
                || adData.appInfo.packageName.length() == 0) {
            return null;
        }
        return adData.appInfo.packageName;
    }

    public interface AdEventListener {
        void onCancel();

        default void onPrepared() { }

        void onProgress(int progress);

        void onResume();

        void onComplete();

        void onInstalled();

        default void onFailed() { }
    }

    public interface PrefetchListener extends AdEventListener {
        void onPrefetch();
    }

    public void handleEvent(@NonNull RewardEvent event) {
        // Dispatches on the runtime type of the event; an event of any other type does nothing.
        if (event instanceof AdStartEvent) {
            AdStartEvent startEvent = (AdStartEvent) event;
            handleAdStart(startEvent);

        } else if (event instanceof DefaultAdAction) {
            // 释放事件总线订阅与所有引用
            if (adInfoSubscription != null && !adInfoSubscription.disposed) {
                adInfoSubscription.dispose();
            }
            adInfoSubscription = null;

            if (installSubscription != null && !installSubscription.disposed) {
                installSubscription.dispose();
            }
            installSubscription = null;

            listeners.clear();
            currentAd = null;
            packageName = null;
            contextRef = null;
            sceneType = null;
            pendingPackageName = null;

        } else if (event instanceof AdInstalledEvent) {
            // The install launch is moved to the main thread through AsyncUtils.runOnMain.
            AsyncUtils.runOnMain(() -> {
                launchInstallActivity(event);
            });

        } else if (event instanceof AdLoadEvent) {
            AdLoadEvent loadEvent = (AdLoadEvent) event;
            AdInfo newAd = loadEvent.adInfo;

            // 取消当前广告
            if (currentAd != null) {
                // The previous download is cancelled before handleAdStart replaces currentAd with
                // the new ad.
                installManager.cancelDownloadAsync(currentAd);
            }

            handleAdStart(new AdStartEvent(newAd));
        } else if (event instanceof AdHideEvent) {
            if (currentAd != null) {
                installManager.cancelDownloadAsync(currentAd);
            }
        } else if (event instanceof AdPauseDownloadEvent) {
            if (currentAd != null) {
                installManager.pauseDownloadAsync(currentAd);
            }
        } else if (event instanceof AdResumeDownloadEvent) {
            AdInfo ad = currentAd;
            if (ad != null) {
                installManager.resumeDownloadAsync(ad);
            }
        }
    }

    /**
     * 統一處理 AdStartEvent 邏輯
     */
    public void handleAdStart(AdStartEvent event) {
        AdInfo adInfo = event.adInfo;

        // Ads without appInfo are ignored and leave currentAd unchanged.
        if (adInfo == null || adInfo.appInfo == null) {
            return;
        }

        // updateAdInfo runs first so installed reflects the new ad's package before the branch
        // below; sceneType keeps its first non-null value and falls back to defaultScene only
        // while unset.
        updateAdInfo(adInfo);

        // 確定廣告類型
        sceneType = (sceneType != null) ? sceneType : defaultScene;

        // An app already installed skips the download and only reports onInstalled; otherwise the
        // PrefetchListener callbacks, the download-start monitor URLs and the download start run
        // in that order.
        if (installed) {
            forEachListener(AdEventListener::onInstalled);
        } else {
            // 通知監聽器開始準備
            for (AdEventListener adEventListener : listeners) {
                if (adEventListener instanceof PrefetchListener) {
                    ((PrefetchListener) adEventListener).onPrefetch();
                }
            }

            // 發送下載監控數據
            InteractionTracker.trackAll(
                    adInfo.downloadStartMonitorUrls,
                    null,
                    adInfo.getDownloadStartMonitorHeaderListWrapper()
            );

            // 開始下載
            installManager.startDownloadAsync(adInfo, sceneType);
        }
    }

    /**
     * 更新廣告信息
     */
    public void updateAdInfo(@Nullable AdInfo newAdInfo) {
        // With installed true and the new ad's package equal to the old one, the flag stays true
        // without a PackageChecker call; for a different package, or with installed false, it is
        // recomputed and becomes false when there is no Context or no package.
        String oldPackage = getPackageName(currentAd);
        String newPackage = getPackageName(newAdInfo);

        currentAd = newAdInfo;

        // packageName becomes the APK file-name key rather than the app package, while
        // pendingPackageName gets the app package, or null when the ad has none.
        packageName = (currentAd != null) ? ApkFileNames.buildApkFileName(currentAd) : null;
        pendingPackageName = newPackage;

        boolean isInstalledNow = false;

        if (newPackage != null && newPackage.equals(oldPackage) && installed) {
            isInstalledNow = true;
        } else {
            // 重新检查安装状态
            Context context = contextRef != null ? contextRef.get() : null;
            String packageName = getPackageName(newAdInfo);
            if (context != null && packageName != null) {
                isInstalledNow = PackageChecker.isInstalled(context, packageName);
            }
        }

        installed = isInstalledNow;
    }

    public int getDownloadProgress() {
        String pkg = packageName;
        // Reports the attempts field of the task under the current key, or 0 when there is no key
        // or no task.
        if (pkg == null) return 0;
        AdTimingSession task = installManager.tasks.get(pkg);
        if (task != null) {
            return task.attempts;
        }
        return 0;
    }

    /**
     * 若已下載的 APK 存在，透過 {@link Stub_Install_or_OpenApp_Translucent_Activity} 拉起安裝流程；
     * 失敗時上報錯誤。
     *
     * @param data {@link AdInstalledEvent} 事件
     */
    private void launchInstallActivity(RewardEvent data) {
        AdInfo newAd = ((AdInstalledEvent) data).adInfo;

        // The cached uninstalled_ad_info entry is removed before any check, so it is gone even
        // when no activity is launched.
        CacheManager.getInstance().remove("uninstalled_ad_info", 2);

        Context targetContext = contextRef == null ? null : contextRef.get();
        // The weakly held Context passes through ContextUtil.resolve; with a null result nothing
        // is launched and nothing is reported.
        targetContext = ContextUtil.resolve(targetContext);

        if (targetContext != null) {
            File apkFile = ApkDownloadController.getApkFile(targetContext, newAd);

            // Without the APK on disk nothing happens and no error is reported.
            if (apkFile.exists()) {
                apkFile.getAbsolutePath();
                // The installed ad becomes current, so later install notices for its package
                // match.
                updateAdInfo(newAd);

                // sceneType 未設置時回退到 defaultScene
                AdType installScene = (sceneType != null) ? sceneType : defaultScene;
                AdTrackParams installParams = AdTrackParams.fromAdInfo(newAd, installScene);
                AdType adType = (installScene != null) ? installScene : AdType.InterstitialAd;

                // 防連擊：500ms 內只允許一次調起
                long currentTimeMillis = SystemClock.elapsedRealtime();
                // A launch at elapsedRealtime 10000 blocks any other until 10500 inclusive and
                // lets one at 10501 through; the timestamp is read from InstallClickGuard rather
                // than from this controller.
                if (currentTimeMillis - InstallClickGuard.lastClickTime <= 500L) {
                    return;
                }
                InstallClickGuard.lastClickTime = currentTimeMillis;

                Context targetApplicationContext;
                // The application context from AppContextHolder is preferred, and the resolved
                // Context's is used otherwise.
                if (AppContextHolder.appContext != null) {
                    targetApplicationContext = AppContextHolder.appContext.getApplicationContext();
                } else {
                    targetApplicationContext = targetContext.getApplicationContext();
                }

                if (targetApplicationContext == null) {
                    return;
                }

                try {
                    NavigationHandler navigationHandler = NavigationHandlerHolder.handler;
                    if (navigationHandler != null) {
                        HashMap<String, Object> navigationPayload = new HashMap<>();
                        navigationPayload.put("intermediate_page_required", 1);
                        navigationPayload.put("src", "install");
                        // The optional navigation handler receives its payload before the activity
                        // starts; both run inside the try, so a failure in either is reported
                        // below.
                        navigationHandler.handleNavigationIfEligible(targetApplicationContext, navigationPayload);
                    }

                    Intent intent = Stub_Install_or_OpenApp_Translucent_Activity.createIntent(targetApplicationContext, apkFile, installParams, adType);
                    // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from an
                    // application context rather than an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    targetApplicationContext.startActivity(intent);
                } catch (Throwable e) {
                    e.getMessage();
                    // A throwable without a message is reported as unknown, with code 0 and the
                    // open_container_fail tag.
                    String errorMessage = e.getMessage() != null ? e.getMessage() : "unknown";
                    AdTrackReporter.reportInstallError(installParams, adType, 0, errorMessage, "open_container_fail", "install_controller");
                }
            }
        }
    }
}
