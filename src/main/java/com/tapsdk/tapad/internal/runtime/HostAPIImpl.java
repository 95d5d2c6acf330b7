package com.tapsdk.tapad.internal.runtime;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.tapsdk.tapad.AdInfoParser;
import com.tapsdk.tapad.AdInstallHelper;
import com.tapsdk.tapad.AdSurfaceListener;
import com.tapsdk.tapad.AdTrackingInfo;
import com.tapsdk.tapad.AdTracker;
import com.tapsdk.tapad.AdType;
import com.tapsdk.tapad.ApkFileFinder;
import com.tapsdk.tapad.AppListFilter;
import com.tapsdk.tapad.CacheFiles;
import com.tapsdk.tapad.DeviceIdHelper;
import com.tapsdk.tapad.DirichletViewManager;
import com.tapsdk.tapad.DownloadManager;
import com.tapsdk.tapad.DownloadNotifier;
import com.tapsdk.tapad.DownloadPolicyParser;
import com.tapsdk.tapad.DownloadRequest;
import com.tapsdk.tapad.DownloadStateChecker;
import com.tapsdk.tapad.DownloadTracker;
import com.tapsdk.tapad.SdkEventBus;
import com.tapsdk.tapad.InteractionTracker;
import com.tapsdk.tapad.LocationCache;
import com.tapsdk.tapad.MainThreadRunner;
import com.tapsdk.tapad.Md5Utils;
import com.tapsdk.tapad.MediaPlayerPool;
import com.tapsdk.tapad.NavigationHandlerHolder;
import com.tapsdk.tapad.RemoteConfig;
import com.tapsdk.tapad.SdkEvent;
import com.tapsdk.tapad.SessionRegistry;
import com.tapsdk.tapad.ShortcutCallback;
import com.tapsdk.tapad.ShortcutIcon;
import com.tapsdk.tapad.ShortcutInfo;
import com.tapsdk.tapad.ShortcutOptions;
import com.tapsdk.tapad.ShortcutPinCallback;
import com.tapsdk.tapad.ShortcutResult;
import com.tapsdk.tapad.ResultSource;
import com.tapsdk.tapad.ResultStatus;
import com.tapsdk.tapad.ShortcutSupport;
import com.tapsdk.tapad.StorageHelper;
import com.tapsdk.tapad.SurfaceSession;
import com.tapsdk.tapad.TapAdLocation;
import com.tapsdk.tapad.WeChatUtil;
import com.tapsdk.tapad.internal.runtime.download.ApkNotificationReceiver;
import com.tapsdk.tapad.internal.runtime.plugin.stub.AdSurfaceHelper;
import com.tapsdk.tapad.internal.runtime.shake.ShakeManager;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HostAPIImpl {

    static final int DOWNLOAD_POLICY_REJECTED = -2;

    private static final String TAG = "HostAPI";
    private static final String SHORTCUT_ERROR_CANNOT_CREATE = "Shortcut cannot be created.";
    private static final String SHORTCUT_ERROR_PIN_NOT_COMPLETED = "Shortcut pinning was not completed.";
    private static final int SHORTCUT_PIN_ATTEMPT = 1;
    private static final long SHORTCUT_FOCUS_FALLBACK_DELAY_MS = 1500L;
    private static final String DEEPLINK_ATTRIBUTION_ENABLED = "deeplinkBackgroundAttribution";
    private static final String DEEPLINK_ATTRIBUTION_REQUEST_ID = "deeplinkAttributionRequestId";
    private static final String DEEPLINK_ATTRIBUTION_TRACK_ID = "deeplinkAttributionTrackId";
    private static final long APK_RELATIVE_EXPIRY_CUTOFF_SECONDS = 946656000L;
    private static final int NEGOTIATED_DOWNLOAD_CONNECT_TIMEOUT_MS = 30000;
    private static final int NEGOTIATED_DOWNLOAD_READ_TIMEOUT_MS = 60000;
    private static final int MAX_ADVANCED_DOWNLOAD_CONFIG_CHARS = 512 * 1024;
    private static final int HAPTIC_FEEDBACK = 0;
    private static final int HAPTIC_VIBRATE = 1;
    private static final int HAPTIC_VIBRATE_CANCEL = 2;
    private static final String REWARD_MODULE_NAME = "reward_ad";
    private static final int NAV_OPEN_URL = 0;
    private static final int NAV_OPEN_APP_STORE = 1;
    private static final int NAV_OPEN_DEEP_LINK = 2;
    private static final int NAV_OPEN_APP = 4;
    private static final int NAV_IS_INSTALLED = 5;
    private static final int NAV_OPEN_AD_INTERACTION = 6;
    private static final int NAV_SHOW_TOAST = 7;
    private static final int NAV_GET_FEATURE_FLAG_I32 = 8;
    private static final int NAV_OPEN_MINI_PROGRAM = 9;
    private static final int NAV_PIN_SHORTCUT = 10;
    private static final int SHAKE_CONFIG = 0;
    private static final int SHAKE_START = 1;
    private static final int SHAKE_STOP = 2;
    private static final int SHAKE_RESET = 3;
    private static final int SHAKE_IS_ACTIVE = 4;
    private static final int VIDEO_RETRY_PROGRESS_SENTINEL = -1;
    private static final long VIEW_QUERY_CACHE_TTL_MS = 16L;

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final SessionRegistry mSurfaceSessions;

    private final VideoPlaybackManager mVideoPlayer;
    private DownloadInteractionReporter mDownloadInteractionReporter;
    private final DownloadManager mDownloadManager;
    private final DownloadNotifier mDownloadNotificationManager;
    private final SparseArray<AdSurfaceBinding> mAdSurfaceBindings = new SparseArray<>();
    private final Object mVideoOwnerLock = new Object();
    private final SparseArray<VideoOwner> mVideoOwnersByHandle = new SparseArray<>();
    private final Object mShortcutIconTargetLock = new Object();
    private final List<com.bumptech.glide.request.target.CustomTarget> mShortcutIconTargets = new ArrayList<>();
    private final Object mShortcutPinSessionLock = new Object();
    private final List<ShortcutPinSession> mShortcutPinSessions = new ArrayList<>();
    private int mNextOverlayId = 1;

    // === Core ===
    private final HttpRequester mHttpClient = HttpRequester.getInstance();

    // === 下载+安装委托 ===
    private ApkNotificationReceiver mApkNotificationReceiver;
    private boolean mReceiverRegistered = false;

    // === Callback Registry ===
    private final CallbackRegistry mCallbackRegistry = CallbackRegistry.getInstance();

    // === Touch Position Cache ===
    private int mLastTouchXDp10 = -1; // 最近一次触摸 X（dp*10）
    private int mLastTouchYDp10 = -1; // 最近一次触摸 Y（dp*10）

    // === Shake Detection ===
    private ShakeManager mShakeManager;
    private Vibrator mHapticVibrator;
    private Runnable mHapticCancelRunnable;
    private SdkEventBus.Listener mDownloadEventListener;
    private int mViewQueryCacheSurfaceId = -1;
    private int mViewQueryCacheHandle = -1;
    private Renderer mViewQueryCacheRenderer;
    private long mViewQueryCacheTimeMs = 0L;
    private final float[] mViewQueryCachePayload = new float[7];

    public interface DownloadInteractionReporter {
    }

    public HostAPIImpl(Context context, SessionRegistry surfaceSessions) {
        this(context, surfaceSessions, new DownloadManager(context), null);
    }

    public HostAPIImpl(Context context, SessionRegistry surfaceSessions,
                       DownloadManager downloadManager,
                       DownloadInteractionReporter downloadInteractionReporter) {
        this.mContext = context;
        this.mSurfaceSessions = surfaceSessions;
        this.mVideoPlayer = new VideoPlaybackManager(context);
        this.mDownloadManager = downloadManager;
        this.mDownloadNotificationManager = DownloadNotifier.getInstance(context);

        initVideoPlayer();
        initHttpClient();
        initDownloadManager();
    }

    // === Lifecycle ===

    public void release() {
        // 释放视频
        mVideoPlayer.releaseAll();
        synchronized (mVideoOwnerLock) {
            mVideoOwnersByHandle.clear();
        }
        clearViewQueryCache();

        // 排空 HTTP 请求
        HttpRequester httpClient = mHttpClient;
        httpClient.client.dispatcher().cancelAll();
        httpClient.client.connectionPool().evictAll();

        mDownloadManager.release();

        SdkEventBus.Listener downloadEventListener = mDownloadEventListener;
        if (downloadEventListener != null) {
            SdkEventBus eventBus = SdkEventBus.getInstance();
            synchronized (eventBus) {
                eventBus.globalListeners.remove(downloadEventListener);
            }
            mDownloadEventListener = null;
        }

        unregisterNotificationReceiver();
        cancelHapticVibration();
        clearPendingShortcutIconLoads();
        cancelShortcutPinSessions();

        ShakeManager shakeManager = mShakeManager;
        if (shakeManager != null) {
            shakeManager.release();
            mShakeManager = null;
        }

        synchronized (mAdSurfaceBindings) {
            mAdSurfaceBindings.clear();
        }
        mNextOverlayId = 1;
    }

    public void registerAdSurface(
            int surfaceId,
            WasmModule wasmModule,
            Object richMediaContainer,
            AdSurfaceListener callback) {
        registerAdSurface(surfaceId, wasmModule, richMediaContainer, callback, null);
    }

    public void registerAdSurface(
            int surfaceId,
            WasmModule wasmModule,
            Object richMediaContainer,
            AdSurfaceListener callback,
            Activity hostActivity) {
        if (surfaceId < 0 || wasmModule == null) {
            return;
        }
        synchronized (mAdSurfaceBindings) {
            mAdSurfaceBindings.put(surfaceId, new AdSurfaceBinding(
                    wasmModule,
                    richMediaContainer,
                    callback,
                    hostActivity));
        }
    }

    public void unregisterAdSurface(int surfaceId) {
        synchronized (mAdSurfaceBindings) {
            mAdSurfaceBindings.remove(surfaceId);
        }
    }

    public static final class AdSurfaceBinding {
        public final WasmModule module;
        public final Object container;
        public final AdSurfaceListener listener;
        public final boolean hasActivity;
        public final WeakReference<Activity> activityRef;

        public AdSurfaceBinding(WasmModule wasmModule,
                                Object richMediaContainer,
                                AdSurfaceListener callback,
                                Activity hostActivity) {
            this.module = wasmModule;
            this.container = richMediaContainer;
            this.listener = callback;
            this.hasActivity = hostActivity != null;
            this.activityRef = new WeakReference<>(hostActivity);
        }
    }

    // === Video ===

    private void initVideoPlayer() {
        mVideoPlayer.progressListener = (handle, current, total) -> {
            if (!isVideoOwnerAlive(handle)) {
                return;
            }
            Integer cbId = mCallbackRegistry.find(
                    handle, CallbackRegistry.CallbackType.VIDEO_PROGRESS);
            if (cbId != null) {
                int currentMs = (int) (current * 1000);
                int totalMs = (int) (total * 1000);
                DirichletRuntime.getInstance().triggerCallbackWithCoords(
                        cbId, currentMs, totalMs);
            }
        };
        mVideoPlayer.completionListener = handle -> {
            if (!isVideoOwnerAlive(handle)) {
                return;
            }
            triggerRegisteredCallback(handle, CallbackRegistry.CallbackType.VIDEO_COMPLETE,
                    "{\"handle\":" + handle + "}");
        };
        mVideoPlayer.failureListener = (handle, errorCode, message) -> {
            if (!isVideoOwnerAlive(handle)) {
                return;
            }
            triggerRegisteredCallback(handle, CallbackRegistry.CallbackType.VIDEO_ERROR,
                    "{\"handle\":" + handle + ",\"code\":" + errorCode + "}");
        };
        mVideoPlayer.retryListener = (handle, errorCode, message) -> {
            if (!isVideoOwnerAlive(handle)) {
                return;
            }
            Integer cbId = mCallbackRegistry.find(
                    handle, CallbackRegistry.CallbackType.VIDEO_PROGRESS);
            if (cbId != null) {
                // -1/-1 是失败重试哨兵。
                DirichletRuntime.getInstance().triggerCallbackWithCoords(
                        cbId, VIDEO_RETRY_PROGRESS_SENTINEL, VIDEO_RETRY_PROGRESS_SENTINEL);
            }
        };
        mVideoPlayer.preparedListener = handle -> {
            if (!isVideoOwnerAlive(handle)) {
                return;
            }
            triggerRegisteredCallback(handle, CallbackRegistry.CallbackType.VIDEO_READY,
                    "{\"handle\":" + handle + "}");
        };
        mVideoPlayer.videoSizeListener = (handle, width, height) -> {
            if (!isVideoOwnerAlive(handle)) {
                return;
            }
            Integer cbId = mCallbackRegistry.find(
                    handle, CallbackRegistry.CallbackType.VIDEO_SIZE_CHANGED);
            if (cbId != null) {
                DirichletRuntime.getInstance().triggerCallbackWithCoords(
                        cbId, width, height);
            }
        };
        mVideoPlayer.firstFrameListener = handle -> {
            if (!isVideoOwnerAlive(handle)) {
                return;
            }
            triggerRegisteredCallback(handle, CallbackRegistry.CallbackType.VIDEO_FIRST_FRAME,
                    "{\"handle\":" + handle + "}");
        };
    }

    public static void startVideoPlayback(HostAPIImpl host, RendererSnapshot owner, int handle,
                                          String url, boolean looping) {
        if (!host.isRendererAlive(owner)) {
            host.removeVideoOwnerIfMatches(handle, owner);
            host.mCallbackRegistry.removeAll(handle);
            return;
        }
        VideoPlaybackManager videoPlayer = host.mVideoPlayer;
        VideoPlaybackManager.PlayerState player = new VideoPlaybackManager.PlayerState();
        player.dataSource = url;
        player.looping = looping;
        player.container = new VideoContainerView(videoPlayer.context, looping);
        if ((player.player = MediaPlayerPool.getInstance().acquire()) == null) {
            player.player = new MediaPlayer();
        }
        player.player.setVolume(1.0F, 1.0F);
        videoPlayer.attachListeners(player, handle);
        player.container.setSurfaceListener(new SurfaceListenerImpl(handle, player, videoPlayer));
        synchronized (videoPlayer.players) {
            videoPlayer.players.put(handle, player);
        }
    }

    private void attachVideo(int videoHandle, int viewHandle, RendererSnapshot owner) {
        if (!isRendererAlive(owner)) {
            return;
        }
        Renderer renderer = owner.renderer;
        if (!isVideoOwnedBySnapshot(videoHandle, owner)) {
            return;
        }
        DirichletViewManager r = (DirichletViewManager) renderer;
        // 1. 获取宿主 View
        View hostView = r.views.get(viewHandle);
        // 2. 获取播放器的 SurfaceView
        View surfaceView = null;
        synchronized (mVideoPlayer.players) {
            VideoPlaybackManager.PlayerState player = mVideoPlayer.players.get(videoHandle);
            if (player != null && !player.released && player.container != null) {
                surfaceView = player.container;
            }
        }
        if (!(hostView instanceof ViewGroup) || surfaceView == null) {
            destroyVideoForRenderer(videoHandle, renderer);
            return;
        }
        // 3. 准备 LayoutParams（居中填充）
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        View.OnTouchListener touchListener = null;
        View.OnClickListener clickListener = null;
        boolean clickable = false;
        if (hostView.isClickable()) {
            final float density = hostView.getResources().getDisplayMetrics().density;
            touchListener = (v, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    mLastTouchXDp10 = (int) (((event.getX() + v.getLeft()) / density) * 10f);
                    mLastTouchYDp10 = (int) (((event.getY() + v.getTop()) / density) * 10f);
                }
                return false;
            };
            clickListener = v -> hostView.performClick();
            clickable = true;
        }

        // 4. 定义销毁逻辑 (当视频被隐藏/销毁时调用)
        final int videoHandleFinal = videoHandle;
        Runnable destroyAction = () -> destroyVideoForRenderer(videoHandleFinal, renderer);
        View existingView = r.views.get(viewHandle);
        if (!(existingView instanceof ViewGroup)) {
            destroyVideoForRenderer(videoHandle, renderer);
            return;
        }
        int existingVideo = -1;
        for (int i = 0; i < r.clickBindings.size(); i++) {
            DirichletViewManager.ClickBinding boundBinding =
                    r.clickBindings.valueAt(i);
            if (boundBinding != null && boundBinding.handle == videoHandleFinal) {
                existingVideo = r.clickBindings.keyAt(i);
                break;
            }
        }

        DirichletViewManager.ClickBinding binding;
        // 同一个 videoHandle 已经在同一个 parentView 上，直接更新 surface 配置。
        if (existingVideo == viewHandle) {
            binding = r.clickBindings.get(viewHandle);
            surfaceView.setOnTouchListener(touchListener);
            surfaceView.setOnClickListener(clickListener);
            surfaceView.setClickable(clickable);
            if (surfaceView.getParent() != existingView) {
                if (surfaceView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) surfaceView.getParent()).removeView(surfaceView);
                }
                ((ViewGroup) existingView).addView(surfaceView, 0, params);
            } else {
                surfaceView.setLayoutParams(params);
            }
            if (binding != null) {
                binding.view = surfaceView;
                binding.onDismiss = destroyAction;
                binding.restoreClickable = clickable;
                if (clickable) {
                    existingView.setClickable(false);
                } else {
                    existingView.setClickable(binding.clickable);
                }
            }
            return;
        }
        // 5. 同一个 view 换 video 时释放旧绑定，并更新新的反向索引。
        if (existingVideo >= 0) {
            r.removeClickBinding(existingVideo, false);
        }
        r.removeClickBinding(viewHandle, true);
        // 6. 如果 surfaceView 已经在其他地方，将其移除
        if (surfaceView.getParent() instanceof ViewGroup) {
            ((ViewGroup) surfaceView.getParent()).removeView(surfaceView);
        }
        // 7. 挂载 SurfaceView 到 hostView 的底部 (index 0)
        surfaceView.setOnTouchListener(touchListener);
        surfaceView.setOnClickListener(clickListener);
        surfaceView.setClickable(clickable);
        ((ViewGroup) existingView).addView(surfaceView, 0, params);
        // 8. 建立绑定关系 (用于点击转发和销毁)
        binding = new DirichletViewManager.ClickBinding();
        binding.handle = videoHandleFinal;
        binding.view = surfaceView;
        binding.onDismiss = destroyAction;
        binding.restoreClickable = clickable;
        binding.clickable = existingView.isClickable();
        r.clickBindings.put(viewHandle, binding);
        if (clickable) {
            existingView.setClickable(false);
        }
    }

    @Nullable
    private RendererSnapshot rendererSnapshot(int surfaceId) {
        if (surfaceId < 0) {
            return null;
        }
        SurfaceSession session = mSurfaceSessions.findActive(surfaceId);
        if (session == null) {
            return null;
        }
        Renderer renderer = session.getRenderer();
        return renderer == null ? null : new RendererSnapshot(surfaceId, renderer);
    }

    private boolean isRendererAlive(@Nullable RendererSnapshot owner) {
        if (owner != null && owner.renderer != null) {
            SurfaceSession session = mSurfaceSessions.findActive(owner.surfaceId);
            return (session != null ? session.getRenderer() : null) == owner.renderer;
        }
        return false;
    }

    private void postToRenderer(RendererSnapshot owner, RendererAction action) {
        mMainHandler.post(() -> {
            if (isRendererAlive(owner)) {
                action.apply(owner.renderer);
            }
        });
    }

    @Nullable
    private <T> T runOnMainSync(Callable<T> callable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                return callable.call();
            } catch (Exception e) {
                return null;
            }
        }
        final Object[] result = new Object[1];
        final boolean[] completed = new boolean[]{false};
        mMainHandler.post(() -> {
            try {
                result[0] = callable.call();
            } catch (Exception e) {
                // 失败结果由 null 返回给同步调用方。
            }
            synchronized (completed) {
                completed[0] = true;
                completed.notifyAll();
            }
        });
        synchronized (completed) {
            while (!completed[0]) {
                try {
                    completed.wait();
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        return (T) result[0];
    }

    private int allocateOverlayId() {
        if (mNextOverlayId == Integer.MAX_VALUE) {
            mNextOverlayId = 1;
        }
        return mNextOverlayId++;
    }

    private void clearViewQueryCache() {
        mViewQueryCacheSurfaceId = -1;
        mViewQueryCacheHandle = -1;
        mViewQueryCacheRenderer = null;
        mViewQueryCacheTimeMs = 0L;
    }

    private void clearViewQueryCacheForSurface(int surfaceId, Renderer renderer) {
        if (mViewQueryCacheSurfaceId != surfaceId
                || renderer != null && mViewQueryCacheRenderer != renderer) {
            return;
        }
        clearViewQueryCache();
    }

    public static final class VideoOwner {
        public final int surfaceId;
        public final Renderer renderer;

        public VideoOwner(int surfaceId, Renderer renderer) {
            this.surfaceId = surfaceId;
            this.renderer = renderer;
        }
    }

    public static final class RendererSnapshot {
        public final int surfaceId;
        public final Renderer renderer;

        public RendererSnapshot(int surfaceId, Renderer renderer) {
            this.surfaceId = surfaceId;
            this.renderer = renderer;
        }
    }

    public static final class InteractionOwner {
        public final int sessionId;
        public final int instanceId;
        public final int surfaceId;

        public InteractionOwner(int sessionId, int instanceId, int surfaceId) {
            this.sessionId = sessionId;
            this.instanceId = instanceId;
            this.surfaceId = surfaceId;
        }
    }

    public interface RendererAction {
        void apply(Renderer renderer);
    }

    private void setVideoOwner(int videoHandle, RendererSnapshot owner) {
        if (videoHandle < 0 || owner == null || owner.renderer == null) {
            return;
        }
        synchronized (mVideoOwnerLock) {
            mVideoOwnersByHandle.put(videoHandle, new VideoOwner(owner.surfaceId, owner.renderer));
        }
    }

    private boolean isVideoOwnerAlive(int videoHandle) {
        VideoOwner owner;
        synchronized (mVideoOwnerLock) {
            owner = mVideoOwnersByHandle.get(videoHandle);
        }
        return isVideoOwnerAlive(owner, videoHandle);
    }

    private boolean isVideoOwnerAlive(@Nullable VideoOwner owner, int videoHandle) {
        if (owner == null) {
            return false;
        }
        synchronized (mVideoOwnerLock) {
            if (mVideoOwnersByHandle.get(videoHandle) != owner) {
                return false;
            }
        }
        SurfaceSession session = mSurfaceSessions.findActive(owner.surfaceId);
        return (session != null ? session.getRenderer() : null) == owner.renderer;
    }

    private boolean isVideoOwnedBySnapshot(int videoHandle, @Nullable RendererSnapshot owner) {
        if (owner == null) {
            return false;
        }
        synchronized (mVideoOwnerLock) {
            VideoOwner videoOwner = mVideoOwnersByHandle.get(videoHandle);
            return videoOwner != null
                    && videoOwner.surfaceId == owner.surfaceId
                    && videoOwner.renderer == owner.renderer;
        }
    }

    @Nullable
    private VideoOwner videoOwnerForSurface(int surfaceId, int videoHandle) {
        synchronized (mVideoOwnerLock) {
            VideoOwner owner = mVideoOwnersByHandle.get(videoHandle);
            return matchesSurface(owner, surfaceId) ? owner : null;
        }
    }

    @Nullable
    private VideoOwner removeVideoOwnerForSurface(int surfaceId, int videoHandle) {
        synchronized (mVideoOwnerLock) {
            VideoOwner owner = mVideoOwnersByHandle.get(videoHandle);
            if (!matchesSurface(owner, surfaceId)) {
                return null;
            }
            mVideoOwnersByHandle.remove(videoHandle);
            return owner;
        }
    }

    private boolean removeVideoOwnerIfMatches(int videoHandle, @Nullable RendererSnapshot expected) {
        if (expected == null) {
            return false;
        }
        return removeVideoOwnerIfMatches(videoHandle, expected.surfaceId, expected.renderer);
    }

    private boolean removeVideoOwnerIfMatches(int videoHandle, int surfaceId, Renderer renderer) {
        synchronized (mVideoOwnerLock) {
            VideoOwner current = mVideoOwnersByHandle.get(videoHandle);
            if (current == null || current.surfaceId != surfaceId || current.renderer != renderer) {
                return false;
            }
            mVideoOwnersByHandle.remove(videoHandle);
            return true;
        }
    }

    private boolean matchesSurface(@Nullable VideoOwner owner, int surfaceId) {
        return owner != null && surfaceId >= 0 && owner.surfaceId == surfaceId;
    }

    private void destroyVideoForRenderer(int videoHandle, Renderer renderer) {
        Runnable destroy = () -> {
            if (removeVideoOwnerIfMatchesRenderer(videoHandle, renderer)) {
                destroyVideoHandleNow(videoHandle);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            destroy.run();
        } else {
            mMainHandler.post(destroy);
        }
    }

    private boolean removeVideoOwnerIfMatchesRenderer(
            int videoHandle,
            Renderer expectedRenderer) {
        synchronized (mVideoOwnerLock) {
            VideoOwner current = mVideoOwnersByHandle.get(videoHandle);
            if (current == null || current.renderer != expectedRenderer) {
                return false;
            }
            mVideoOwnersByHandle.remove(videoHandle);
            return true;
        }
    }

    private void destroyVideoHandleAndDetachView(int videoHandle, @Nullable Renderer renderer) {
        destroyVideoHandleNow(videoHandle);
        if (renderer == null) {
            return;
        }
        // 释放视频时同时清掉 view 上的绑定。
        DirichletViewManager r = (DirichletViewManager) renderer;
        int viewHandle = -1;
        for (int i = 0; i < r.clickBindings.size(); i++) {
            DirichletViewManager.ClickBinding binding =
                    r.clickBindings.valueAt(i);
            if (binding != null && binding.handle == videoHandle) {
                viewHandle = r.clickBindings.keyAt(i);
                break;
            }
        }
        if (viewHandle >= 0) {
            r.removeClickBinding(viewHandle, false);
        }
    }

    private void destroyVideoHandleNow(int videoHandle) {
        VideoPlaybackManager.PlayerState player;
        synchronized (mVideoPlayer.players) {
            player = mVideoPlayer.players.get(videoHandle);
            if (player != null) {
                mVideoPlayer.players.remove(videoHandle);
            }
        }
        if (player != null) {
            mVideoPlayer.releasePlayer(player);
            MediaPlayerPool.getInstance().getStats().toString();
        }
        mCallbackRegistry.removeAll(videoHandle);
    }

    public void destroySurfacesForInstance(int instanceId) {
        List<SurfaceSession> sessions = mSurfaceSessions.findByGroup(instanceId);
        for (SurfaceSession session : sessions) {
            if (session == null) {
                continue;
            }
            releaseOverlaysForSurface(session.surfaceId, session.getRenderer());
            releaseVideosForSurface(session.surfaceId, session.getRenderer());
        }
        SessionRegistry registry = mSurfaceSessions;
        List<SurfaceSession> removed = new ArrayList<>();
        List<Integer> surfaceIds;
        synchronized (registry.lock) {
            List<Integer> group = registry.groupIds.get(instanceId);
            if (group == null || group.isEmpty()) {
                return;
            }
            surfaceIds = new ArrayList<>(group);
        }
        for (Integer surfaceId : surfaceIds) {
            if (surfaceId == null) {
                continue;
            }
            SurfaceSession session = registry.remove(surfaceId, true);
            if (session != null) {
                removed.add(session);
            }
        }
    }

    public void pauseAllVideos() {
        mMainHandler.post(mVideoPlayer::pauseAllPlayers);
    }

    public void resumeAllVideos() {
        mMainHandler.post(mVideoPlayer::resumeAllPlayers);
    }

    public void releaseVideosForSurface(int surfaceId, Renderer renderer) {
        clearViewQueryCacheForSurface(surfaceId, renderer);
        List<Integer> staleVideos = new ArrayList<>();
        synchronized (mVideoOwnerLock) {
            for (int i = mVideoOwnersByHandle.size() - 1; i >= 0; i--) {
                VideoOwner owner = mVideoOwnersByHandle.valueAt(i);
                if (owner != null
                        && owner.surfaceId == surfaceId
                        && (renderer == null || owner.renderer == renderer)) {
                    staleVideos.add(mVideoOwnersByHandle.keyAt(i));
                    mVideoOwnersByHandle.removeAt(i);
                }
            }
        }

        for (Integer videoHandle : staleVideos) {
            if (videoHandle == null) {
                continue;
            }
            Renderer ownerRenderer;
            if (renderer == null) {
                SurfaceSession session = mSurfaceSessions.findActive(surfaceId);
                ownerRenderer = session != null ? session.getRenderer() : null;
            } else {
                ownerRenderer = renderer;
            }
            if (Looper.myLooper() == Looper.getMainLooper()) {
                destroyVideoHandleAndDetachView(videoHandle, ownerRenderer);
            } else {
                mMainHandler.post(() -> destroyVideoHandleAndDetachView(videoHandle, ownerRenderer));
            }
        }
    }

    public float[] measureText(int surfaceId, String text, float fontSize,
                               float containerWidth, boolean singleLine) {
        RendererSnapshot owner = rendererSnapshot(surfaceId);
        if (owner == null) {
            return new float[]{0f, 0f};
        }
        DirichletViewManager r = (DirichletViewManager) owner.renderer;
        return r.measureText(text, fontSize, containerWidth, singleLine);
    }

    public int navigate(int action, String value, String json) {
        int result;
        switch (action) {
            case NAV_OPEN_URL:
                result = openUrl(value) ? 1 : 0;
                break;
            case NAV_OPEN_APP_STORE:
                result = openAppStore(value) ? 1 : 0;
                break;
            case NAV_OPEN_DEEP_LINK:
                result = openDeepLink(value, json) ? 1 : 0;
                break;
            case NAV_OPEN_APP:
                result = openApp(value) ? 1 : 0;
                break;
            case NAV_IS_INSTALLED:
                return isPackageInstalled(value) ? 1 : 0;
            case NAV_SHOW_TOAST:
                return showToast(value) ? 1 : 0;
            case NAV_GET_FEATURE_FLAG_I32:
                return getFeatureFlagI32(value, json);
            case NAV_OPEN_MINI_PROGRAM:
                result = openMiniProgram(value) ? 1 : 0;
                break;
            case NAV_PIN_SHORTCUT:
                return pinShortcut(value, json);
            default:
                result = -1;
                break;
        }
        dispatchInteractionOpenResult(json, result);
        return result;
    }

    private void dispatchInteractionOpenResult(String interactionStateJson, int result) {
        InteractionOwner owner = extractInteractionOwner(interactionStateJson);
        int sessionId = owner.sessionId;
        if (sessionId <= 0) {
            return;
        }
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        int eventType = result > 0 ? 0 : 1;
        if (owner.instanceId > 0 && owner.surfaceId > 0) {
            runtime.triggerInteractionEvent(
                    owner.instanceId,
                    owner.surfaceId,
                    eventType,
                    sessionId,
                    result > 0 ? 1 : result);
            return;
        }
        runtime.triggerInteractionEvent(eventType, sessionId, result > 0 ? 1 : result);
    }

    private int pinShortcut(String requestJson, String interactionStateJson) {
        InteractionOwner owner = extractInteractionOwner(interactionStateJson);
        JSONObject payload = null;
        try {
            payload = new JSONObject(requestJson);
            String shortcutId = payload.optString("id", "");
            String shortLabel = payload.optString("shortLabel", "");
            String targetUrl = payload.optString("targetUrl", "");
            if (TextUtils.isEmpty(shortcutId)
                    || TextUtils.isEmpty(shortLabel)
                    || TextUtils.isEmpty(targetUrl)) {
                trackShortcutPinFallbackResult(payload, "invalid_payload",
                        SHORTCUT_ERROR_CANNOT_CREATE, null);
                dispatchInteraction(owner, 1, -2);
                return 1;
            }

            String source = payload.optString("source", "reward_floating_layer");
            if (TextUtils.isEmpty(source)) {
                source = "reward_floating_layer";
            }
            String trackId = payload.optString("trackId", "");

            Intent trampolineIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
            trampolineIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            trampolineIntent.putExtra("tapad_shortcut_source", source);
            trampolineIntent.putExtra("tapad_shortcut_request_id", payload.optString("requestId", ""));
            trampolineIntent.putExtra("tapad_shortcut_track_id", trackId);
            trampolineIntent.putExtra("tapad_track_id", trackId);
            trampolineIntent.putExtra("tapad_shortcut_interaction_type",
                    payload.optInt("interactionType", 0));
            if (trampolineIntent.resolveActivity(mContext.getPackageManager()) == null) {
                trackShortcutPinFallbackResult(payload, "target_unresolvable",
                        SHORTCUT_ERROR_CANNOT_CREATE, null);
                dispatchInteraction(owner, 1, -3);
                return 1;
            }

            ShortcutIcon fallbackIcon = resolveShortcutFallbackIcon();
            String iconUrl = payload.optString("iconUrl", "");
            if (TextUtils.isEmpty(iconUrl)) {
                startShortcutPinRequest(payload, owner, trampolineIntent, fallbackIcon);
            } else {
                loadShortcutIconAndRequest(
                        payload,
                        owner,
                        trampolineIntent,
                        fallbackIcon,
                        iconUrl);
            }
            return 1;
        } catch (Throwable e) {
            if (payload != null) {
                trackShortcutPinFallbackResult(payload, "exception",
                        shortcutErrorMessage(e), null);
            }
            dispatchInteraction(owner, 1, -1);
            return 1;
        }
    }

    public int file(int op, String requestJson, int bufferSize) {
        Context context = mContext;
        File file = null;
        if (context != null) {
            try {
                JSONObject json = new JSONObject(requestJson != null ? requestJson : "{}");
                String scopeStr = json.optString("scope", "");
                String relPath = json.optString("path", "");
                if ("download_cache".equals(scopeStr)
                        && json.optBoolean("cacheResolve", false)) {
                    file = ApkFileFinder.findCachedApk(context, json);
                } else {
                    try {
                        File baseDir;
                        if ("download_cache".equals(scopeStr)) {
                            baseDir = ApkFileFinder.resolveChildFile(CacheFiles.primaryDir(context), relPath);
                            File found = null;
                            if (baseDir == null || !baseDir.exists()) {
                                for (File dir : CacheFiles.extraDirs(context)) {
                                    File candidate = ApkFileFinder.resolveChildFile(dir, relPath);
                                    if (candidate != null && candidate.exists()) {
                                        found = candidate;
                                        break;
                                    }
                                }
                            }
                            file = found != null ? found : baseDir;
                        } else {
                            baseDir = ApkFileFinder.resolveDirectory(
                                    context,
                                    scopeStr);
                            file = ApkFileFinder.resolveChildFile(baseDir, relPath);
                        }
                    } catch (Exception e) {
                        e.getMessage();
                    }
                }
            } catch (Exception e) {
                e.getMessage();
            }
        }
        if (file == null) {
            return op == 3 ? -1 : 0;
        }
        switch (op) {
            case 0:
                return file.exists() ? 1 : 0;
            case 1:
                return file.isFile() ? 1 : 0;
            case 2:
                return file.isDirectory() ? 1 : 0;
            case 3:
                if (!file.isFile()) {
                    return -1;
                }
                long length = file.length();
                return length > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) length;
            default:
                return -1;
        }
    }

    public int storage(int outBuf, String path, byte[] data) {
        return StorageHelper.write(mContext, outBuf, path, data);
    }

    public int env(int mode, String json, byte[] buffer, int bufferLength) {
        try {
            JSONObject payload = new JSONObject(json != null ? json : "{}");
            if (mode == 0) {
                if (prefetchHostEnv(payload)) {
                    return 1;
                }
            } else if (mode == 1) {
                JSONObject env = buildHostEnvSnapshot(payload);
                return copyEnvResult(env, buffer);
            }
        } catch (Throwable ignored) {
        }
        return -1;
    }

    private int hostFeatureBitset() {
        return 32767;
    }

    public int capability(int queryId, String argument) {
        switch (queryId) {
            case 1:
                return hostFeatureBitset();
            case 2:
                return 0;
            case 10:
                return 1;
            case 11:
                return hasPermission(android.Manifest.permission.VIBRATE) ? 1 : 0;
            case 12:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    return 1;
                }
                return hasPermission(android.Manifest.permission.POST_NOTIFICATIONS) ? 1 : 0;
            case 13:
            case 14:
                return 1;
            case 15:
                return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER) ? 1 : 0;
            case 16:
                return 1;
            case 17:
                return mContext.getPackageManager().canRequestPackageInstalls() ? 1 : 0;
            case 18:
                return 1;
            case 19:
                return Build.VERSION.SDK_INT;
            case 20:
                return 1;
            default:
                return -1;
        }
    }

    public int shake(int action, String json, int bufferMax) {
        switch (action) {
            case SHAKE_CONFIG:
                shakeConfigImpl(json, bufferMax);
                return 0;
            case SHAKE_START:
                return shakeStartSync() ? 1 : 0;
            case SHAKE_STOP: {
                ShakeManager shakeManager = mShakeManager;
                if (shakeManager != null) {
                    mMainHandler.post(() -> shakeManager.stop());
                }
                return 0;
            }
            case SHAKE_RESET: {
                ShakeManager shakeManager = mShakeManager;
                if (shakeManager != null) {
                    mMainHandler.post(() -> shakeManager.reset());
                }
                return 0;
            }
            case SHAKE_IS_ACTIVE: {
                ShakeManager shakeManager = mShakeManager;
                return shakeManager != null && shakeManager.isStarted() ? 1 : 0;
            }
            default:
                return -1;
        }
    }

    public int haptic(int type, String json, int bufferMax) {
        switch (type) {
            case HAPTIC_FEEDBACK:
                return performHapticFeedback(json) ? 1 : 0;
            case HAPTIC_VIBRATE:
                return startOptionalVibration(json) ? 1 : 0;
            case HAPTIC_VIBRATE_CANCEL:
                cancelHapticVibration();
                return 0;
            default:
                return -1;
        }
    }

    public int download(int action, String urlJson, int downloadId) {
        switch (action) {
            case 0:
                return mDownloadManager.enqueue(new DownloadRequest.Builder().setUrl(Long.MAX_VALUE, urlJson).build(),
                        downloadId,
                        mDownloadManager.nextTaskId.getAndIncrement(),
                        null,
                        null);
            case 1:
                return downloadStartAdvanced(urlJson, downloadId);
            case 2:
                mDownloadManager.pause(downloadId);
                return 0;
            case 3:
                mDownloadManager.resume(downloadId);
                return 0;
            case 4:
                mDownloadManager.cancel(downloadId);
                return 0;
            default:
                return -1;
        }
    }

    private int downloadStartAdvanced(String requestJson, int downloadId) {
        if (requestJson == null || requestJson.length() > MAX_ADVANCED_DOWNLOAD_CONFIG_CHARS) {
            return -1;
        }
        try {
            JSONObject json = new JSONObject(requestJson);
            AdvancedDownloadUrls urls = normalizeAdvancedDownloadUrls(json);
            if (!hasSafeAdvancedDownloadFileName(json)) {
                return -1;
            }
            // 安装回调用策略解析出的 AdInfo，tracking 优先用单独解析的 AdInfo。
            AdInfo adInfo = DownloadPolicyParser.parseDownloadPolicy(json);
            AdInfo trackingAdInfo = parseDownloadTrackingSafely(json);
            if (trackingAdInfo == null) {
                trackingAdInfo = adInfo;
            }
            DownloadRequest.Builder req = new DownloadRequest.Builder();
            for (int i = 0; i < urls.urls.size(); i++) {
                String url = (String) urls.urls.get(i);
                long expire = ((Long) urls.expiries.get(i)).longValue();
                req.setUrl(expire, url);
            }
            if (urls.aligned) {
                req.useCache = false;
                req.resumable = false;
            }
            if (json.has("fileName")) req.fileName = json.getString("fileName");
            if (json.has("md5")) req.md5 = json.getString("md5");
            if (json.has("expectedSize")) req.fileSize = json.getLong("expectedSize");
            if (json.has("apkVerifyType")) req.checkMode = json.getInt("apkVerifyType");
            if (json.has("resumable") && !urls.aligned) req.resumable = json.getBoolean("resumable");
            if (json.has("wifiRequired")) req.wifiRequired = json.getBoolean("wifiRequired");
            if (json.has("connectTimeout")) req.timeoutMillis = json.getInt("connectTimeout");
            if (json.has("readTimeout")) req.timeoutMillis = json.getInt("readTimeout");
            if (json.has("maxRetries")) req.maxRetries = json.getInt("maxRetries");
            if (json.has("headers")) {
                JSONObject hdrs = json.getJSONObject("headers");
                Iterator<String> keys = hdrs.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    req.addHeader(k, hdrs.getString(k));
                }
            }
            if (urls.negotiated) {
                req.timeoutMillis = boundedPositiveTimeout(
                        json.optInt("connectTimeout", NEGOTIATED_DOWNLOAD_CONNECT_TIMEOUT_MS),
                        NEGOTIATED_DOWNLOAD_CONNECT_TIMEOUT_MS);
                req.timeoutMillis = boundedPositiveTimeout(
                        json.optInt("readTimeout", NEGOTIATED_DOWNLOAD_READ_TIMEOUT_MS),
                        NEGOTIATED_DOWNLOAD_READ_TIMEOUT_MS);
            }
            final AdInfo finalAdInfo = adInfo;
            final Context appContext = mContext.getApplicationContext();
            DownloadManager.FileDownloadedListener downloadedFileCallback = finalAdInfo == null
                    ? null
                    : file -> MainThreadRunner.runOnMainThread(() ->
                            AdInstallHelper.handleDownloadFinished(appContext, finalAdInfo, file));
            int result = mDownloadManager.startDownload(
                    req.build(),
                    downloadId,
                    json.optString("title", "下载中"),
                    json.optString("packageName", null),
                    json.optString("iconUrl", null),
                    downloadedFileCallback,
                    trackingAdInfo != null ? new AdTrackingInfo(trackingAdInfo, new AdTrackingInfo.Callback(trackingAdInfo)) : null);
            reportDownloadInteractionSafely(json, result);
            return result;
        } catch (DownloadPolicyParser.UnsupportedVersionException e) {
            e.getMessage();
            return DOWNLOAD_POLICY_REJECTED;
        } catch (DownloadPolicyParser.PolicyException e) {
            e.getMessage();
            return -1;
        } catch (Exception e) {
            e.getMessage();
            return -1;
        }
    }

    @Nullable
    private AdInfo parseDownloadTrackingSafely(JSONObject json) {
        try {
            return AdInfoParser.parse(json);
        } catch (AdInfoParser.ParseException e) {
            e.getMessage();
            return null;
        }
    }

    private void reportDownloadInteractionSafely(JSONObject json, int downloadId) {
        int sessionId = json.optInt("sessionId", -1);
        if (sessionId <= 0) {
            return;
        }
        try {
            int action = downloadId > 0 ? 0 : 1;
            int instanceId = json.optInt("instanceId", -1);
            int surfaceId = json.optInt("surfaceId", -1);
            if (instanceId > 0 && surfaceId > 0) {
                DirichletRuntime.getInstance().triggerInteractionEvent(
                        instanceId, surfaceId, action, sessionId, downloadId);
            } else {
                DirichletRuntime.getInstance().triggerInteractionEvent(
                        action, sessionId, downloadId);
            }
        } catch (Throwable ignored) {
        }
    }

    private AdvancedDownloadUrls normalizeAdvancedDownloadUrls(JSONObject json) throws JSONException {
        boolean aligned = json.has("urls");
        boolean epoch = json.has("urlExpire");
        AdvancedDownloadUrls out = new AdvancedDownloadUrls(aligned, aligned || epoch);
        long now = System.currentTimeMillis() / 1000L;
        if (!aligned) {
            Object urlObj = json.get("url");
            if (!(urlObj instanceof String) || ((String) urlObj).isEmpty()) {
                throw new JSONException("url must be a non-empty string");
            }
            String url = (String) urlObj;
            long expire = Long.MAX_VALUE;
            if (epoch) {
                Object expObj = json.get("urlExpire");
                if (!(expObj instanceof Integer) && !(expObj instanceof Long)) {
                    throw new JSONException("urlExpire must be an integer");
                }
                expire = normalizeApkExpiry(((Number) expObj).longValue(), now);
            }
            if (expire > now) {
                out.urls.add(url);
                out.expiries.add(Long.valueOf(expire));
            }
        } else {
            Object urlsObj = json.get("urls");
            Object expiresObj = json.get("urlExpires");
            if (!(urlsObj instanceof JSONArray) || !(expiresObj instanceof JSONArray)) {
                throw new JSONException("urls and urlExpires must be arrays");
            }
            JSONArray urlsArray = (JSONArray) urlsObj;
            JSONArray expiresArray = (JSONArray) expiresObj;
            if (urlsArray.length() == 0 || expiresArray.length() != urlsArray.length()) {
                throw new JSONException("urls must be non-empty with aligned expiries");
            }
            Object firstUrlObj = json.get("url");
            if (!(firstUrlObj instanceof String) || ((String) firstUrlObj).isEmpty()) {
                throw new JSONException("url must be a non-empty string");
            }
            for (int i = 0; i < urlsArray.length(); i++) {
                Object urlObj = urlsArray.get(i);
                Object expObj = expiresArray.get(i);
                if (!(urlObj instanceof String) || ((String) urlObj).isEmpty()) {
                    throw new JSONException("urls entries must be non-empty strings");
                }
                if (!(expObj instanceof Integer) && !(expObj instanceof Long)) {
                    throw new JSONException("urlExpires entries must be integers");
                }
                if (i == 0 && !firstUrlObj.equals(urlObj)) {
                    throw new JSONException("url must equal urls[0]");
                }
                long expire = normalizeApkExpiry(((Number) expObj).longValue(), now);
                if (expire > now) {
                    out.urls.add((String) urlObj);
                    out.expiries.add(Long.valueOf(expire));
                }
            }
        }
        if (out.urls.isEmpty()) {
            throw new JSONException("no valid download URL at Host start time");
        }
        return out;
    }

    private static long normalizeApkExpiry(long rawExpiry, long now) {
        if (rawExpiry >= APK_RELATIVE_EXPIRY_CUTOFF_SECONDS) {
            return rawExpiry;
        }
        if (rawExpiry > 0 && now > Long.MAX_VALUE - rawExpiry) {
            return Long.MAX_VALUE;
        }
        if (rawExpiry < 0 && now < Long.MIN_VALUE - rawExpiry) {
            return Long.MIN_VALUE;
        }
        return now + rawExpiry;
    }

    private static int boundedPositiveTimeout(int requested, int maximum) {
        return requested > 0 ? Math.min(requested, maximum) : maximum;
    }

    public static final class AdvancedDownloadUrls {
        public final ArrayList urls = new ArrayList();
        public final ArrayList expiries = new ArrayList();
        public final boolean aligned;
        public final boolean negotiated;

        public AdvancedDownloadUrls(boolean aligned, boolean negotiated) {
            this.aligned = aligned;
            this.negotiated = negotiated;
        }
    }

    private boolean hasSafeAdvancedDownloadFileName(JSONObject json) {
        try {
            String original = null;
            if (json.has("fileName")) {
                Object raw = json.get("fileName");
                if (!(raw instanceof String)) {
                    return false;
                }
                original = (String) raw;
            }
            if (TextUtils.isEmpty(original)) {
                String firstUrl = null;
                if (json.has("urls")) {
                    JSONArray urls = json.getJSONArray("urls");
                    firstUrl = urls.length() > 0 ? urls.getString(0) : null;
                } else if (json.has("url")) {
                    firstUrl = json.getString("url");
                }
                if (TextUtils.isEmpty(firstUrl)) {
                    return true;
                }
                original = Md5Utils.md5(firstUrl);
            }
            if (original.contains("/") || original.contains("\\")
                    || original.contains("\u0000")
                    || ".".equals(original) || "..".equals(original)) {
                return false;
            }

            File baseDir = mDownloadManager.downloadDir.getCanonicalFile();
            File target = new File(baseDir, original).getCanonicalFile();
            return baseDir.equals(target.getParentFile())
                    && original.equals(target.getName());
        } catch (Exception e) {
            return false;
        }
    }

    public void callbackNative(int instId, int surfaceId, String payload, String json) {
        if (surfaceId >= 0) {
            DirichletRuntime.getInstance().dispatchSurfaceCallback(surfaceId, payload, json);
            return;
        }
        if (instId < 0) {
            return;
        }
        DirichletRuntime.NativeCallback callback =
                DirichletRuntime.getInstance().getCallbackForInstance(instId);
        if (callback != null) {
            mMainHandler.post(() -> callback.onCallback(payload, json));
        }
    }

    public int httpRequest(int method, String url, String headers, byte[] body, int contextId) {
        mHttpClient.enqueue(contextId, url, headers, body, method);
        return contextId;
    }

    final void dispatchHttpResponse(int contextId, int statusCode, String body) {
        if (contextId > 0) {
            WasmModule module = DirichletRuntime.getInstance().getModule(REWARD_MODULE_NAME);
            if (module != null && module.hasFunction("on_http_response")) {
                module.callVoid("on_http_response", contextId, statusCode, body == null ? "" : body);
            }
        }
    }

    private void initHttpClient() {
        mHttpClient.responseListener = new HttpListener(this);
    }

    /** Marks the download manager as driven by this host (DownloadManager.hostDelegate); it carries nothing. */
    public static final class HostDownloadDelegate {
    }

    /** The HTTP client's listener: HttpRequester hands each result to this host's dispatchHttpResponse. */
    public static final class HttpListener implements HttpRequester.ResponseListener {
        public final HostAPIImpl host;

        public HttpListener(HostAPIImpl host) {
            this.host = host;
        }
    }

    public void track(int type, String eventId, String payload) {
        if (eventId == null || eventId.isEmpty() || type != 0) {
            return;
        }
        try {
            Map<String, Object> props = parseTrackPayload(payload);
            AdTracker tracker = AdTracker.getInstance();
            if (!trackCoreStandardEvent(tracker, eventId, props)) {
                tracker.trackEvent(eventId, props);
            }
        } catch (Throwable ignored) {
        }
    }

    private static Map<String, Object> parseTrackPayload(@Nullable String payload) {
        if (payload == null || payload.isEmpty()) {
            return new HashMap<>();
        }
        try {
            JSONObject json = new JSONObject(payload);
            HashMap<String, Object> props = new HashMap<>(json.length());
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = json.opt(key);
                if (value == null || value == JSONObject.NULL) {
                    continue;
                }
                if (value instanceof Float) {
                    value = ((Float) value).doubleValue();
                } else if (value instanceof JSONArray || value instanceof JSONObject) {
                    value = value.toString();
                }
                props.put(key, value);
            }
            return props;
        } catch (Throwable t) {
            t.getMessage();
            return new HashMap<>();
        }
    }

    private static boolean trackCoreStandardEvent(AdTracker tracker,
                                                  String eventId,
                                                  Map<String, Object> props) {
        if ("28d85dfe".equals(eventId)) {
            tracker.reportAdRequest(
                    stringProp(props, "request_id", ""),
                    longProp(props, "space_id", 0L),
                    adTypeProp(props),
                    intProp(props, "ad_count", 1),
                    customProps(props,
                            "request_id",
                            "space_id",
                            "ad_type",
                            "ad_count"));
            return true;
        }
        if ("43218a30".equals(eventId)) {
            tracker.reportAdShownWithSpace(
                    stringProp(props, "request_id", ""),
                    stringProp(props, "track_id", ""),
                    adTypeProp(props),
                    longProp(props, "space_id", 0L),
                    customProps(props,
                            "request_id",
                            "track_id",
                            "ad_type",
                            "space_id"));
            return true;
        }
        if ("4d235817".equals(eventId)) {
            String requestId = stringProp(props, "request_id", "");
            String trackId = stringProp(props, "track_id", "");
            tracker.trackEventWithIds(
                    customProps(props, "request_id", "track_id"),
                    requestId,
                    trackId);
            return true;
        }
        if ("7a35dbeb".equals(eventId)) {
            tracker.trackValidExposure(
                    stringProp(props, "request_id", ""),
                    stringProp(props, "track_id", ""),
                    intProp(props, "visibility_percent", 100),
                    longProp(props, "visibility_duration", 0L),
                    customProps(props,
                            "request_id",
                            "track_id",
                            "visibility_percent",
                            "visibility_duration"));
            return true;
        }
        if ("b0b1c4bd".equals(eventId)) {
            tracker.reportAdClick(
                    stringProp(props, "request_id", ""),
                    stringProp(props, "track_id", ""),
                    adTypeProp(props),
                    customProps(props, "request_id", "track_id", "ad_type"));
            return true;
        }
        if ("58cd087a".equals(eventId)) {
            tracker.trackAdClose(
                    stringProp(props, "request_id", ""),
                    stringProp(props, "track_id", ""),
                    adTypeProp(props),
                    stringProp(props, "close_type", "user_manual"),
                    stringProp(props, "close_reason", "close_button"),
                    customProps(props,
                            "request_id",
                            "track_id",
                            "ad_type",
                            "close_type",
                            "close_reason"));
            return true;
        }
        return false;
    }

    private static Map<String, Object> customProps(Map<String, Object> source,
                                                   String... knownKeys) {
        HashMap<String, Object> custom = new HashMap<>(source);
        if (knownKeys != null) {
            for (String key : knownKeys) {
                custom.remove(key);
            }
        }
        return custom;
    }

    private static String stringProp(Map<String, Object> props,
                                     String key,
                                     String defaultValue) {
        Object value = props.get(key);
        if (value == null || value == JSONObject.NULL) {
            return defaultValue;
        }
        String text = String.valueOf(value);
        return text.length() != 0 ? text : defaultValue;
    }

    private static int intProp(Map<String, Object> props, String key, int defaultValue) {
        return (int) longProp(props, key, defaultValue);
    }

    private static long longProp(Map<String, Object> props,
                                 String key,
                                 long defaultValue) {
        Object value = props.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong((String) value);
            } catch (Throwable ignored) {
                try {
                    return (long) Double.parseDouble((String) value);
                } catch (Throwable ignored2) {
                    return defaultValue;
                }
            }
        }
        return defaultValue;
    }

    private static AdType adTypeProp(Map<String, Object> props) {
        String raw = stringProp(props, "ad_type", "RewardedAd");
        if ("reward".equalsIgnoreCase(raw) || "rewarded".equalsIgnoreCase(raw)) {
            return AdType.RewardedAd;
        }
        try {
            return AdType.valueOf(raw);
        } catch (Throwable ignored) {
            return AdType.RewardedAd;
        }
    }

    private JSONObject buildHostEnvSnapshot(JSONObject payload) throws JSONException {
        JSONObject result = new JSONObject();
        if (payload.optBoolean("installed_packages", false)
                && payload.optBoolean("media_enable_installed_packages", false)) {
            AppListFilter appListFilter = AppListFilter.Holder.INSTANCE;
            String[] installed;
            if (appListFilter.appList != null && !appListFilter.appList.isEmpty()) {
                installed = new String[appListFilter.appList.size()];
                appListFilter.appList.toArray(installed);
            } else {
                installed = new String[0];
            }
            List<String> filteredInstalled = Arrays.asList(installed);
            result.put("installed_packages", new JSONArray(filteredInstalled));
        }

        if (payload.optBoolean("location", false)) {
            TapAdLocation location = null;
            if (!payload.optBoolean("can_use_location", true)) {
                location = customLocationFromRequest(payload);
            }
            if (location == null) {
                LocationCache locationCache = LocationCache.Holder.INSTANCE;
                TapAdLocation sdkLocation = locationCache.sdkLocation;
                location = sdkLocation == null ? locationCache.customLocation : sdkLocation;
            }
            if (location != null) {
                result.put("geo", new JSONObject()
                        .put("lat", location.latitude)
                        .put("lng", location.longitude)
                        .put("accuracy", location.accuracy));
            }
        }

        if (payload.optBoolean("device_info_json", false)) {
            try {
                DeviceIdHelper deviceIdHelper = new DeviceIdHelper(mContext);
                String deviceInfoJson;
                synchronized (deviceIdHelper) {
                    deviceInfoJson = deviceIdHelper.buildDeviceInfoJson((HashMap) null, (HashMap) null);
                }
                result.put("device_info_json", deviceInfoJson);
            } catch (Throwable ignored) {
            }
        }

        return result;
    }

    private TapAdLocation customLocationFromRequest(JSONObject request) {
        if (!request.has("custom_location_lat") || !request.has("custom_location_lng")) {
            return null;
        }
        return new TapAdLocation(
                request.optDouble("custom_location_lat", 0d),
                request.optDouble("custom_location_lng", 0d),
                request.optDouble("custom_location_accuracy", 0d)
        );
    }

    private int copyEnvResult(JSONObject result, byte[] buffer) {
        byte[] bytes = result.toString().getBytes(StandardCharsets.UTF_8);
        if (buffer == null || buffer.length == 0) {
            return bytes.length;
        }
        int length = Math.min(buffer.length, bytes.length);
        System.arraycopy(bytes, 0, buffer, 0, length);
        return length;
    }

    private boolean prefetchHostEnv(JSONObject payload) {
        if (payload.optBoolean("installed_packages", false)
                && payload.optBoolean("media_enable_installed_packages", false)) {
            try {
                AppListFilter.Holder.INSTANCE.refresh(true, null);
            } catch (Throwable ignored) {
            }
        }

        if (payload.optBoolean("location", false)) {
            if (payload.optBoolean("can_use_location", true)) {
                try {
                    LocationCache.Holder.INSTANCE.requestUpdate();
                } catch (Throwable ignored) {
                }
            } else {
                TapAdLocation location = customLocationFromRequest(payload);
                if (location != null) {
                    LocationCache locationCache = LocationCache.Holder.INSTANCE;
                    locationCache.customLocation = location;
                    locationCache.locationTime = 0L;
                }
            }
        }

        return true;
    }

    private void registerNotificationReceiver() {
        if (mReceiverRegistered) return;
        try {
            mApkNotificationReceiver = new ApkNotificationReceiver(android.os.Process.myPid());
            IntentFilter filter = ApkNotificationReceiver.buildIntentFilter(mContext);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mContext.registerReceiver(mApkNotificationReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                mContext.registerReceiver(mApkNotificationReceiver, filter);
            }
            mReceiverRegistered = true;
        } catch (Exception ignored) {
        }
    }

    private void initDownloadManager() {
        DownloadManager dm = mDownloadManager;
        dm.notificationsEnabled = true;
        if (dm.notifier == null) {
            Context context = dm.context;
            if (context != null) {
                dm.notifier = DownloadNotifier.getInstance(context);
            }
        }
        ApkNotificationReceiver.downloadControllerRef = new WeakReference<>(dm);
        registerNotificationReceiver();

        dm.hostDelegate = new HostDownloadDelegate();

        SdkEventBus eventBus = SdkEventBus.getInstance();
        final SdkEventBus.Listener listener = event -> dispatchDownloadEvent(this, event);
        mDownloadEventListener = listener;
        synchronized (eventBus) {
            if (!eventBus.globalListeners.contains(listener)) {
                eventBus.globalListeners.add(listener);
            }
        }
    }

    public static void dispatchDownloadEvent(HostAPIImpl host, SdkEvent event) {
        int downloadId = event.downloadId;
        int progressRef = event.taskId;
        int progressPercent = (int) (event.progress * 100f);
        int state = event.state;

        switch (state) {
            case 1:
                host.mDownloadNotificationManager.showPreparingNotification(downloadId, "正在下载...");
                break;
            case 2:
                host.mDownloadNotificationManager.showDownloadingNotification(downloadId, progressPercent,
                        event.downloadedBytes, event.totalBytes, event.speed);
                break;
            case 7: {
                host.mDownloadNotificationManager.showErrorNotification(downloadId);
                break;
            }
            case 6: {
                host.mDownloadNotificationManager.showCompleteNotification(downloadId, event.filePath);
                break;
            }
            case 8: {
                DirichletRuntime.getInstance().triggerDownloadEvent(
                        5, downloadId, progressRef, 0, 0);
                host.mDownloadNotificationManager.removeNotification(downloadId);
                break;
            }
            case 3: {
                DirichletRuntime.getInstance().triggerDownloadEvent(
                        3, downloadId, progressRef, progressPercent, 0);
                host.mDownloadNotificationManager.showPausedNotification(downloadId, progressPercent);
                break;
            }
            case 4: {
                DirichletRuntime.getInstance().triggerDownloadEvent(
                        4, downloadId, progressRef, progressPercent, 0);
                break;
            }
        }
    }

    private void unregisterNotificationReceiver() {
        if (!mReceiverRegistered) return;
        if (mApkNotificationReceiver == null) return;
        try {
            mContext.unregisterReceiver(mApkNotificationReceiver);
        } catch (Exception ignored) {
        }
        mReceiverRegistered = false;
        mApkNotificationReceiver = null;
    }

    public void videoAttachToView(int surfaceId, int videoHandle, int parentViewHandle) {
        RendererSnapshot owner = rendererSnapshot(surfaceId);
        if (owner == null) {
            return;
        }
        mMainHandler.post(() -> attachVideo(videoHandle, parentViewHandle, owner));
    }

    public float videoQuery(int surfaceId, int videoHandle, int property) {
        VideoOwner owner = videoOwnerForSurface(surfaceId, videoHandle);
        if (owner == null) {
            return 0.0f;
        }
        Float value = runOnMainSync(() -> queryVideoValue(this, owner, videoHandle, property));
        return value == null ? 0.0f : value;
    }

    public static Float queryVideoValue(HostAPIImpl host, VideoOwner owner, int videoHandle,
                                        int property) {
        if (!host.isVideoOwnerAlive(owner, videoHandle)) {
            return 0f;
        }
        switch (property) {
            case 0:
                synchronized (host.mVideoPlayer.players) {
                    VideoPlaybackManager.PlayerState ps =
                            host.mVideoPlayer.players.get(videoHandle);
                    if (ps != null && ps.prepared
                            && !ps.errored
                            && !ps.released) {
                        try {
                            return ps.player.getDuration() / 1000f;
                        } catch (Exception ignored) {
                        }
                    }
                }
                return 0f;
            case 1:
                return host.mVideoPlayer.getCurrentPositionSeconds(videoHandle);
            case 2:
                return host.mVideoPlayer.getVideoWidth(videoHandle);
            case 3:
                return host.mVideoPlayer.getVideoHeight(videoHandle);
            default:
                return 0f;
        }
    }

    public void videoControl(int surfaceId, int videoHandle, int action, float paramValue) {
        VideoOwner owner = videoOwnerForSurface(surfaceId, videoHandle);
        if (owner == null) {
            return;
        }
        mMainHandler.post(() -> applyVideoControl(this, owner, videoHandle, action, paramValue));
    }

    public static void applyVideoControl(HostAPIImpl host, VideoOwner owner, int videoHandle,
                                         int action, float paramValue) {
        if (!host.isVideoOwnerAlive(owner, videoHandle)) {
            return;
        }
        switch (action) {
            case 0: {
                synchronized (host.mVideoPlayer.players) {
                    VideoPlaybackManager.PlayerState ps =
                            host.mVideoPlayer.players.get(videoHandle);
                    if (ps == null || ps.released || ps.disposed) {
                        break;
                    }
                    boolean prepared = ps.prepared;
                    if (prepared && ps.readyToStart && !ps.playing) {
                        host.mVideoPlayer.startPlayer(ps, videoHandle);
                    } else if (!(prepared && ps.readyToStart)) {
                        ps.pendingStart = true;
                        if (!ps.readyToStart
                                && !ps.released && !ps.disposed
                                && !ps.looping
                                && ps.container != null) {
                            ps.retryCount = 0;
                            host.mVideoPlayer.scheduleProgressUpdate(
                                    ps,
                                    videoHandle,
                                    ps.container.getGeneration());
                        }
                    }
                }
                break;
            }
            case 1:
                host.mVideoPlayer.pause(videoHandle);
                break;
            case 2:
                synchronized (host.mVideoPlayer.players) {
                    VideoPlaybackManager.PlayerState rs = host.mVideoPlayer.players.get(videoHandle);
                    if (rs != null) { rs.pendingResume = true; VideoPlaybackManager.resumePlayer(videoHandle, rs, host.mVideoPlayer); }
                }
                break;
            case 3:
                host.mVideoPlayer.seek(paramValue, videoHandle);
                break;
            case 4:
                host.mVideoPlayer.setVolume(paramValue, videoHandle);
                break;
            case 5:
                host.mVideoPlayer.setVolume(
                        paramValue > 0.5f ? 0f : 1f, videoHandle);
                break;
            case 6:
                host.mVideoPlayer.setLooping(videoHandle, paramValue > 0.5f);
                break;
            default:
                break;
        }
    }

    public void videoOnEvent(int surfaceId, int videoHandle, int eventType, int callbackId) {
        if (videoOwnerForSurface(surfaceId, videoHandle) == null) {
            return;
        }
        CallbackRegistry.CallbackType cbType;
        switch (eventType) {
            case 0:
                cbType = CallbackRegistry.CallbackType.VIDEO_PROGRESS;
                break;
            case 1:
                cbType = CallbackRegistry.CallbackType.VIDEO_COMPLETE;
                break;
            case 2:
                cbType = CallbackRegistry.CallbackType.VIDEO_ERROR;
                break;
            case 3:
                cbType = CallbackRegistry.CallbackType.VIDEO_READY;
                break;
            case 4:
                cbType = CallbackRegistry.CallbackType.VIDEO_FIRST_FRAME;
                break;
            case 5:
                cbType = CallbackRegistry.CallbackType.VIDEO_SIZE_CHANGED;
                break;
            default:
                return;
        }
        CallbackRegistry registry = mCallbackRegistry;
        synchronized (registry.lock) {
            CallbackRegistry.CallbackSet callbacks = registry.entries.get(videoHandle);
            if (callbacks == null) {
                callbacks = new CallbackRegistry.CallbackSet();
                registry.entries.put(videoHandle, callbacks);
            }
            callbacks.byType.put(cbType, Integer.valueOf(callbackId));
        }
        if (cbType == CallbackRegistry.CallbackType.VIDEO_SIZE_CHANGED) {
            int tw = (int) mVideoPlayer.getVideoWidth(videoHandle);
            int th = (int) mVideoPlayer.getVideoHeight(videoHandle);
            if (tw > 0 && th > 0) {
                DirichletRuntime.getInstance().triggerCallbackWithCoords(
                        callbackId, tw, th);
            }
        }
    }

    public int videoCreate(int surfaceId, String videoPath, int loop) {
        if (mVideoPlayer == null) {
            return -1;
        }
        RendererSnapshot owner = rendererSnapshot(surfaceId);
        if (owner == null) {
            return -1;
        }
        int videoHandle = mVideoPlayer.playerIdGenerator.getAndIncrement();
        boolean isLooping = (loop == 1);
        // ownership 先于异步创建写入。
        setVideoOwner(videoHandle, owner);
        mMainHandler.post(
                () -> startVideoPlayback(this, owner, videoHandle, videoPath, isLooping));
        return videoHandle;
    }

    public void videoDestroy(int surfaceId, int videoHandle) {
        VideoOwner owner = removeVideoOwnerForSurface(surfaceId, videoHandle);
        mMainHandler.post(() -> {
            if (owner != null) {
                destroyVideoHandleAndDetachView(videoHandle, owner.renderer);
            }
        });
    }

    public int viewCreate(int surfaceId, int viewType, String styleJson) {
        RendererSnapshot owner = rendererSnapshot(surfaceId);
        if (owner == null) {
            return -1;
        }
        int viewHandle = ((DirichletViewManager) owner.renderer).nextHandle.getAndIncrement();
        postToRenderer(owner, renderer -> ((DirichletViewManager) renderer).createView(viewHandle, viewType, styleJson));
        return viewHandle;
    }

    public void viewSetStyle(int surfaceId, int viewHandle, String styleName, String styleValue) {
        RendererSnapshot owner = rendererSnapshot(surfaceId);
        if (owner == null) {
            return;
        }
        postToRenderer(owner, renderer ->
                ((DirichletViewManager) renderer).setProperty(viewHandle, styleName, styleValue));
    }

    public void viewSetText(int surfaceId, int viewHandle, String text) {
        RendererSnapshot owner = rendererSnapshot(surfaceId);
        if (owner == null) {
            return;
        }
        postToRenderer(owner, renderer ->
                ((DirichletViewManager) renderer).setText(viewHandle, text));
    }

    public void viewSetImage(int surfaceId, int viewHandle, String imageUrl) {
        RendererSnapshot owner = rendererSnapshot(surfaceId);
        if (owner == null) {
            return;
        }
        postToRenderer(owner, renderer ->
                ((DirichletViewManager) renderer).setImageUrl(viewHandle, imageUrl));
    }

    public void viewAddChild(int surfaceId, int parentHandle, int childHandle) {
        RendererSnapshot owner = rendererSnapshot(surfaceId);
        if (owner == null) {
            return;
        }
        postToRenderer(owner, renderer -> addViewChild(parentHandle, childHandle, renderer));
    }

    public void viewDestroy(int surfaceId, int viewHandle) {
        RendererSnapshot owner = rendererSnapshot(surfaceId);
        if (owner == null) {
            return;
        }
        postToRenderer(owner, renderer -> ((DirichletViewManager) renderer).removeView(viewHandle));
    }

    public void viewShow(int surfaceId, int viewHandle) {
        RendererSnapshot owner = rendererSnapshot(surfaceId);
        if (owner == null) {
            return;
        }
        postToRenderer(owner, renderer -> showView(viewHandle, renderer));
    }

    public void viewHide(int surfaceId, int viewHandle) {
        RendererSnapshot owner = rendererSnapshot(surfaceId);
        if (owner == null) {
            return;
        }
        postToRenderer(owner, renderer -> hideView(viewHandle, renderer));
    }

    public void viewOnClick(int surfaceId, int viewHandle, int callbackId) {
        RendererSnapshot owner = rendererSnapshot(surfaceId);
        if (owner == null) {
            return;
        }
        postToRenderer(owner, renderer -> bindViewOnClick(this, callbackId, viewHandle, renderer));
    }

    public void viewOnTouch(int surfaceId, int viewHandle, int callbackId, int pointerId) {
        RendererSnapshot owner = rendererSnapshot(surfaceId);
        if (owner == null) {
            return;
        }
        postToRenderer(owner, renderer ->
                attachViewTouchListener(this, callbackId, viewHandle, pointerId, renderer));
    }

    public static void addViewChild(int parentHandle, int childHandle, Renderer renderer) {
        DirichletViewManager r = (DirichletViewManager) renderer;
        View parent = r.views.get(parentHandle);
        View child = r.views.get(childHandle);
        if (parent instanceof ViewGroup && child != null) {
            if (child.getParent() instanceof ViewGroup) {
                ((ViewGroup) child.getParent()).removeView(child);
            }
            ((ViewGroup) parent).addView(child);
            return;
        }
        // 父 handle 为 0 时挂到根容器。
        if (parentHandle == 0 && child != null) {
            if (child.getParent() instanceof ViewGroup) {
                ((ViewGroup) child.getParent()).removeView(child);
            }
            r.rootGroup.addView(child);
        }
    }

    public static void showView(int viewHandle, Renderer renderer) {
        View view = ((DirichletViewManager) renderer).views.get(viewHandle);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    public static void hideView(int viewHandle, Renderer renderer) {
        View view = ((DirichletViewManager) renderer).views.get(viewHandle);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public static void bindViewOnClick(HostAPIImpl host, int callbackId, int viewHandle,
                                       Renderer renderer) {
        DirichletViewManager r = (DirichletViewManager) renderer;
        if (callbackId < 0) {
            r.setClickListener(viewHandle, (Runnable) null);
            return;
        }
        View view = r.views.get(viewHandle);
        if (view == null) {
            return;
        }
        final float density = view.getResources().getDisplayMetrics().density;
        view.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                host.mLastTouchXDp10 = (int) (event.getX() / density * 10.0F);
                host.mLastTouchYDp10 = (int) (event.getY() / density * 10.0F);
            }
            return false;
        });
        r.setClickListener(viewHandle, () -> {
            int lastX = host.mLastTouchXDp10;
            int lastY = host.mLastTouchYDp10;
            host.mLastTouchXDp10 = -1;
            host.mLastTouchYDp10 = -1;
            DirichletRuntime.getInstance().triggerCallbackWithCoords(callbackId, lastX, lastY);
        });
    }

    public static void attachViewTouchListener(HostAPIImpl host, int callbackId, int viewHandle,
                                               int pointerId, Renderer renderer) {
        DirichletViewManager r = (DirichletViewManager) renderer;
        if (callbackId < 0) {
            r.setTouchCallback(viewHandle, null, pointerId);
            return;
        }
        View view = r.views.get(viewHandle);
        if (view == null) {
            return;
        }
        final float density = view.getResources().getDisplayMetrics().density;
        r.setTouchCallback(viewHandle,
                (action, x, y, downX, downY, pointerIndex, pointerCount, flags, eventTime) -> {
                    int xDp10 = host.mLastTouchXDp10 = (int) (x / density * 10.0F);
                    int yDp10 = host.mLastTouchYDp10 = (int) (y / density * 10.0F);
                    DirichletRuntime.getInstance().triggerTouch(
                            callbackId, action, xDp10, yDp10,
                            (int) (downX / density * 10.0F), (int) (downY / density * 10.0F),
                            pointerIndex, pointerCount, flags, eventTime);
                }, pointerId);
    }

    public float viewQuery(int surfaceId, int viewHandle, int property) {
        if (property < 0 || property >= 7) {
            return 0f;
        }
        RendererSnapshot owner = rendererSnapshot(surfaceId);
        if (owner == null) {
            return 0f;
        }
        long now = SystemClock.uptimeMillis();
        if (mViewQueryCacheSurfaceId == surfaceId
                && mViewQueryCacheHandle == viewHandle
                && mViewQueryCacheRenderer == owner.renderer
                && now - mViewQueryCacheTimeMs < VIEW_QUERY_CACHE_TTL_MS) {
            return mViewQueryCachePayload[property];
        }
        // 一次取回全部 7 项几何信息并短暂缓存。
        float[] payload = new float[7];
        Boolean resolved = runOnMainSync(() -> {
            if (!isRendererAlive(owner)) {
                return false;
            }
            ((DirichletViewManager) owner.renderer).measureView(viewHandle, payload);
            return true;
        });
        if (resolved == null || !resolved) {
            return 0f;
        }
        mViewQueryCacheSurfaceId = surfaceId;
        mViewQueryCacheHandle = viewHandle;
        mViewQueryCacheRenderer = owner.renderer;
        mViewQueryCacheTimeMs = now;
        System.arraycopy(payload, 0, mViewQueryCachePayload, 0, payload.length);
        return payload[property];
    }

    public void viewSetLayout(int surfaceId, int viewHandle,
                              float left, float top, float width, float height) {
        RendererSnapshot owner = rendererSnapshot(surfaceId);
        if (owner == null) {
            return;
        }
        postToRenderer(owner, renderer ->
                applyViewLayout(viewHandle, left, top, width, height, renderer));
    }

    public static void applyViewLayout(int viewHandle, float left, float top,
                                       float width, float height, Renderer renderer) {
        DirichletViewManager r = (DirichletViewManager) renderer;
        View view = r.views.get(viewHandle);
        if (view != null) {
            int layoutWidth = width <= 0.0F ? -1 : r.dpToPx(width);
            int layoutHeight = !(height <= 0.0F) ? r.dpToPx(height) : -1;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(layoutWidth, layoutHeight);
            params.leftMargin = r.dpToPx(left);
            params.topMargin = r.dpToPx(top);
            view.setLayoutParams(params);
        }
    }

    public int overlay(int surfaceId, int action, int overlayHandle,
                       int parameter1, int parameter2, String payload, int callbackId) {
        RendererSnapshot owner = rendererSnapshot(surfaceId);
        if (owner == null) {
            return -2;
        }
        switch (action) {
            case 0:
                int overlayId = allocateOverlayId();
                postToRenderer(owner, renderer ->
                        showOverlay(overlayId, payload, callbackId, renderer));
                return overlayId;
            case 1:
                postToRenderer(owner, renderer ->
                        ((DirichletViewManager) renderer).presentOverlay(
                                overlayHandle, parameter1, parameter2));
                return 0;
            case 2:
                postToRenderer(owner, renderer ->
                        setOverlayStyle(overlayHandle, payload, renderer));
                return 0;
            case 3:
                int dismissReason = parseOverlayDismissReason(payload);
                postToRenderer(owner, renderer ->
                        dismissOverlayWithReason(overlayHandle, dismissReason, renderer));
                return 0;
            case 4:
                postToRenderer(owner, renderer ->
                        dismissOverlay(overlayHandle, renderer));
                return 0;
            default:
                return -1;
        }
    }

    public static void showOverlay(int overlayHandle, String payload, int callbackId,
                                   Renderer renderer) {
        DirichletViewManager r = (DirichletViewManager) renderer;
        if (overlayHandle <= 0) {
            return;
        }
        if (r.overlays.get(overlayHandle) != null) {
            DirichletViewManager.OverlayEntry existing =
                    r.overlays.get(overlayHandle);
            if (existing != null) {
                existing.dismissed = true;
                Dialog dialog = existing.dialog;
                if (dialog != null && dialog.isShowing()) {
                    existing.dialog.dismiss();
                }
                r.overlays.remove(overlayHandle);
            }
        }
        r.overlays.put(overlayHandle,
                new DirichletViewManager.OverlayEntry(
                        overlayHandle,
                        DirichletViewManager.PresentationConfig.parsePresentation(payload),
                        callbackId));
    }

    public static void setOverlayStyle(int overlayHandle, String css, Renderer renderer) {
        DirichletViewManager r = (DirichletViewManager) renderer;
        DirichletViewManager.OverlayEntry entry =
                r.overlays.get(overlayHandle);
        if (entry == null) {
            return;
        }
        entry.config = DirichletViewManager.PresentationConfig.parsePresentation(css);
        Dialog dialog = entry.dialog;
        if (dialog != null && dialog.getWindow() != null) {
            r.applyPresentation(
                    entry.dialog.getWindow(),
                    entry.config,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public static void dismissOverlay(int overlayHandle, Renderer renderer) {
        DirichletViewManager r = (DirichletViewManager) renderer;
        DirichletViewManager.OverlayEntry entry =
                r.overlays.get(overlayHandle);
        if (entry == null) {
            return;
        }
        entry.dismissed = true;
        Dialog dialog = entry.dialog;
        if (dialog != null && dialog.isShowing()) {
            entry.dialog.dismiss();
        }
        r.overlays.remove(overlayHandle);
    }

    public static void dismissOverlayWithReason(int overlayHandle, int dismissReason,
                                                Renderer renderer) {
        DirichletViewManager r = (DirichletViewManager) renderer;
        DirichletViewManager.OverlayEntry entry =
                r.overlays.get(overlayHandle);
        if (entry == null) {
            return;
        }
        entry.dismissed = true;
        entry.dismissReason = dismissReason;
        if (entry.callbackHandle >= 0) {
            DirichletRuntime.getInstance().triggerOverlayDismiss(
                    entry.callbackHandle, overlayHandle, dismissReason);
        }
        Dialog dialog = entry.dialog;
        if (dialog != null && dialog.isShowing()) {
            entry.dialog.dismiss();
        }
        r.overlays.remove(overlayHandle);
    }

    private int parseOverlayDismissReason(@Nullable String reasonJson) {
        if (TextUtils.isEmpty(reasonJson)) {
            return 0;
        }
        try {
            return Integer.parseInt(reasonJson);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    public void popup(int surfaceId, int popupType, int requestId, int templateId,
                      int contentHandle, int width, int height) {
        RendererSnapshot owner = rendererSnapshot(surfaceId);
        if (owner == null) {
            return;
        }
        postToRenderer(owner, renderer ->
                popup(popupType, requestId, templateId, contentHandle, width, height, renderer));
    }

    public static void popup(int popupType, int requestId, int templateId,
                             int contentHandle, int width, int height,
                             Renderer renderer) {
        DirichletViewManager r = (DirichletViewManager) renderer;
        if (popupType == 0) {
            r.showDialogView(requestId, templateId, contentHandle, width, height);
        } else if (popupType == 1) {
            DirichletViewManager.DialogEntry entry =
                    r.dialogEntries.get(requestId);
            if (entry != null && entry.dialog.isShowing()) {
                entry.dismissed = true;
                entry.dialog.dismiss();
            }
        }
    }

    public static Integer attachAdSurface(HostAPIImpl host, int target, int containerHandle,
                                          String payload) {
        try {
            SurfaceSession session = host.mSurfaceSessions.findActive(target);
            if (session == null) {
                return -3;
            }
            AdSurfaceBinding binding;
            synchronized (host.mAdSurfaceBindings) {
                binding = host.mAdSurfaceBindings.get(session.bindingId);
            }
            if (binding == null) {
                return -3;
            }

            Context venueContext = host.mContext;
            if (binding.hasActivity) {
                Activity hostActivity = binding.activityRef.get();
                venueContext = hostActivity;
                if (!AdSurfaceHelper.isActivityAlive(hostActivity)) {
                    return -3;
                }
            }
            return AdSurfaceHelper.launchSurfaceActivity(target, venueContext) ? 0 : -3;
        } catch (Throwable ignored) {
            return -4;
        }
    }

    public int surfaceCreate(int surfaceId, String creationJson) {
        if (surfaceId < 0) {
            return -2;
        }
        AdSurfaceBinding binding;
        synchronized (mAdSurfaceBindings) {
            binding = mAdSurfaceBindings.get(surfaceId);
        }
        if (binding == null || binding.module == null) {
            return -3;
        }
        try {
            return AdSurfaceHelper.createSurface(
                    mContext,
                    surfaceId,
                    binding.module,
                    binding.container,
                    binding.listener,
                    creationJson);
        } catch (Throwable ignored) {
            return -4;
        }
    }

    public int surfaceAttach(int target, int containerHandle, String payload) {
        if (target < 0) {
            return -2;
        }
        Integer r = runOnMainSync(() -> attachAdSurface(this, target, containerHandle, payload));
        return r != null ? r : -4;
    }

    public int surfaceUpdate(int target, String payload) {
        if (mSurfaceSessions.findActive(target) == null) {
            return -2;
        }
        return 0;
    }

    public int surfaceDestroy(int target) {
        if (target < 0) {
            return -2;
        }
        SurfaceSession session = mSurfaceSessions.find(target);
        Renderer renderer = session != null ? session.getRenderer() : null;
        SurfaceSession removed = mSurfaceSessions.remove(target, true);
        if (removed == null) {
            return -3;
        }
        releaseOverlaysForSurface(target, renderer);
        releaseVideosForSurface(target, renderer);
        return 0;
    }

    public void releaseOverlaysForSurface(int surfaceId, Renderer renderer) {
        if (renderer == null) {
            SurfaceSession session = mSurfaceSessions.findActive(surfaceId);
            renderer = session != null ? session.getRenderer() : null;
        }
        if (renderer == null) return;
        final Renderer r = renderer;
        Runnable r1 = () -> r.dismissAllOverlays();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r1.run();
        } else {
            mMainHandler.post(r1);
        }
    }

    private boolean showToast(String message) {
        if (TextUtils.isEmpty(message)) {
            return false;
        }
        mMainHandler.post(() -> {
            try {
                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
            } catch (Throwable ignored) {
            }
        });
        return true;
    }

    private int getFeatureFlagI32(String path, String payloadJson) {
        int defaultValue = 0;
        try {
            if (!TextUtils.isEmpty(payloadJson)) {
                defaultValue = Integer.parseInt(payloadJson);
            }
        } catch (Throwable ignored) {
        }
        if (TextUtils.isEmpty(path)) {
            return defaultValue;
        }
        try {
            Integer value = RemoteConfig.get(path, Integer.class, defaultValue);
            if (value != null) {
                defaultValue = value;
            }
        } catch (Throwable ignored) {
        }
        return defaultValue;
    }

    private boolean performHapticFeedback(String payloadJson) {
        try {
            JSONObject config = new JSONObject(payloadJson != null ? payloadJson : "{}");
            int surfaceId = config.optInt("surface_id", -1);
            int overlayHandle = config.optInt("handle", -1);
            int delayMs = Math.max(0, config.optInt("delay_ms", 0));
            int feedbackType = config.optInt("feedback", 3);

            RendererSnapshot owner = rendererSnapshot(surfaceId);
            if (owner == null || overlayHandle < 0) {
                return false;
            }
            mMainHandler.postDelayed(() -> performHapticOnView(this, owner, overlayHandle, feedbackType), delayMs);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void performHapticOnView(HostAPIImpl host, RendererSnapshot owner, int viewHandle,
                                           int feedbackType) {
        if (!host.isRendererAlive(owner)) {
            return;
        }
        View view = ((DirichletViewManager) owner.renderer).views.get(viewHandle);
        if (view != null) {
            try {
                view.performHapticFeedback(feedbackType);
            } catch (Throwable ignored) {
            }
        }
    }

    @SuppressLint("MissingPermission")
    private boolean startOptionalVibration(String payloadJson) {
        if (!hasVibratePermission()) {
            return false;
        }
        try {
            JSONObject config = new JSONObject(payloadJson != null ? payloadJson : "{}");
            int durationMs = config.optInt("duration_ms", 0);
            int delayMs = Math.max(0, config.optInt("delay_ms", 0));
            if (durationMs <= 0) {
                return false;
            }
            mMainHandler.postDelayed(() -> {
                if (!hasVibratePermission()) {
                    return;
                }
                Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator == null) {
                    return;
                }
                cancelHapticVibrationNow();
                mHapticVibrator = vibrator;
                try {
                    vibrator.vibrate(VibrationEffect.createWaveform(new long[]{0, 10000}, 0));
                    Runnable cancel = mHapticCancelRunnable = () -> cancelHapticVibrationNow();
                    mMainHandler.postDelayed(cancel, durationMs);
                } catch (Throwable ignored) {
                    cancelHapticVibrationNow();
                }
            }, delayMs);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean hasVibratePermission() {
        try {
            return mContext.checkCallingOrSelfPermission(android.Manifest.permission.VIBRATE)
                    == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private void cancelHapticVibration() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            cancelHapticVibrationNow();
        } else {
            mMainHandler.post(this::cancelHapticVibrationNow);
        }
    }

    @SuppressLint("MissingPermission")
    private void cancelHapticVibrationNow() {
        if (mHapticCancelRunnable != null) {
            mMainHandler.removeCallbacks(mHapticCancelRunnable);
            mHapticCancelRunnable = null;
        }
        if (mHapticVibrator != null) {
            try {
                mHapticVibrator.cancel();
            } catch (Throwable ignored) {
            }
            mHapticVibrator = null;
        }
    }

    private boolean shakeStartSync() {
        Boolean started = runOnMainSync(() -> {
            ShakeManager shakeManager = mShakeManager;
            return shakeManager != null && shakeManager.start();
        });
        return started != null && started;
    }

    private void shakeConfigImpl(@Nullable String configJson, int warmupMs) {
        mMainHandler.post(() -> {
            if (mShakeManager == null) {
                mShakeManager = new ShakeManager(mContext);
            }
            mShakeManager.configureFromJson(configJson, warmupMs);
        });
    }

    private boolean hasPermission(String permission) {
        try {
            return mContext.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean isPackageInstalled(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            return mContext.getPackageManager().getLaunchIntentForPackage(packageName) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean openApp(String packageName) {
        try {
            Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
            if (launchIntent != null) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(launchIntent);
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    private boolean openUrl(String url) {
        return startSchemeIntent(url);
    }

    private boolean openDeepLink(String deepLinkUrl, @Nullable String interactionJson) {
        DeepLinkAttribution attribution = parseDeepLinkAttribution(interactionJson);
        DownloadTracker deepLinkTracker = DownloadTracker.getInstance();
        if (attribution.enabled) {
            deepLinkTracker.sessionTracker.clear();
        }
        if (TextUtils.isEmpty(deepLinkUrl)) {
            return false;
        }

        long trackId = 0L;
        if (attribution.enabled) {
            trackId = deepLinkTracker.beginTracking(
                    attribution.requestId,
                    attribution.trackId,
                    deepLinkUrl);
        }
        if (NavigationHandlerHolder.handler != null) {
            try {
                HashMap<String, Object> interceptParams = new HashMap<>();
                interceptParams.put("intermediate_page_required", 1);
                interceptParams.put("src", "dp");
                interceptParams.put("link", deepLinkUrl);
                if (NavigationHandlerHolder.handler.handleNavigationIfEligible(mContext, interceptParams)) {
                    deepLinkTracker.markTrackingReady(trackId);
                    return true;
                }
            } catch (Throwable ignored) {
            }
        }
        boolean openOk = startSchemeIntent(deepLinkUrl, extractDeepLinkTargetPackage(interactionJson));
        if (openOk) {
            deepLinkTracker.markTrackingReady(trackId);
        } else {
            deepLinkTracker.endTracking(trackId);
        }
        return openOk;
    }

    private DeepLinkAttribution parseDeepLinkAttribution(@Nullable String interactionJson) {
        if (TextUtils.isEmpty(interactionJson)) {
            return DeepLinkAttribution.NONE;
        }
        try {
            JSONObject payload = new JSONObject(interactionJson);
            if (!payload.optBoolean(DEEPLINK_ATTRIBUTION_ENABLED, false)) {
                return DeepLinkAttribution.NONE;
            }
            return new DeepLinkAttribution(
                    payload.optString(DEEPLINK_ATTRIBUTION_REQUEST_ID, ""),
                    true,
                    payload.optString(DEEPLINK_ATTRIBUTION_TRACK_ID, ""));
        } catch (Throwable ignored) {
            return DeepLinkAttribution.NONE;
        }
    }

    @Nullable
    private String extractDeepLinkTargetPackage(@Nullable String interactionJson) {
        if (TextUtils.isEmpty(interactionJson)) {
            return null;
        }
        try {
            JSONObject payload = new JSONObject(interactionJson);
            String packageName = payload.optString("targetPackageName", "");
            if (TextUtils.isEmpty(packageName)) {
                return null;
            }
            return packageName;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private boolean startSchemeIntent(String rawUrl) {
        return startSchemeIntent(rawUrl, null);
    }

    private boolean startSchemeIntent(
            String rawUrl,
            @Nullable String targetPackageName) {
        if (TextUtils.isEmpty(rawUrl)) {
            return false;
        }
        try {
            Intent intent;
            if (rawUrl.startsWith("intent:") || rawUrl.startsWith("intent://")) {
                intent = Intent.parseUri(rawUrl, Intent.URI_INTENT_SCHEME);
                if (intent.getComponent() != null && TextUtils.isEmpty(intent.getPackage())) {
                    intent.setPackage(intent.getComponent().getPackageName());
                }
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                intent.setFlags(intent.getFlags()
                        & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(rawUrl));
            }
            if (!TextUtils.isEmpty(targetPackageName)) {
                intent.setPackage(targetPackageName);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private boolean openAppStore(String packageName) {
        try {
            Intent marketIntent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName));
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(marketIntent);
            return true;
        } catch (ActivityNotFoundException ignored) {
            return openUrl("https://play.google.com/store/apps/details?id=" + packageName);
        } catch (Exception ignored) {
            return false;
        }
    }

    private boolean openMiniProgram(String miniProgramJson) {
        try {
            JSONObject payload = new JSONObject(miniProgramJson != null ? miniProgramJson : "{}");
            String wxAppId = payload.optString("wxAppId", "");
            String wxMiniProgramId = payload.optString("wxMiniProgramId", "");
            String wxMiniProgramPath = payload.optString("wxMiniProgramPath", "");
            String packageName = payload.optString("packageName", "");
            if (TextUtils.isEmpty(wxAppId) || TextUtils.isEmpty(wxMiniProgramId)
                    || !TextUtils.equals(
                            mContext.getApplicationContext().getPackageName(),
                            packageName)) {
                return false;
            }
            return WeChatUtil.launchMiniProgram(
                    mContext,
                    wxAppId,
                    wxMiniProgramId,
                    wxMiniProgramPath);
        } catch (Throwable ignored) {
            return false;
        }
    }

    @NonNull
    private ShortcutIcon resolveShortcutFallbackIcon() {
        ApplicationInfo info = mContext.getApplicationInfo();
        int iconResId = info.icon;
        if (iconResId == 0) {
            iconResId = info.logo;
        }
        if (iconResId != 0) {
            return new ShortcutIcon.ResourceIcon(null, iconResId);
        }
        return new ShortcutIcon.ResourceIcon(
                "android",
                android.R.drawable.sym_def_app_icon);
    }

    private ShortcutInfo buildShortcutPinRequest(
            JSONObject payload,
            Intent trampolineIntent,
            ShortcutIcon icon) {
        ShortcutInfo.Builder builder = new ShortcutInfo.Builder(
                payload.optString("id", ""),
                payload.optString("shortLabel", ""),
                trampolineIntent,
                icon);
        String longLabel = payload.optString("longLabel", "");
        if (!TextUtils.isEmpty(longLabel)) {
            builder.longLabel = longLabel;
        }
        String disabledMessage = payload.optString("disabledMessage", "");
        if (!TextUtils.isEmpty(disabledMessage)) {
            builder.disabledMessage = disabledMessage;
        }
        return new ShortcutInfo(builder);
    }

    private void loadShortcutIconAndRequest(
            JSONObject payload,
            InteractionOwner owner,
            Intent trampolineIntent,
            ShortcutIcon fallbackIcon,
            String iconUrl) {
        com.bumptech.glide.request.target.CustomTarget target = new com.bumptech.glide.request.target.CustomTarget() {
            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
                releaseShortcutIconTarget(this);
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                releaseShortcutIconTarget(this);
                startShortcutPinRequest(payload, owner, trampolineIntent, fallbackIcon);
            }

            @Override
            public void onResourceReady(
                    @NonNull Object resource,
                    @Nullable com.bumptech.glide.request.transition.Transition transition) {
                Bitmap bitmap = (Bitmap) resource;
                releaseShortcutIconTarget(this);
                startShortcutPinRequest(
                        payload,
                        owner,
                        trampolineIntent,
                        new ShortcutIcon.BitmapIcon(bitmap));
            }
        };
        retainShortcutIconTarget(target);
        try {
            Glide.with(mContext)
                    .asBitmap()
                    .load(iconUrl)
                    .apply(new com.bumptech.glide.request.RequestOptions())
                    .into(target);
        } catch (Throwable ignored) {
            releaseShortcutIconTarget(target);
            startShortcutPinRequest(payload, owner, trampolineIntent, fallbackIcon);
        }
    }

    private void startShortcutPinRequest(
            JSONObject payload,
            InteractionOwner owner,
            Intent trampolineIntent,
            ShortcutIcon icon) {
        ShortcutPinSession session = null;
        try {
            ShortcutInfo request = buildShortcutPinRequest(payload, trampolineIntent, icon);
            session = new ShortcutPinSession(
                    payload,
                    owner,
                    request.id,
                    System.currentTimeMillis());
            retainShortcutPinSession(session);
            trackShortcutPinRequest(payload, request);
            long timeoutMs = payload.optLong("timeoutMs", 45000L);
            ShortcutOptions.Builder optionsBuilder = new ShortcutOptions.Builder();
            optionsBuilder.timeoutMs = Math.max(0L, timeoutMs);
            ShortcutOptions options = new ShortcutOptions(optionsBuilder);
            ShortcutPinSession requestSession = session;
            ShortcutPinCallback pinCallback = ShortcutSupport.requestPinShortcut(
                    mContext,
                    request,
                    new ShortcutCallback() {
                        @Override
                        public void onResult(@NonNull ShortcutResult result) {
                            completeShortcutPinSession(requestSession, result);
                        }
                    },
                    options);
            boolean completed;
            synchronized (session) {
                completed = session.completed;
                if (!completed) {
                    session.pinCallback = pinCallback;
                }
            }
            if (completed) {
                pinCallback.invoke();
            } else {
                scheduleShortcutFocusFallback(session);
            }
        } catch (Throwable error) {
            String message = shortcutErrorMessage(error);
            if (session != null) {
                completeShortcutPinFailure(
                        session,
                        "exception",
                        message,
                        5);
            } else {
                trackShortcutPinFallbackResult(payload, "exception", message, null);
                dispatchInteraction(owner, 1, -1);
            }
        }
    }

    private void completeShortcutPinSession(ShortcutPinSession session, ShortcutResult result) {
        ShortcutPinCallback pinCallback;
        Runnable pendingFocusFallback;
        synchronized (session) {
            if (session.completed) {
                return;
            }
            session.completed = true;
            pinCallback = session.pinCallback;
            session.pinCallback = null;
            pendingFocusFallback = session.focusFallback;
            session.focusFallback = null;
        }
        if (pendingFocusFallback != null) {
            mMainHandler.removeCallbacks(pendingFocusFallback);
        }
        if (pinCallback != null) {
            pinCallback.invoke();
        }
        releaseShortcutPinSession(session);
        long elapsedMs = System.currentTimeMillis() - session.startedAt;
        trackShortcutPinResult(session.payload, result, elapsedMs);
        if (result.isSuccess()) {
            trackShortcutSuccessMonitors(session.payload);
        }
        dispatchInteraction(
                session.owner,
                result.isSuccess() ? 4 : 1,
                result.status.ordinal());
    }

    private void completeShortcutPinFailure(
            ShortcutPinSession session,
            String status,
            String message,
            int error) {
        ShortcutPinCallback pinCallback;
        Runnable pendingFocusFallback;
        synchronized (session) {
            if (session.completed) {
                return;
            }
            session.completed = true;
            pinCallback = session.pinCallback;
            session.pinCallback = null;
            pendingFocusFallback = session.focusFallback;
            session.focusFallback = null;
        }
        if (pendingFocusFallback != null) {
            mMainHandler.removeCallbacks(pendingFocusFallback);
        }
        if (pinCallback != null) {
            pinCallback.invoke();
        }
        releaseShortcutPinSession(session);
        long elapsedMs = System.currentTimeMillis() - session.startedAt;
        trackShortcutPinFallbackResult(session.payload, status, message, elapsedMs);
        dispatchInteraction(session.owner, 1, error);
    }

    private void scheduleShortcutFocusFallback(ShortcutPinSession session) {
        Runnable fallback = () -> runShortcutFocusFallback(session);
        synchronized (session) {
            if (session.completed) {
                return;
            }
            session.focusFallback = fallback;
        }
        mMainHandler.postDelayed(fallback, SHORTCUT_FOCUS_FALLBACK_DELAY_MS);
    }

    private void runShortcutFocusFallback(ShortcutPinSession session) {
        synchronized (session) {
            if (session.completed) {
                return;
            }
            session.focusFallback = null;
        }
        if (!hasShortcutSurfaceWindowFocus(session.owner)) {
            scheduleShortcutFocusFallback(session);
            return;
        }
        boolean verifiedPinned = ShortcutSupport.isShortcutPinned(mContext, session.shortcutId);
        if (verifiedPinned) {
            completeShortcutPinSession(session, new ShortcutResult(
                    session.shortcutId,
                    ResultStatus.SUCCESS,
                    ResultSource.PINNED_SHORTCUTS_QUERY,
                    true,
                    "Shortcut was found in pinned shortcuts after focus fallback."));
        } else {
            completeShortcutPinFailure(
                    session,
                    "unconfirmed_after_focus",
                    SHORTCUT_ERROR_PIN_NOT_COMPLETED,
                    4);
        }
    }

    private boolean hasShortcutSurfaceWindowFocus(@Nullable InteractionOwner owner) {
        if (owner == null || owner.surfaceId <= 0) {
            return true;
        }
        try {
            SurfaceSession surfaceSession = mSurfaceSessions.findActive(owner.surfaceId);
            if (surfaceSession == null) {
                return true;
            }
            Renderer renderer = surfaceSession.getRenderer();
            if (renderer == null) {
                return false;
            }
            if (renderer instanceof DirichletViewManager) {
                return ((DirichletViewManager) renderer).hasWindowFocus();
            }
            DirichletViewManager viewManager = (DirichletViewManager) renderer;
            View root = viewManager.viewsByName.get("root");
            int rootHandle = -1;
            if (root != null) {
                for (int i = 0; i < viewManager.views.size(); i++) {
                    if (viewManager.views.valueAt(i) == root) {
                        rootHandle = viewManager.views.keyAt(i);
                        break;
                    }
                }
            }
            View surfaceView = rootHandle >= 0 ? viewManager.views.get(rootHandle) : null;
            if (surfaceView == null) {
                return false;
            }
            if (surfaceView.hasWindowFocus()) {
                return true;
            }
            View rootView = surfaceView.getRootView();
            return rootView != null
                    && rootView != surfaceView
                    && rootView.hasWindowFocus();
        } catch (Throwable ignored) {
            return true;
        }
    }

    private void retainShortcutIconTarget(com.bumptech.glide.request.target.CustomTarget target) {
        synchronized (mShortcutIconTargetLock) {
            mShortcutIconTargets.add(target);
        }
    }

    private void releaseShortcutIconTarget(com.bumptech.glide.request.target.CustomTarget target) {
        synchronized (mShortcutIconTargetLock) {
            mShortcutIconTargets.remove(target);
        }
    }

    private void retainShortcutPinSession(ShortcutPinSession session) {
        synchronized (mShortcutPinSessionLock) {
            mShortcutPinSessions.add(session);
        }
    }

    private void releaseShortcutPinSession(ShortcutPinSession session) {
        synchronized (mShortcutPinSessionLock) {
            mShortcutPinSessions.remove(session);
        }
    }

    private void clearPendingShortcutIconLoads() {
        List<com.bumptech.glide.request.target.CustomTarget> targets;
        synchronized (mShortcutIconTargetLock) {
            if (mShortcutIconTargets.isEmpty()) {
                return;
            }
            targets = new ArrayList<>(mShortcutIconTargets);
            mShortcutIconTargets.clear();
        }
        Runnable clear = () -> {
            for (com.bumptech.glide.request.target.CustomTarget target : targets) {
                try {
                    Glide.with(mContext).clear(target);
                } catch (Throwable ignored) {
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            clear.run();
        } else {
            mMainHandler.post(clear);
        }
    }

    private void cancelShortcutPinSessions() {
        List<ShortcutPinSession> sessions;
        synchronized (mShortcutPinSessionLock) {
            if (mShortcutPinSessions.isEmpty()) {
                return;
            }
            sessions = new ArrayList<>(mShortcutPinSessions);
            mShortcutPinSessions.clear();
        }
        for (ShortcutPinSession session : sessions) {
            ShortcutPinCallback pinCallback;
            Runnable pendingFocusFallback;
            synchronized (session) {
                session.completed = true;
                pinCallback = session.pinCallback;
                session.pinCallback = null;
                pendingFocusFallback = session.focusFallback;
                session.focusFallback = null;
            }
            if (pendingFocusFallback != null) {
                mMainHandler.removeCallbacks(pendingFocusFallback);
            }
            if (pinCallback != null) {
                pinCallback.invoke();
            }
        }
    }

    private String shortcutErrorMessage(Throwable error) {
        String message = error.getMessage();
        if (!TextUtils.isEmpty(message)) {
            return message;
        }
        return error.getClass().getSimpleName();
    }

    private void putIfPresent(Map<String, Object> result, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            result.put(key, value);
        }
    }

    private Map<String, Object> shortcutTrackingBaseParams(JSONObject payload) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("template_id", payload.optInt("templateId", 0));
        putIfPresent(result, "request_id", payload.optString("requestId", ""));
        putIfPresent(result, "track_id", payload.optString("trackId", ""));
        putIfPresent(result, "shortcut_id", payload.optString("id", ""));
        putIfPresent(result, "shortcut_target_url", payload.optString("targetUrl", ""));
        putIfPresent(result, "shortcut_label", payload.optString("shortLabel", ""));
        putIfPresent(result, "shortcut_icon_url", payload.optString("iconUrl", ""));
        result.put("timeout_ms", Math.max(0L, payload.optLong("timeoutMs", 45000L)));
        return result;
    }

    private void trackShortcutPinRequest(JSONObject payload, ShortcutInfo request) {
        Map<String, Object> result = shortcutTrackingBaseParams(payload);
        result.put("shortcut_id", request.id);
        result.put("shortcut_attempt", SHORTCUT_PIN_ATTEMPT);
        result.put("shortcut_is_retry", Boolean.FALSE);
        result.put("supports_pin_shortcut", ShortcutSupport.isPinShortcutSupported(mContext));
        AdTracker.getInstance().trackEvent("5f0d33fb", result);
    }

    private void trackShortcutPinResult(
            JSONObject payload,
            ShortcutResult shortcutResult,
            long elapsedMs) {
        Map<String, Object> result = shortcutTrackingBaseParams(payload);
        result.put("shortcut_id", shortcutResult.shortcutId);
        result.put("shortcut_attempt", SHORTCUT_PIN_ATTEMPT);
        result.put("shortcut_elapsed_ms", Math.max(0L, elapsedMs));
        result.put("shortcut_result", shortcutResult.isSuccess() ? "success" : "failed");
        result.put("shortcut_status", shortcutResult.status.name().toLowerCase(Locale.ROOT));
        result.put("shortcut_source", shortcutResult.source.name().toLowerCase(Locale.ROOT));
        result.put("shortcut_verified_pinned", shortcutResult.verifiedPinned);
        if (!TextUtils.isEmpty(shortcutResult.message)) {
            result.put("error_message", shortcutResult.message);
        }
        AdTracker.getInstance().trackEvent("ee3a221b", result);
    }

    private void trackShortcutPinFallbackResult(
            JSONObject payload,
            String status,
            String errorMessage,
            @Nullable Long elapsedMs) {
        Map<String, Object> result = shortcutTrackingBaseParams(payload);
        result.put("shortcut_attempt", SHORTCUT_PIN_ATTEMPT);
        result.put("shortcut_result", "failed");
        if (!TextUtils.isEmpty(status)) {
            result.put("shortcut_status", status);
        }
        if (!TextUtils.isEmpty(errorMessage)) {
            result.put("error_message", errorMessage);
        }
        if (elapsedMs != null) {
            result.put("shortcut_elapsed_ms", Math.max(0L, elapsedMs));
        }
        AdTracker.getInstance().trackEvent("ee3a221b", result);
    }

    private void trackShortcutSuccessMonitors(JSONObject payload) {
        JSONArray urls = payload.optJSONArray("successMonitorUrls");
        if (urls == null || urls.length() == 0) {
            return;
        }
        ArrayList<String> monitorUrls = new ArrayList<>();
        for (int i = 0; i < urls.length(); i++) {
            String url = urls.optString(i, "");
            if (!TextUtils.isEmpty(url)) {
                monitorUrls.add(url);
            }
        }
        if (!monitorUrls.isEmpty()) {
            InteractionTracker.trackAll(monitorUrls, null, null);
        }
    }

    private InteractionOwner extractInteractionOwner(@Nullable String interactionStateJson) {
        if (TextUtils.isEmpty(interactionStateJson)) {
            return new InteractionOwner(-1, -1, -1);
        }
        try {
            JSONObject payload = new JSONObject(interactionStateJson);
            return new InteractionOwner(
                    payload.optInt("sessionId", -1),
                    payload.optInt("instanceId", -1),
                    payload.optInt("surfaceId", -1));
        } catch (Throwable ignored) {
            return new InteractionOwner(-1, -1, -1);
        }
    }

    private void triggerRegisteredCallback(
            int sourceEntityId,
            CallbackRegistry.CallbackType callbackType,
            String payload) {
        Integer callbackId = mCallbackRegistry.find(sourceEntityId, callbackType);
        if (callbackId != null) {
            DirichletRuntime.getInstance().triggerCallback(callbackId, payload);
        }
    }

    private void dispatchInteraction(
            InteractionOwner owner,
            int eventType,
            int result) {
        if (owner == null || owner.sessionId <= 0) {
            return;
        }
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        if (owner.instanceId > 0 && owner.surfaceId > 0) {
            runtime.triggerInteractionEvent(
                    owner.instanceId,
                    owner.surfaceId,
                    eventType,
                    owner.sessionId,
                    result);
            return;
        }
        runtime.triggerInteractionEvent(eventType, owner.sessionId, result);
    }

    public static final class DeepLinkAttribution {
        public static final DeepLinkAttribution NONE = new DeepLinkAttribution("", false, "");

        public final boolean enabled;
        public final String requestId;
        public final String trackId;

        public DeepLinkAttribution(String requestId, boolean enabled, String trackId) {
            this.enabled = enabled;
            this.requestId = requestId;
            this.trackId = trackId;
        }
    }

    public static final class ShortcutPinSession {
        public ShortcutPinCallback pinCallback;
        public Runnable focusFallback;
        public boolean completed;
        public final JSONObject payload;
        public final InteractionOwner owner;
        public final String shortcutId;
        public final long startedAt;

        public ShortcutPinSession(
                JSONObject payload,
                InteractionOwner owner,
                String shortcutId,
                long startedAt) {
            this.payload = payload;
            this.owner = owner;
            this.shortcutId = shortcutId;
            this.startedAt = startedAt;
        }
    }
}
