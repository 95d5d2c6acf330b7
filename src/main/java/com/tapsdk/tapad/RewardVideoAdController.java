/*
 * Runs one rewarded video ad through a WebAssembly module owned by the shared runtime. load picks
 * a precompiled or plain module, and on the runtime queue an instance is created, given a device
 * snapshot and asked to load through a JSON request. Module events come back through onWasmEvent,
 * which completes or fails the load and can hold a load result while an experiment (sirius)
 * snapshot is applied, first on the runtime queue and then on the main thread. It also forwards
 * playback events to the interaction listener and runs a change-ad flow that loads a second
 * controller and repoints the public handle to it. Load completion and failure both check and set
 * loadFinished, so the first of success, module error or the 45-second timeout is the one the
 * LoadListener hears about.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.WasmInstance;
import com.tapsdk.tapad.internal.runtime.WasmModule;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AdSurfaceListener and passes itself to the runtime's registerAdSurface, so surface
 * callbacks for its instance reach this controller. Shared change-ad and release flags are read
 * and written under stateLock. The instance reference is swapped under surfaceLock.
 */
public final class RewardVideoAdController implements AdSurfaceListener {
    private static final String API_LOAD = "ad_load_instance";
    private static final String API_PRESENT = "ad_present_instance";
    private static final String API_WIN = "ad_send_win_notification_instance";
    private static final String API_LOSS = "ad_send_loss_notification_instance";
    private static final String API_CHANGE_AD = "on_change_ad_result_instance";
    /**
     * prepareOnRuntime checks every name here before it creates an instance, and fails the load
     * with the first name the module lacks.
     */
    public static final String[] REQUIRED_EXPORTS = {API_LOAD, API_PRESENT, API_WIN, API_LOSS, API_CHANGE_AD};

    public interface ErrorCallback {
        void accept(Exception error);
    }

    /**
     * Both callbacks arrive through completeLoad or failLoad on the main thread, which check and
     * set loadFinished first. The load() shortcuts for an already loaded or already finished
     * controller call them directly.
     */
    public interface LoadListener {
        void onLoaded(RewardVideoAdController controller);
        void onLoadFailed(Exception error, boolean timeout);
    }

    /**
     * Public handle that reaches its controller only through an atomic reference. A successful
     * change-ad swap can then repoint it to the replacement controller, and dispose can detach it
     * exactly once. Every method is a no-op or returns a default once the reference is null.
     */
    public static final class RewardVideoAdHandle implements TapRewardVideoAd {
        public final AtomicReference<RewardVideoAdController> controllerRef;
        public final AtomicBoolean disposed = new AtomicBoolean(false);

        public RewardVideoAdHandle(RewardVideoAdController controller) {
            this.controllerRef = new AtomicReference<>(controller);
        }

        public RewardVideoAdController getController() { return controllerRef.get(); }

        @Override public boolean isValid() {
            RewardVideoAdController c = getController();
            // Valid means loaded, not yet presented, not past expireTime (0 means no expiry) and
            // still holding a live, undisposed instance.
            if (c == null || !c.loaded || c.presented) return false;
            if (c.expireTime > 0 && c.expireTime <= System.currentTimeMillis()) return false;
            return c.getActiveSurface() != null;
        }

        @Override public long getPrice() {
            RewardVideoAdController c = getController();
            return c != null ? c.price : 0L;
        }

        @Override public Map<String, Object> getMediaExtraInfo() {
            RewardVideoAdController c = getController();
            if (c != null) {
                // Copies under the same monitor storeExtraInfo uses to replace the map, so the
                // caller never sees a half-replaced map.
                synchronized (c.extraInfo) { return new HashMap<>(c.extraInfo); }
            }
            return Collections.emptyMap();
        }

        @Override public void sendWinNotification(Map<String, Object> bidding) {
            RewardVideoAdController c = getController();
            if (c != null) c.sendNotification(bidding, true);
        }

        @Override public void sendLossNotification(Map<String, Object> bidding) {
            RewardVideoAdController c = getController();
            if (c != null) c.sendNotification(bidding, false);
        }

        @Override public void dispose() {
            // The compareAndSet lets only one dispose call release the controller. getAndSet(null)
            // makes every later call on the handle a no-op. swapChangeAd re-checks disposed after
            // it repoints controllerRef, to catch a dispose that runs during the swap.
            if (disposed.compareAndSet(false, true)) {
                RewardVideoAdController c = controllerRef.getAndSet(null);
                if (c != null) c.release();
            }
        }

        @Override public void setRewardAdInteractionListener(TapRewardVideoAd.RewardAdInteractionListener listener) {
            RewardVideoAdController c = getController();
            // Also records this handle as rewardAd; playback events are only forwarded when both
            // the listener and the ad are set.
            if (c != null) { c.interactionListener = listener; c.rewardAd = this; }
        }

        @Override public void showRewardVideoAd(Activity activity) {
            RewardVideoAdController c = getController();
            if (c == null) return;
            // present returns 1 when shown, 2 when not showable and 3 on an error. Only 3 is
            // reported as onVideoError; 2 returns silently.
            if (c.present(activity) == 3 && c.interactionListener != null) c.interactionListener.onVideoError(this);
        }
    }

    /**
     * Load-result event ("onRewardAdLoaded" or "onRewardAdError") held back while a sirius
     * snapshot is being applied. It is replayed by applySnapshotResult.
     */
    public static final class PendingEvent {
        public final String eventName;
        public final String eventData;

        public PendingEvent(String eventName, String eventData) {
            this.eventName = eventName;
            this.eventData = eventData;
        }
    }

    /**
     * Experiment state captured for one load request. It keeps the tracker, the parameters
     * dispatched with the request and a fallback copy, and the strategy result later used for
     * exposure reports.
     */
    public static final class SnapshotState {
        public final AdSettings experimentTracker;
        public final Map<String, String> extraParams;
        public final Map<String, String> vidParams;
        public volatile ConfigSnapshot result;
        /** Outcome of the async runtime snapshot apply: apply result, {@code -1} on async failure, or
         *  {@link Integer#MIN_VALUE} while still pending. */
        public volatile int applyResult = Integer.MIN_VALUE;

        public SnapshotState(AdSettings experimentTracker,
                             Map<String, String> extraParams,
                             LinkedHashMap<String, String> vidParams,
                             ConfigSnapshot result) {
            // A null tracker is replaced by the default settings, so later dispatch and exposure
            // calls always get one.
            this.experimentTracker = experimentTracker != null ? experimentTracker : AdSettings.getDefault();
            // Both maps are copied and wrapped read-only, so changes the caller makes afterwards
            // don't reach the snapshot.
            this.extraParams = Collections.unmodifiableMap(new LinkedHashMap<>(extraParams));
            this.vidParams = Collections.unmodifiableMap(new LinkedHashMap<>(vidParams));
            setResult(result);
        }

        public void setResult(ConfigSnapshot r) {
            // A null or invalid snapshot collapses to ConfigSnapshot.DEFAULT, so through this
            // setter result is never null.
            this.result = r != null && r.valid ? r : ConfigSnapshot.DEFAULT;
        }
    }

    public final Context context;
    public final AdRequest adRequest;
    public final TapAdConfig config;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted by load with a 45000 ms delay. completeLoad, failLoad and release remove it. When it
     * fires, it fails the load with timeout set to true.
     */
    public final Runnable timeoutTask = () -> fail(new AdRequestException(102002, "wasm reward load timeout", null), true);
    /**
     * Its counter follows the load states listed above fail(Exception). callLoadAdInstance moves
     * it from 0 to 1, and fail moves it to 2 or 3.
     */
    public final RefCounter loadState = new RefCounter();
    /**
     * Read and replaced only while holding its own monitor, both here and in the handle's
     * getMediaExtraInfo.
     */
    public final java.util.HashMap<String, Object> extraInfo = new java.util.HashMap<>();
    public final Object surfaceLock = new Object();
    public final Object stateLock = new Object();
    /**
     * Weak reference to the module instance. getActiveSurface also treats a disposed instance as
     * absent.
     */
    public WeakReference<WasmInstance> surfaceRef = new WeakReference<>(null);
    /**
     * Volatile because the runtime-queue thread reads it in prepareOnRuntime and
     * scheduleWasmPrepare, while the main thread sets it.
     */
    public volatile boolean loadFinished;
    public volatile boolean released;
    public boolean loaded;
    public boolean presented;
    public boolean closed;
    public boolean loadStarted;
    public long price;
    /**
     * Epoch milliseconds derived from the module's expire_time in seconds. 0 means no expiry; for
     * example, expire_time 1000 becomes 1000000.
     */
    public long expireTime;
    public volatile String trackId;
    // Reset before each ad_load_instance call.
    public volatile SnapshotState siriusSnapshot;
    public boolean errorReported;
    public boolean closePending;
    public boolean changeAdPending;
    public boolean rewardVerified;
    /**
     * Incremented for each onChangeAd that finds an activity, and sent with the replacement
     * request's change_ad_times.
     */
    public int changeAdTimes;
    /** Set after onSiriusResponseParams triggers sirius snapshot; cleared after Main Lane applies it. */
    public boolean snapshotApplied;
    public PendingEvent pendingEvent;
    public LoadListener loadListener;
    public TapRewardVideoAd.RewardAdInteractionListener interactionListener;
    public TapRewardVideoAd rewardAd;
    public WeakReference<Activity> activityRef = new WeakReference<>(null);
    /**
     * Replacement controller loading for the current change-ad attempt. It is cleared when the
     * swap completes, when the attempt fails or when this controller is released.
     */
    public RewardVideoAdController changeAdRequest;

    public RewardVideoAdController(@NonNull Context context, @NonNull AdRequest adRequest, TapAdConfig config) {
        // Keeps the application context, so the controller doesn't hold a caller's Activity beyond
        // activityRef's weak reference.
        this.context = context.getApplicationContext();
        this.adRequest = adRequest;
        this.config = config;
        // The shared runtime is initialized before any module load is requested.
        DirichletRuntime.getInstance().init(this.context);
    }

    public void load(LoadListener listener) {
        // Assigned before the state checks, so a repeated call during a load replaces the
        // listener, and the newest one gets the result.
        loadListener = listener;
        if (loaded) {
            loadListener = null;
            // An already loaded controller reports success right away, on the main thread or
            // through a post.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                listener.onLoaded(this);
            } else {
                mainHandler.post(() -> notifyListener(listener));
            }
            return;
        }
        // Once a load has finished without leaving the ad loaded (failed, or loaded and then
        // presented), reloading is refused.
        if (loadFinished) {
            loadListener = null;
            listener.onLoadFailed(new IllegalStateException("wasm reward load already finished"), false);
            return;
        }
        if (loadStarted) {
            return;
        }
        loadStarted = true;
        // Removing first leaves at most one timeout pending for this controller.
        mainHandler.removeCallbacks(timeoutTask);
        mainHandler.postDelayed(timeoutTask, 45000L);
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        String abi = findSupportedAbi();
        String aot = null;
        // Only the two ARM ABIs have a precompiled module path; for example, arm64-v8a gives
        // "aot/arm64-v8a/module.aot". Any other result falls back to module.wasm.
        if ("arm64-v8a".equals(abi) || "armeabi-v7a".equals(abi)) {
            aot = "aot/" + abi + "/module.aot";
        }
        if (TextUtils.isEmpty(aot)) {
            runtime.loadModuleFromBundle("core", "module.wasm", "reward_ad", new WasmModuleLoadCallback(this, runtime));
            return;
        }
        runtime.loadModuleFromBundle("core", aot, "reward_ad", new AotModuleLoadCallback(this, runtime, aot));
    }

    // Picks the ABI with a bundled precompiled module, following the process bitness when it is known.
    private static String findSupportedAbi() {
        String[] abis = Build.SUPPORTED_ABIS;
        // A 64-bit process accepts only arm64-v8a, and a 32-bit process only armeabi-v7a. For
        // example, a 32-bit process on a device listing both ABIs gets armeabi-v7a. Null means no
        // supported ABI was found.
        Boolean is64Bit = android.os.Process.is64Bit();
        if (abis != null) {
            if (Boolean.TRUE.equals(is64Bit)) {
                for (String abi : abis) {
                    if ("arm64-v8a".equals(abi)) return "arm64-v8a";
                }
            } else if (Boolean.FALSE.equals(is64Bit)) {
                for (String abi : abis) {
                    if ("armeabi-v7a".equals(abi)) return "armeabi-v7a";
                }
            } else {
                for (String abi : abis) {
                    if ("arm64-v8a".equals(abi) || "armeabi-v7a".equals(abi)) return abi;
                }
            }
        }
        return null;
    }

    public int present(Activity activity) {
        // Return codes: 1 means the present export was called; 2 means not loaded, already
        // presented, expired, debounced or no instance; 3 means a finishing or destroyed activity,
        // a missing export or a call that threw.
        if (!loaded || presented) return 2;
        if (expireTime <= 0 || expireTime > System.currentTimeMillis()) {
            WasmInstance surface = getActiveSurface();
            if (surface != null) {
                if (activity != null && (activity.isFinishing() || activity.isDestroyed())) {
                    return 3;
                } else {
                    // Show attempts pass through the debouncer, keyed by ad type and trackId
                    // (empty when unset).
                    if (!AdShowDebouncer.allowShow(AdType.RewardedAd,
                            trackId != null ? trackId : "")) return 2;
                    // The instance is read again after the debouncer, since it may have been
                    // detached or disposed in between.
                    surface = getActiveSurface();
                    if (surface == null) return 2;
                    WasmModule module = surface.module;
                    try {
                        if (!module.hasFunction(API_PRESENT)) {
                            return 3;
                        }
                        // State is switched before the present export runs, so events the module
                        // raises during the call see presented set. The catch restores the loaded
                        // state.
                        activityRef = new WeakReference<>(activity);
                        DirichletRuntime.getInstance().registerAdSurface(surface.instanceId, module, this, this, activity);
                        presented = true;
                        loaded = false;
                        module.callVoid(API_PRESENT, surface.instanceId);
                        return 1;
                    } catch (Throwable t) {
                        presented = false;
                        loaded = true;
                        return 3;
                    }
                }
            }
        }
        return 2;
    }

    public void release() {
        RewardVideoAdController old = null;
        // released is checked and set under stateLock, so release runs its body once. The pending
        // change-ad controller is taken out under the same lock.
        synchronized (stateLock) {
            if (released) return;
            released = true;
            changeAdPending = false;
            old = changeAdRequest;
            changeAdRequest = null;
        }
        // The replacement controller is released outside the lock, so its own stateLock is never
        // taken while this one is held.
        if (old != null && old != this) old.release();
        mainHandler.removeCallbacks(timeoutTask);
        // detachSurface hands the instance to exactly one caller, which then destroys it.
        WasmInstance surface = detachSurface();
        if (surface != null) surface.destroy();
        loadListener = null;
        interactionListener = null;
        rewardAd = null;
        snapshotApplied = false;
        pendingEvent = null;
        loaded = false;
        presented = false;
        loadStarted = false;
    }

    public WasmInstance getActiveSurface() {
        WasmInstance s;
        synchronized (surfaceLock) {
            s = surfaceRef.get();
        }
        // A disposed instance counts as absent, so callers only get an instance they can still
        // call.
        return s != null && !s.isDisposed() ? s : null;
    }

    public WasmInstance detachSurface() {
        synchronized (surfaceLock) {
            // Read and cleared under surfaceLock, so a concurrent prepareOnRuntime cannot install
            // an instance between the two steps.
            WasmInstance s = surfaceRef.get();
            surfaceRef = new WeakReference<>(null);
            return s;
        }
    }

    public void scheduleWasmPrepare(DirichletRuntime runtime, WasmModule module) {
        // Nothing is scheduled once the controller is released or its load has finished. A queue
        // that refuses the task fails the load.
        if (released || loadFinished) return;
        if (!runtime.runOnRuntimeQueue(() -> prepareOnRuntime(runtime, module))) {
            fail(new IllegalStateException("wasm runtime queue unavailable"));
        }
    }

    /**
     * Runs on the runtime queue. It checks exports, creates an instance wired to onWasmEvent,
     * registers it, sends the device snapshot and then the load request. Any throw becomes a load
     * failure.
     */
    public void prepareOnRuntime(DirichletRuntime runtime, WasmModule module) {
        try {
            if (released || loadFinished) return;
            String missing = null;
            for (String api : REQUIRED_EXPORTS) {
                if (!module.hasFunction(api)) { missing = api; break; }
            }
            if (missing != null) {
                fail(new IllegalStateException("required wasm instance export not found: " + missing));
                return;
            }
            WeakReference<WasmInstance> ref = WasmInstance.create(module, this::onWasmEvent);
            WasmInstance newSurface = ref.get();
            if (newSurface == null) {
                fail(new RuntimeException("ad_create_instance failed"));
                return;
            }
            synchronized (surfaceLock) {
                // Checked again under surfaceLock because release or failLoad may have run while
                // the instance was being created. In that case the new instance is destroyed
                // instead of being stored.
                if (released || loadFinished) { newSurface.destroy(); return; }
                surfaceRef = ref;
                runtime.registerAdSurface(newSurface.instanceId, module, this, this);
            }
            initDeviceSnapshot(module);
            // The device snapshot makes synchronous module calls, so the load state is checked
            // again before sending the request.
            if (released || loadFinished) return;
            callLoadAdInstance(module, newSurface.instanceId);
        } catch (Throwable t) {
            fail(new RuntimeException("wasm reward prepare failed", t));
        }
    }

    /**
     * Builds the load request JSON from config and adRequest, using empty strings and zeros for
     * missing values. When the module's bridge supports it, the request also carries sirius
     * experiment parameters. Finally it calls the load export synchronously.
     */
    public void callLoadAdInstance(WasmModule module, int surfaceId) throws org.json.JSONException {
        if (!module.hasFunction(API_LOAD)) {
            fail(new IllegalStateException("ad_load_instance not found"));
            return;
        }
        JSONObject o = new JSONObject();
        o.put("media_id", config != null ? config.mMediaId : 0L);
        o.put("media_key", config != null && config.mMediaKey != null ? config.mMediaKey : "");
        o.put("space_id", adRequest.spaceId);
        o.put("callback_id", surfaceId);
        o.put("user_id", adRequest.userId != null ? adRequest.userId : "");
        o.put("reward_extras", adRequest.extra1 != null ? adRequest.extra1 : "");
        o.put("reward_name", adRequest.rewardName != null ? adRequest.rewardName : "");
        o.put("reward_amount", adRequest.rewardAmount);
        o.put("query", adRequest.query != null ? adRequest.query : "");
        o.put("mina_id", adRequest.minaId);
        o.put("media_global_settings", new JSONObject(config != null ? config.getMediaGlobalSettingsMap() : Collections.emptyMap()));
        o.put("wall_time_ms", System.currentTimeMillis());
        o.put("from_change_ad", adRequest.fromChangeAd);
        o.put("change_ad_times", adRequest.changeAdTimes);
        String lossNoticeTemplate = "";
        try {
            // The loss-notice template comes from global config when it is available; any failure
            // leaves it empty.
            GlobalConfig gc = ConfigFetcher.SdkInitializerHolder.instance.globalConfig;
            if (gc != null && gc.loseNoticeTemplate != null) {
                lossNoticeTemplate = gc.loseNoticeTemplate;
            }
        } catch (Throwable ignored) {}
        o.put("lose_notice_template", lossNoticeTemplate);
        o.put("request_id", adRequest.requestId != null ? adRequest.requestId : "");
        // Cleared so that a snapshot from an earlier load is never used for this request.
        siriusSnapshot = null;
        if (module.hasFunction("sirius_experiment_bridge_version")
                && module.hasFunction("ad_apply_sirius_snapshot_instance")) {
            boolean bridgeSupported;
            try {
                // The bridge counts as supported only when its version call returns exactly 1; a
                // throw counts as unsupported.
                bridgeSupported = module.callIntSync("sirius_experiment_bridge_version") == 1;
            } catch (Throwable ignored) {
                bridgeSupported = false;
            }
            if (bridgeSupported) {
                // Seed the experiment snapshot sent with the load request; params are dropped when dispatch fails.
                AdTracker tracker = AdTracker.getInstance();
                AdSettings expTracker = SdkSettings.getInstance().adSettings;
                Map<String, String> extraParams = SdkSettings.getInstance().getAllParams();
                LinkedHashMap<String, String> expVids = new java.util.LinkedHashMap<>(extraParams);
                boolean dispatched = tracker.dispatchWithStrategy(adRequest.requestId, expVids,
                        java.util.Collections.emptyList(), config != null ? config.mMediaId : 0L, expTracker, tracker.resolveDeviceId());
                // When dispatch fails, both parameter maps are emptied, so a later fallback
                // dispatch from this snapshot sends no parameters.
                if (!dispatched) {
                    extraParams = Collections.emptyMap();
                    expVids.clear();
                }
                ConfigSnapshot snapshot = tracker.lookupStrategy(adRequest.requestId);
                siriusSnapshot = new SnapshotState(expTracker, extraParams, expVids, snapshot);
                o.put("dynamic_params", new JSONObject(snapshot.extras.keyValues));
                o.put("experiment_vids", snapshot.adSettings.videoIds());
            }
        }
        // Moves the load state from 0 to 1. If fail already moved it to 2, the load export is
        // never called.
        if (!loadState.counter.compareAndSet(0, 1)) return;
        module.callVoidSync(API_LOAD, surfaceId, "reward", o.toString());
    }

    public void initDeviceSnapshot(WasmModule module) {
        // Crypto setup needs a media key of at least 64 characters. The first 32 characters and
        // the remainder go in as separate arguments; for example, a 64-character key becomes two
        // 32-character halves. A blank media version becomes "1".
        if (config != null && !TextUtils.isEmpty(config.mMediaKey) && config.mMediaKey.length() >= 64 && module.hasFunction("init_crypto")) {
            module.callVoidSync("init_crypto",
                    config.mMediaId, config.mMediaKey.substring(0, 32), config.mMediaKey.substring(32),
                    config != null && config.mMediaVersion != null && !config.mMediaVersion.trim().isEmpty()
                            ? config.mMediaVersion : "1", "1");
        }
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        // The longer side is reported as the width.
        if (screenHeight > screenWidth) {
            int shorter = screenWidth;
            screenWidth = screenHeight;
            screenHeight = shorter;
        }
        int connectType = 0;
        // The network type string is parsed as an int; a parse or lookup failure reports 0.
        try { connectType = Integer.parseInt(NetworkTypeUtils.getNetworkType(context)); } catch (Throwable ignored) {}
        String androidId = "";
        try { androidId = DeviceInfoUtils.resolveAndroidId(context, config); } catch (Throwable ignored) {}
        String oaid = "";
        try { oaid = DeviceInfoCache.Holder.INSTANCE.getOaidImpl(); } catch (Throwable ignored) {}
        // The identifiers above are gathered before this check, but they are only sent when the
        // module has this export.
        if (!module.hasFunction("set_device_snapshot")) return;
        Locale locale = Locale.getDefault();
        // Flags the runtime environment as sandboxed whenever this system property exists,
        // whatever its value.
        boolean sandbox = System.getProperties().get("flag_running_in_sandbox") != null;
        String adnDid;
        try { String s = AdnDeviceStore.getInstance(context).getAdnDeviceId(); adnDid = s != null ? s : ""; } catch (Throwable ignored) { adnDid = ""; }
        String appInstallId; try { String s2 = AppInstallStore.getInstance(context).getAppInstallId(); appInstallId = s2 != null ? s2 : ""; } catch (Throwable ignored) { appInstallId = ""; }
        try {
            JSONObject o = new JSONObject();
            String model = DeviceInfo.getModel();
            o.put("model", model != null ? model : "");
            String brand = DeviceInfo.getBrand();
            o.put("brand", brand != null ? brand : "");
            o.put("os_type", 1);
            o.put("os_version", Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "unknown");
            o.put("screen_width", screenWidth);
            o.put("screen_height", screenHeight);
            o.put("device_type", DeviceInfoUtils.isTablet(context) ? 2 : 1);
            int adModel;
            try {
                // ad_model is 1 only when the config value reads "0"; otherwise, or on any error,
                // it is 0.
                adModel = config != null && "0".equals(ConfigUtils.getConfigValue(config.data)) ? 1 : 0;
            } catch (Throwable ignored) {
                adModel = 0;
            }
            o.put("ad_model", adModel);
            o.put("fingerprint", Build.FINGERPRINT != null ? Build.FINGERPRINT : "");
            o.put("product", Build.PRODUCT != null ? Build.PRODUCT : "");
            o.put("manufacturer", Build.MANUFACTURER != null ? Build.MANUFACTURER : "");
            o.put("device_name", Build.DEVICE != null ? Build.DEVICE : "");
            o.put("hardware", Build.HARDWARE != null ? Build.HARDWARE : "");
            String packageName = context.getPackageName();
            o.put("package_name", packageName != null ? packageName : "");
            String appVersion = DeviceInfo.getAppVersion(context);
            o.put("app_version", appVersion != null ? appVersion : "");
            String appSha1 = "";
            try { appSha1 = Logger.getSignature(context); } catch (Throwable ignored) {}
            o.put("app_sha1", appSha1 != null ? appSha1 : "");
            o.put("tap_client_id", config != null && config.mTapClientId != null ? config.mTapClientId : "");
            String openId = getOpenId();
            o.put("tap_open_id", openId != null ? openId : "");
            String localAdnId = "";
            try { localAdnId = AdnIdProvider.get(context).getId(); } catch (Throwable ignored) {}
            o.put("local_adn_id", localAdnId != null ? localAdnId : "");
            o.put("game_channel", config != null && config.gameChannel != null ? config.gameChannel : "");
            o.put("android_id", androidId);
            String imei;
            try {
                if (config != null && config.mCustomController != null) {
                    // With phone-state use allowed, the device IMEI is read. Otherwise the
                    // developer-supplied value is used, and with no custom controller the value is
                    // empty.
                    imei = config.mCustomController.isCanUsePhoneState() ? DeviceInfo.getImei(context) : config.mCustomController.getDevImei();
                } else {
                    imei = "";
                }
            } catch (Throwable ignored) {
                imei = "";
            }
            o.put("imei", imei != null ? imei : "");
            o.put("oaid", oaid != null ? oaid : "");
            String oaidManufacturer = "";
            try { oaidManufacturer = DeviceInfoCache.Holder.INSTANCE.manufacturerProvider.getValue(); } catch (Throwable ignored) {}
            o.put("oaid_manufacturer", oaidManufacturer != null ? oaidManufacturer : "");
            o.put("connect_type", connectType);
            o.put("aggregation_channel", config != null && config.aggregationChannel != null ? config.aggregationChannel : "");
            String userAgent;
            try {
                UserAgentHelper userAgentCache = UserAgentHelper.Holder.INSTANCE;
                String userAgentKey = SdkInfo.userAgentKey;
                userAgent = userAgentCache.buildUserAgent(userAgentKey);
                if (TextUtils.isEmpty(userAgent)) {
                    // When the helper builds no user agent, a fixed SDK agent is used only if the
                    // key matches the monitor URL pattern; otherwise it is empty.
                    userAgent = !TextUtils.isEmpty(userAgentKey) && UserAgentHelper.matchesMonitorUrl(userAgentKey) ? "TapADNSdk/5.1.2.3" : "";
                }
            } catch (Throwable ignored) {
                userAgent = "";
            }
            o.put("user_agent", userAgent != null ? userAgent : "");
            o.put("runtime_environment", sandbox ? 1 : 0);
            int wxInstalledState = 0;
            try { wxInstalledState = WeChatUtil.isWeChatInstalled(context) ? 1 : 0; } catch (Throwable ignored) {}
            o.put("wx_installed_state", wxInstalledState);
            boolean canUseLocation;
            try {
                // Location use is allowed by default when there is no config or custom controller;
                // an exception disallows it.
                canUseLocation = config == null || config.mCustomController == null || config.mCustomController.isCanUseLocation();
            } catch (Throwable ignored) {
                canUseLocation = false;
            }
            o.put("can_use_location", canUseLocation);
            boolean enableInstalledPackages;
            try {
                enableInstalledPackages = config != null && config.mCustomController != null && config.mCustomController.alist();
            } catch (Throwable ignored) {
                enableInstalledPackages = false;
            }
            o.put("media_enable_installed_packages", enableInstalledPackages);
            o.put("country", locale.getCountry() != null ? locale.getCountry() : "");
            o.put("language", locale.getLanguage() != null ? locale.getLanguage() : "");
            String timeZone = TimeZone.getDefault().getID();
            o.put("time_zone", timeZone != null ? timeZone : "");
            o.put("adn_did", adnDid);
            o.put("app_install_id", appInstallId);
            boolean useCustomLocation;
            try {
                useCustomLocation = config != null && config.mCustomController != null && !config.mCustomController.isCanUseLocation();
            } catch (Throwable ignored) {
                useCustomLocation = true;
            }
            // Custom coordinates are sent only when a custom controller exists, forbids location
            // use and returns a location.
            if (useCustomLocation && config != null && config.mCustomController != null) {
                TapAdLocation location = null;
                try { location = config.mCustomController.getTapAdLocation(); } catch (Throwable ignored) {}
                if (location != null) {
                    o.put("custom_location_lat", location.latitude);
                    o.put("custom_location_lng", location.longitude);
                }
            }
            o.put("sdk_version_code", 50102003);
            o.put("sdk_version_name", "5.1.2.3");
            module.callVoidSync("set_device_snapshot", o.toString());
        } catch (org.json.JSONException ignored) {}
    }

    public void onWasmEvent(String methodName, String json) {
        // Each event name is handled by one branch below. The change-ad, sirius and close branches
        // come before the listener check because they work even without an interaction listener.
        if (released) return;
        if ("onChangeAd".equals(methodName)) {
            synchronized (stateLock) {
                // At most one change-ad attempt runs at a time, and none starts once a close is
                // pending or done.
                if (released || changeAdPending || closePending || closed) return;
                changeAdPending = true;
            }
            Activity listenerActivity = activityRef.get();
            // With no activity to show the replacement on, the attempt is reported as failed right
            // away.
            if (listenerActivity == null) {
                synchronized (stateLock) { changeAdPending = false; }
                sendChangeAdResult(false, -1, "");
                return;
            }
            changeAdTimes++;
            // The replacement request copies the placement and reward fields and marks itself as a
            // change-ad request with the updated count.
            AdRequest changeRequest = new AdRequest.Builder()
                    .withSpaceId(adRequest.spaceId).withExtra1(adRequest.extra1)
                    .withRewardName(adRequest.rewardName).withRewardAmount(adRequest.rewardAmount)
                    .withUserId(adRequest.userId).withQuery(adRequest.query)
                    .withExpressViewAcceptedSize(adRequest.expressViewAcceptedWidth, adRequest.expressViewAcceptedHeight)
                    .withFromChangeAd(true).withChangeAdTimes(changeAdTimes)
                    .withMinaId(adRequest.minaId).build();
            RewardVideoAdController next = new RewardVideoAdController(context, changeRequest, config);
            TapRewardVideoAd.RewardAdInteractionListener currentListener = interactionListener;
            TapRewardVideoAd currentAd = rewardAd;
            // The replacement inherits the listener and handle, so its events reach the same
            // listener after the swap.
            next.interactionListener = currentListener;
            next.rewardAd = currentAd;
            LoadListener changeListener = new ChangeAdListener(this, next);
            boolean started;
            try {
                synchronized (stateLock) {
                    // Checked again under the lock because release or a finished attempt may have
                    // cleared changeAdPending while the replacement was being built. The load
                    // starts only if the attempt is still live.
                    started = !released && changeAdPending;
                    if (started) {
                        changeAdRequest = next;
                        next.load(changeListener);
                    }
                }
            } catch (Throwable throwable) {
                boolean cleared = false;
                synchronized (stateLock) {
                    // Only the side that still finds its own replacement here clears it, so the
                    // replacement is released once. The failure is reported with code 100003 and
                    // the error message, or a fixed fallback string.
                    if (changeAdRequest == next) { changeAdRequest = null; changeAdPending = false; cleared = true; }
                }
                if (cleared) next.release();
                if (cleared && !released) {
                    Exception error = new RuntimeException("change-ad prepare failed", throwable);
                    String msg = error.getMessage();
                    sendChangeAdResult(false, 100003, !TextUtils.isEmpty(msg) ? msg : "\u52a0\u8f7d\u5931\u8d25");
                }
                return;
            }
            // A replacement that was never started is released immediately.
            if (!started) next.release();
            return;
        }
        if ("onAdnDidUpdated".equals(methodName)) {
            // Persists the device id reported by the module; failures are ignored.
            try {
                JSONObject adn = new JSONObject(json != null ? json : "{}");
                String did = adn.optString("adn_did", "");
                // An empty id is ignored, so a stored id is never overwritten with an empty one.
                if (!TextUtils.isEmpty(did)) {
                    AdnDeviceStore.getInstance(context).setAdnDeviceId(did);
                }
            } catch (Throwable ignored) {}
            return;
        }
        if ("onSiriusResponseParams".equals(methodName)) {
            // Only acts when callLoadAdInstance seeded a snapshot for this load.
            SnapshotState snapshot = siriusSnapshot;
            if (snapshot == null) return;
            try {
                JSONObject o = new JSONObject(json != null ? json : "{}");
                String responseRequestId = o.optString("request_id", "");
                String currentRequestId = adRequest.requestId != null ? adRequest.requestId : "";
                // Ignores responses for another request, and responses that arrive while an
                // earlier one is still being applied.
                if (!currentRequestId.equals(responseRequestId) || snapshotApplied) return;
                if (snapshot.applyResult != Integer.MIN_VALUE) return;  // already received
                List<String> trackIds = new ArrayList<>();
                JSONArray arr = o.optJSONArray("track_ids");
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        String tid = arr.optString(i, "");
                        if (!TextUtils.isEmpty(tid)) trackIds.add(tid);
                    }
                }
                Map<String, String> responseParams = null;
                String pid = o.optString("response_request_id", "");
                // Response parameters are used only when response_request_id matches this request.
                // Non-string values are skipped, and missing or empty params give an empty
                // override map.
                if (!TextUtils.isEmpty(pid) && pid.equals(adRequest.requestId)) {
                    JSONObject params = o.optJSONObject("params");
                    if (params != null && params.length() != 0) {
                        responseParams = new LinkedHashMap<>();
                        for (Iterator<String> it = params.keys(); it.hasNext(); ) {
                            String k = it.next();
                            Object v = params.opt(k);
                            if (v instanceof String) responseParams.put(k, (String) v);
                        }
                    } else {
                        responseParams = Collections.emptyMap();
                    }
                }
                // Response parameters override the seeded ones; for example, seeded {a:"1", b:"2"}
                // and response {b:"3"} give {a:"1", b:"3"}.
                Map<String, String> mergedParams = new LinkedHashMap<>(snapshot.extraParams);
                if (responseParams != null) {
                    mergedParams.putAll(responseParams);
                }
                AdTracker tracker = AdTracker.getInstance();
                boolean dispatched = tracker.dispatchWithStrategy(adRequest.requestId, mergedParams,
                        trackIds, config != null ? config.mMediaId : 0L, snapshot.experimentTracker, tracker.resolveDeviceId());
                // If the merged dispatch fails, the fallback parameters are dispatched with the
                // same track ids.
                if (!dispatched) {
                    tracker.dispatchWithStrategy(adRequest.requestId, snapshot.vidParams,
                            trackIds, config != null ? config.mMediaId : 0L, snapshot.experimentTracker, tracker.resolveDeviceId());
                }
                ConfigSnapshot updated = tracker.lookupStrategy(adRequest.requestId);
                // Set before posting, so any load result that arrives during the apply is held as
                // pendingEvent.
                snapshotApplied = true;
                postSnapshot(snapshot, updated, new ArrayList<>(trackIds), tracker);
            } catch (Throwable ignored) {}
            return;
        }
        if ("onSiriusParamConsumed".equals(methodName)) {
            try {
                JSONObject consumed = new JSONObject(json != null ? json : "{}");
                String currentRequestId = adRequest.requestId != null ? adRequest.requestId : "";
                if (!currentRequestId.equals(consumed.optString("request_id", ""))) return;

                String featureKey = consumed.optString("feature_key", "");
                String exposurePoint = consumed.optString("exposure_point", "");
                // Keys must be non-empty, at most 256 characters and free of surrounding
                // whitespace. For example, " key" is rejected.
                if (featureKey.isEmpty() || featureKey.length() > 256 || !featureKey.equals(featureKey.trim())
                        || exposurePoint.isEmpty() || exposurePoint.length() > 256 || !exposurePoint.equals(exposurePoint.trim())) {
                    return;
                }

                String consumedTrackId = consumed.optString("track_id", "");
                String currentTrackId = trackId != null ? trackId : "";
                // A track id mismatch is rejected only when both ids are non-empty. A missing id
                // on either side still allows the report.
                if (!consumedTrackId.isEmpty() && !currentTrackId.isEmpty() && !currentTrackId.equals(consumedTrackId)) {
                    return;
                }

                SnapshotState snapshot = siriusSnapshot;
                if (snapshot != null) {
                    AdTracker tracker = AdTracker.getInstance();
                    ConfigSnapshot result = snapshot.result;
                    if (result == null) {
                        result = ConfigSnapshot.DEFAULT;
                    }
                    // Exposure is reported only for a valid strategy result; the default snapshot
                    // sends nothing.
                    if (result.valid) {
                        result.adSettings.reportExposure(featureKey, exposurePoint,
                                new ExposureCallback(tracker, adRequest.requestId));
                    }
                }
            } catch (Throwable ignored) {}
            return;
        }
        if ("onAdClose".equals(methodName)) {
            handleClose();
            return;
        }
        if ("onError".equals(methodName)) {
            // Only the first module error is handled. Afterwards the ad is marked neither loaded
            // nor presented.
            if (errorReported) return;
            errorReported = true;
            presented = false;
            loaded = false;
            TapRewardVideoAd ad = rewardAd;
            TapRewardVideoAd.RewardAdInteractionListener listener = interactionListener;
            if (listener != null && ad != null) {
                // The finally step still runs if the listener throws. A change-ad close that is
                // pending or done goes through handleClose; otherwise the controller is released.
                try { listener.onVideoError(ad); } finally { if (closePending || closed) handleClose(); else release(); }
            } else {
                if (closePending || closed) handleClose(); else release();
            }
            return;
        }
        if ("onRewardAdLoaded".equals(methodName)) {
            // While a sirius snapshot is being applied, the load event is held until the apply completes.
            if (!snapshotApplied) {
                handleLoadResult(methodName, json);
                return;
            }
            // Only the first held event is kept; later ones are dropped until the snapshot apply
            // replays it.
            if (pendingEvent == null) {
                pendingEvent = new PendingEvent(methodName, json);
            }
            return;
        }
        if ("onRewardAdError".equals(methodName)) {
            // Error events also wait for Main Lane snapshot to complete before applying.
            if (!snapshotApplied) {
                handleLoadResult(methodName, json);
            } else {
                if (pendingEvent == null) {
                    pendingEvent = new PendingEvent(methodName, json);
                }
            }
            return;
        }
        TapRewardVideoAd ad = rewardAd;
        TapRewardVideoAd.RewardAdInteractionListener listener = interactionListener;
        // The remaining playback events need both a listener and a handle; without them they are
        // dropped.
        if (listener == null || ad == null) return;
        switch (methodName) {
            case "onRewardVerify":
                // The reward is reported once per load; handleLoadResult resets the flag.
                if (rewardVerified) break;
                rewardVerified = true;
                int amount = adRequest.rewardAmount;
                String name = adRequest.rewardName != null ? adRequest.rewardName : "";
                boolean success = true;
                String message = "";
                int code = 0;
                try {
                    // JSON fields override the request's defaults. Malformed JSON leaves success
                    // true with the request's amount and name, code 0 and an empty message.
                    JSONObject o = new JSONObject(json != null ? json : "{}");
                    success = o.optBoolean("success", true);
                    amount = o.optInt("amount", amount);
                    name = o.optString("name", name);
                    code = o.optInt("code", 0);
                    message = o.optString("message", "");
                } catch (Throwable ignored) {}
                listener.onRewardVerify(ad, success, amount, name, code, message);
                break;
            case "onAdShow": listener.onAdShow(ad); break;
            case "onAdValidShow": listener.onAdValidShow(ad); break;
            case "onAdClick": listener.onAdClick(ad); break;
            case "onVideoComplete": listener.onVideoComplete(ad); break;
            case "onVideoError":
                presented = false;
                loaded = false;
                listener.onVideoError(ad);
                break;
            case "onSkippedVideo": listener.onSkippedVideo(ad); break;
            default: break;
        }
    }

    public void handleClose() {
        // A successful change ad sets closePending. This path then closes the old ad without
        // calling onAdClose, since the listener has moved to the replacement. Sessions of the old
        // instance are cleaned up after 300 ms, and the controller is released after 450 ms, so
        // the sessions go first.
        if (closePending) {
            closePending = false;
            closed = true;
            WasmInstance surface = getActiveSurface();
            if (surface != null) {
                int surfaceId = surface.instanceId;
                mainHandler.postDelayed(() -> releaseSurfaceSessions(surfaceId), 300L);
            }
            mainHandler.postDelayed(this::release, 450L);
            return;
        }
        // A close that was already handled is ignored.
        if (closed) return;
        presented = false;
        loaded = false;
        TapRewardVideoAd ad = rewardAd;
        TapRewardVideoAd.RewardAdInteractionListener listener = interactionListener;
        if (listener != null && ad != null) {
            // The finally step still releases the controller if onAdClose throws.
            try { listener.onAdClose(ad); } finally { release(); }
        } else {
            release();
        }
    }

    /**
     * Forwards win or loss bidding data to the module. It does nothing when there is no live
     * instance or matching export, and ignores call failures. A null map is sent as an empty JSON
     * object.
     */
    public void sendNotification(Map<String, Object> bidding, boolean win) {
        WasmInstance surface = getActiveSurface();
        if (surface == null) return;
        WasmModule module = surface.module;
        String api = win ? API_WIN : API_LOSS;
        try {
            if (!module.hasFunction(api)) return;
            JSONObject payload = bidding == null ? new JSONObject() : new JSONObject(bidding);
            module.callVoid(api, surface.instanceId, payload.toString());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reports the change-ad outcome to the module. When the module cannot be told (no instance, no
     * export or a failed call), finishChangeAd is run locally instead; when the call goes through,
     * nothing is finished here.
     */
    public void sendChangeAdResult(boolean success, int code, String message) {
        WasmInstance surface = getActiveSurface();
        if (surface == null) { finishChangeAd(success); return; }
        WasmModule module = surface.module;
        if (!module.hasFunction(API_CHANGE_AD)) { finishChangeAd(success); return; }
        try {
            module.callVoid(API_CHANGE_AD, surface.instanceId, success ? 1 : 0, code, message != null ? message : "");
        } catch (Throwable ignored) {
            finishChangeAd(success);
        }
    }

    public void finishChangeAd(boolean success) {
        synchronized (stateLock) {
            changeAdPending = false;
            if (success) {
                // On success the old ad is set to close quietly through handleClose. Failure
                // clears closePending, so handleClose takes the ordinary close path, which calls
                // onAdClose and releases the controller.
                if (!closed) closePending = true;
            } else {
                closePending = false;
            }
        }
        handleClose();
    }

    public void completeLoad() {
        // Re-posts itself to the main thread, so the listener and the state flags are touched only
        // there.
        if (Looper.myLooper() != Looper.getMainLooper()) { mainHandler.post(this::completeLoad); return; }
        if (loadFinished || released) return;
        loadFinished = true;
        loadStarted = false;
        mainHandler.removeCallbacks(timeoutTask);
        LoadListener listener = loadListener;
        loadListener = null;
        if (listener != null) listener.onLoaded(this);
    }

    public void failLoad(Exception error, boolean timeout) {
        // Re-posts to the main thread like completeLoad, and also detaches and destroys the
        // instance, so a failed controller holds no module state.
        if (Looper.myLooper() != Looper.getMainLooper()) { mainHandler.post(() -> failLoadDeferred(error, timeout)); return; }
        if (loadFinished || released) return;
        loadFinished = true;
        loadStarted = false;
        mainHandler.removeCallbacks(timeoutTask);
        WasmInstance surface = detachSurface();
        loaded = false;
        presented = false;
        if (surface != null) surface.destroy();
        LoadListener listener = loadListener;
        loadListener = null;
        if (listener != null) listener.onLoadFailed(error, timeout);
    }

    private void failLoadDeferred(Exception error, boolean timeout) {
        failLoad(error, timeout);
    }

    /**
     * Treats null and JSONObject.NULL as an empty string, so missing JSON values never become the
     * text "null".
     */
    public static String stringOf(Object value) {
        return value == null || value == JSONObject.NULL ? "" : String.valueOf(value);
    }

    // Reads the TapTap open id from the login account, falling back to the stored account record.
    public static String getOpenId() {
        String openId;
        try {
            try {
                // The account JSON is tried first. A JSONException gives an empty id, which falls
                // through to the stored preferences.
                JSONObject account = new JSONObject(AccountStore.getAccountJson());
                openId = account.has("openid") ? account.getString("openid") : "";
            } catch (JSONException e) {
                openId = "";
            }
            if (openId != null && openId.length() != 0) {
                return openId;
            }
        } catch (Throwable ignored) {
            // Any other throw while reading the account returns "" without trying the preferences.
            return "";
        }
        String accountJson;
        try {
            accountJson = AppContextHolder.appContext.getSharedPreferences("taptap_sharepreference", Context.MODE_PRIVATE).getString("taptap_account", "");
        } catch (Throwable ignored) {
            return "";
        }
        try {
            return new JSONObject(accountJson).optString("openid");
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Rebuilds extraInfo from the load result. Values inside media_extra_info win over the
     * top-level fields, and null values are skipped.
     */
    public void storeExtraInfo(JSONObject o) {
        HashMap<String, Object> snapshot = new HashMap<>();
        JSONObject extra = o.optJSONObject("media_extra_info");
        if (extra != null) {
            for (Iterator<String> it = extra.keys(); it.hasNext(); ) {
                String key = it.next();
                Object value = extra.opt(key);
                if (value != null && value != JSONObject.NULL) {
                    snapshot.put(key, value);
                }
            }
        }
        // bid_price uses the price field already parsed into price, and is only added when the
        // result has a price and media_extra_info did not set it.
        if (o.has("price")) {
            Object bidPrice = price;
            if (!snapshot.containsKey("bid_price")) {
                snapshot.put("bid_price", bidPrice);
            }
        }
        String adnTrackId = firstNonEmpty(stringOf(snapshot.get("adn_track_id")), stringOf(snapshot.get("track_id")),
                o.optString("adn_track_id", o.optString("track_id", "")));
        if (!TextUtils.isEmpty(adnTrackId)) {
            snapshot.put("adn_track_id", adnTrackId);
        }

        // The request id falls back to this request's own id when the result carries none.
        String requestId = firstNonEmpty(stringOf(snapshot.get("request_id")),
                o.optString("request_id", adRequest.requestId != null ? adRequest.requestId : ""));
        if (!TextUtils.isEmpty(requestId)) {
            snapshot.put("request_id", requestId);
        }

        // trace_id prefers req_uuid, then the request id. For example, with no req_uuid and
        // request_id "r1", trace_id becomes "r1" unless already set.
        String reqUuid = firstNonEmpty(stringOf(snapshot.get("req_uuid")), o.optString("req_uuid", ""));
        if (!TextUtils.isEmpty(reqUuid)) {
            snapshot.put("req_uuid", reqUuid);
            if (!snapshot.containsKey("trace_id")) {
                snapshot.put("trace_id", reqUuid);
            }
        } else if (!TextUtils.isEmpty(requestId) && !snapshot.containsKey("trace_id")) {
            snapshot.put("trace_id", requestId);
        }
        synchronized (extraInfo) {
            extraInfo.clear();
            extraInfo.putAll(snapshot);
        }
    }

    // First non-empty value in order, or "" when all are empty.
    private static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) return value;
        }
        return "";
    }

    /**
     * Handles a load result once no snapshot apply is pending. On success it records price, track
     * id, expiry and extra info, then completes the load. On error it maps the module's code to an
     * SDK error and fails the load.
     */
    public void handleLoadResult(String methodName, String json) {
        if ("onRewardAdLoaded".equals(methodName)) {
            // A sirius snapshot whose apply finished without success makes the load fail.
            SnapshotState snapshot = siriusSnapshot;
            if (snapshot != null) {
                int sirius = snapshot.applyResult;
                // A pending apply (MIN_VALUE) does not block the load, but any finished result
                // other than 1, including 0 or -1, fails it.
                if (sirius != Integer.MIN_VALUE && sirius != 1) {  // 1 = APPLIED
                    fail(new IllegalStateException(
                            "Sirius response snapshot was not applied before reward load, result="
                                    + sirius));
                    return;
                }
            }
            try {
                JSONObject o = new JSONObject(json != null ? json : "{}");
                price = o.optLong("price", 0L);
                trackId = o.optString("adn_track_id", "");
                if (TextUtils.isEmpty(trackId)) {
                    trackId = o.optString("track_id", "");
                }
                long expire = o.optLong("expire_time", 0L);
                // The module gives seconds; for example, 120 becomes 120000, and 0 or negative
                // means no expiry.
                expireTime = expire > 0 ? expire * 1000L : 0L;
                rewardVerified = false;
                storeExtraInfo(o);
                String enrichKey;
                synchronized (extraInfo) { enrichKey = stringOf(extraInfo.get("req_uuid")); }
                // The enrich request is keyed by the stored req_uuid, which is empty when the
                // result had none.
                SdkInitializer.INSTANCE.requestEnrich(enrichKey, false);
            } catch (Throwable ignored) {}
            // Set even if parsing failed, so a malformed success payload still completes the load
            // with default price and expiry.
            loaded = true;
            completeLoad();
        } else if ("onRewardAdError".equals(methodName)) {
            int code = ErrorCode.NO_AD.code;
            String message = "";
            try {
                JSONObject o = new JSONObject(json != null ? json : "{}");
                if (o.has("code")) {
                    // Positive codes are kept, 0 maps to NETWORK_ERROR and -2 to NO_FILL. A
                    // missing code or any other value stays NO_AD.
                    int nativeCode = o.optInt("code", Integer.MIN_VALUE);
                    if (nativeCode > 0) {
                        code = nativeCode;
                    } else if (nativeCode == 0) {
                        code = ErrorCode.NETWORK_ERROR.code;
                    } else if (nativeCode == -2) {
                        code = ErrorCode.NO_FILL.code;
                    }
                }
                message = o.optString("message", "");
            } catch (Throwable ignored) {}
            // An empty message is replaced with the standard message for the chosen code.
            if (TextUtils.isEmpty(message)) message = ErrorCode.fromCode(code).message;
            fail(new AdRequestException(code, message, adRequest.requestId));
        }
    }

    // Load states: 0 = idle, 1 = ad_load_instance called, 2 = failed before it, 3 = failed after it.
    public void fail(Exception error) {
        fail(error, false);
    }

    private void fail(Exception error, boolean timeout) {
        // Compare-and-set loop: 0 becomes 2 and 1 becomes 3. If a thread finds 2 or 3 already, it
        // returns, so this path reaches failLoad at most once, and a state of 2 also keeps the
        // load export from being called.
        while (true) {
            int current = loadState.counter.get();
            if (current == 2 || current == 3) return;
            int next = current == 0 ? 2 : 3;
            if (loadState.counter.compareAndSet(current, next)) {
                break;
            }
        }
        // The second argument is true only when the failure came from the load timeout.
        failLoad(error, timeout);
    }

    /**
     * Switches to a loaded replacement controller. The replacement is shown on the stored activity
     * first, the handle is repointed to it, and the old controller then drops its listener and
     * handle, sets closePending and reports success to the module.
     */
    public void swapChangeAd(RewardVideoAdController request, RewardVideoAdController next) {
        if (next != request || !isCurrentChangeAd(request)) return;
        Activity listenerActivity = activityRef.get();
        int result = listenerActivity != null ? next.present(listenerActivity) : 2;
        if (result != 1) {
            // If the replacement could not be shown, it is released and the failure reported, but
            // only by the call that clears changeAdRequest.
            if (releaseChangeAdRequest(request)) {
                next.release();
                sendChangeAdResult(false, -1, "");
            }
            return;
        }
        boolean completed;
        boolean bindingRejected;
        WasmInstance oldSurface = null;
        synchronized (stateLock) {
            completed = !released && changeAdRequest == request;
            bindingRejected = false;
            if (completed) {
                if (rewardAd instanceof RewardVideoAdHandle) {
                    RewardVideoAdHandle currentAd = (RewardVideoAdHandle) rewardAd;
                    boolean bound;
                    if (next == null) {
                        bound = false;
                    } else if (currentAd.disposed.get()) {
                        next.release();
                        bound = false;
                    } else {
                        currentAd.controllerRef.set(next);
                        bound = true;
                        // Checked again after setting: if dispose ran in between, only a
                        // successful compareAndSet back to null releases the replacement here,
                        // since dispose's getAndSet may already have taken and released it.
                        if (currentAd.disposed.get()) {
                            if (currentAd.controllerRef.compareAndSet(next, null)) {
                                next.release();
                            }
                            bound = false;
                        }
                    }
                    // A rejected binding ends the attempt without success and clears its state
                    // under the lock.
                    if (!bound) {
                        completed = false;
                        bindingRejected = true;
                        changeAdRequest = null;
                        changeAdPending = false;
                    }
                }
                if (completed) {
                    changeAdRequest = null;
                    // The listener and handle now belong to the replacement, so the old controller
                    // stops forwarding playback events.
                    interactionListener = null;
                    rewardAd = null;
                    closePending = true;
                    oldSurface = getActiveSurface();
                }
            }
        }
        if (completed) {
            // The old instance's id is registered to onWasmEvent again, so its close and error
            // events still reach this controller.
            if (oldSurface != null) DirichletRuntime.getInstance().registerCallback(oldSurface.instanceId, this::onWasmEvent);
            // Reporting success leads, through the module or finishChangeAd, to handleClose with
            // closePending set.
            sendChangeAdResult(true, 0, "");
        } else if (bindingRejected) {
            next.release();
        }
    }

    public boolean isCurrentChangeAd(RewardVideoAdController request) {
        // True only while this controller is alive and the given controller is still its pending
        // replacement.
        synchronized (stateLock) { return !released && changeAdRequest == request; }
    }

    public boolean releaseChangeAdRequest(RewardVideoAdController request) {
        synchronized (stateLock) {
            // Returns true only to the caller that actually cleared the replacement, so exactly
            // one side releases it.
            if (released || changeAdRequest != request) return false;
            changeAdRequest = null;
            changeAdPending = false;
            return true;
        }
    }

    private void notifyListener(LoadListener listener) {
        listener.onLoaded(this);
    }

    /** Queues the snapshot apply on the runtime queue; when the queue rejects it, the apply is treated as failed. */
    public void postSnapshot(SnapshotState s, ConfigSnapshot primarySnapshot,
                             ArrayList<String> trackIds, AdTracker tracker) {
        boolean queued = false;
        try {
            queued = DirichletRuntime.getInstance().runOnRuntimeQueue(() -> applyAsync(s, primarySnapshot, trackIds, tracker));
        } catch (Throwable ignored) {
        }
        // A queue that refuses the task is handled as a failed apply (-1), which
        // applySnapshotResult turns into the fallback dispatch.
        if (!queued) {
            applySnapshotResult(s, primarySnapshot, trackIds, tracker, -1);
        }
    }

    /** Async snapshot apply: runs on WASM Actor-Lane, then Main Lane for result + callback. */
    private void applyAsync(SnapshotState s, ConfigSnapshot primarySnapshot,
                            List<String> trackIds, AdTracker tracker) {
        int applyResult;
        // A missing state, missing or invalid strategy, missing instance or missing export gives
        // -1 without calling the module.
        if (s != null && primarySnapshot != null && primarySnapshot.valid) {
            try {
                WasmInstance surface = getActiveSurface();
                if (surface != null) {
                    WasmModule module = surface.module;
                    if (module.hasFunction("ad_apply_sirius_snapshot_instance")) {
                        JSONObject o = new JSONObject();
                        o.put("request_id", adRequest.requestId != null ? adRequest.requestId : "");
                        o.put("params", new JSONObject(primarySnapshot.extras.keyValues));
                        o.put("vids", primarySnapshot.adSettings.videoIds());
                        applyResult = module.callIntSync("ad_apply_sirius_snapshot_instance", new Object[]{surface.instanceId, o.toString()});
                    } else {
                        applyResult = -1;
                    }
                } else {
                    applyResult = -1;
                }
            } catch (Throwable t) {
                applyResult = -1;
            }
        } else {
            applyResult = -1;
        }
        final int result = applyResult;
        // The result is posted to the main thread, where pendingEvent and snapshotApplied are
        // handled.
        mainHandler.post(() -> applyAsyncRetry(s, primarySnapshot, trackIds, tracker, result));
    }

    /** Main Lane: apply snapshot if session still alive, then deliver cached events. */
    public void applySnapshotResult(SnapshotState s, ConfigSnapshot primarySnapshot,
                                    List<String> trackIds, AdTracker tracker,
                                    int applyResult) {
        // Re-posts itself until it runs on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> applySnapshotResult(s, primarySnapshot, trackIds, tracker, applyResult));
            return;
        }
        // Stale snapshot or finished session: only clear the pending state of the current snapshot.
        if (s != siriusSnapshot || released || loadFinished) {
            if (s == siriusSnapshot) {
                snapshotApplied = false;
                pendingEvent = null;
            }
            return;
        }
        int pending = applyResult;
        // Results other than 0 or 1 (for example -1) dispatch the fallback parameters and take the
        // strategy that results; 0 and 1 keep the primary snapshot.
        if (pending != 1 && pending != 0) {
            // Snapshot not applied: dispatch the fallback params and use the resulting strategy.
            try {
                tracker.dispatchWithStrategy(adRequest.requestId, s.vidParams, trackIds,
                        config != null ? config.mMediaId : 0L, s.experimentTracker, tracker.resolveDeviceId());
                ConfigSnapshot result = tracker.lookupStrategy(adRequest.requestId);
                s.setResult(result);
            } catch (Throwable ignored) {
                s.setResult(ConfigSnapshot.DEFAULT);
            }
        } else {
            s.setResult(primarySnapshot);
        }
        // Recorded before the held event is replayed, so handleLoadResult sees the finished result
        // and fails the load unless it is 1.
        s.applyResult = pending;
        snapshotApplied = false;
        PendingEvent pe = pendingEvent;
        pendingEvent = null;
        if (pe != null) {
            handleLoadResult(pe.eventName, pe.eventData);
        }
    }

    /** Main Lane: apply WASM-applied result, then deliver cached events. */
    private void applyAsyncRetry(SnapshotState s, ConfigSnapshot primarySnapshot,
                                 List<String> trackIds, AdTracker tracker,
                                 int applyResult) {
        applySnapshotResult(s, primarySnapshot, trackIds, tracker, applyResult);
    }

    public static void releaseSurfaceSessions(int surfaceId) {
        // Negative ids are ignored. Otherwise the listeners of every session grouped under the id
        // are disposed.
        if (surfaceId < 0) return;
        List<SurfaceSession> list = DirichletRuntime.getInstance().surfaceSessions().findByGroup(surfaceId);
        for (SurfaceSession s : list) SessionRegistry.disposeListeners(s);
    }
}
