/*
 * Hosts one ad surface that a WebAssembly module draws. onCreate looks up the SurfaceSession named
 * by the intent's surface id and takes over its module, request context, render method and
 * AdState. It then registers itself as one of the session's listeners, attaches a
 * DirichletViewManager to a full-screen FrameLayout and calls the render function. For
 * "ad_render", the first render and each later resize wait until the container's size and
 * safe-area insets hold steady across frames, and layoutGeneration cancels waits that have gone
 * stale. Lifecycle callbacks reach DirichletRuntime only while the instance is live and the module
 * exports "wasm_dispatch_event". onDestroy dismantles the renderer and closes the session.
 */
package com.tapsdk.tapad.internal.runtime.plugin.stub;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;


import com.tapsdk.tapad.ApkFileFinder;
import com.tapsdk.tapad.AdType;
import com.tapsdk.tapad.RewardVideoAdController;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.WasmModule;
import com.tapsdk.tapad.NavigationHandlerHolder;
import com.tapsdk.tapad.AppContextHolder;
import com.tapsdk.tapad.InstallClickGuard;
import com.tapsdk.tapad.model.entities.DynamicHeader;
import com.tapsdk.tapad.AdTrackReporter;
import com.tapsdk.tapad.AdLandingDialog;
import com.tapsdk.tapad.SurfaceSession;
import com.tapsdk.tapad.AdTrackParams;
import com.tapsdk.tapad.IoniaSecurityManager;
import com.tapsdk.tapad.WindowUtils;
import com.tapsdk.tapad.stub.activity.Stub_Install_or_OpenApp_Translucent_Activity;
import com.tapsdk.tapad.DirichletViewManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Abstract base for the orientation-specific activities; isLandscapeTranslucent and
 * isSizeAcceptable tell them apart by instanceof. As a TaskListener, the session can query
 * isActivityGone, forward bridge events and ask the activity to finish.
 */
public abstract class BaseAdActivity extends Activity implements SurfaceSession.TaskListener {
    public static final int INITIAL_STATE = 0;
    /**
     * Count of consecutive identical acceptable frames needed before the viewport counts as
     * settled. The first acceptable frame counts as one, so a value of two means one matching
     * repeat.
     */
    private static final int VIEWPORT_STABLE_FRAMES = 2;
    /**
     * Upper bound on re-polls in one settle wait. At 16 ms per poll, a wait gives up after roughly
     * 1.9 seconds (120 × 16 ms).
     */
    private static final int MAX_VIEWPORT_FRAMES = 120;
    /**
     * Per-edge tolerance, in dp, when comparing two safe-area arrays.
     */
    private static final float VIEWPORT_STABLE_EPSILON = 0.5f;
    /**
     * Pixel change in width or height below which a settled viewport is treated as unchanged. A 1
     * px jitter is ignored, while a 2 px change starts a new render.
     */
    private static final int VIEWPORT_NORMAL_SIZE_DELTA = 2;
    /**
     * Delay between settle polls, about one frame at 60 Hz.
     */
    private static final long STABILIZATION_DELAY_MS = 16L;
    /**
     * Debounce delay before re-checking the viewport after a configuration or layout change.
     */
    private static final long LAYOUT_UPDATE_DELAY_MS = 64L;

    /**
     * Set once the renderer is attached in onCreate. onDestroy sends the destroy event to the
     * runtime only when this is true.
     */
    public boolean rendererAttached;
    /**
     * Pairs the rewarded-ad showAsync in onCreate with exactly one closeAsync in onDestroy.
     */
    public boolean rewardTracked;
    /**
     * Set only on the "ad_render" path. It gates configuration-change and layout-change resize
     * handling.
     */
    public boolean renderReady;
    /**
     * Becomes true after the first successful settle. From then on, resize checks compare against
     * lastViewportWidth, lastViewportHeight and lastSafeArea instead of always starting a wait.
     */
    public boolean viewportSettled;
    /**
     * True while a settle wait is in flight, so the resize paths do not start a second one.
     */
    public boolean resizePending;

    /**
     * Incremented for each new settle wait and in onDestroy. Each wait captures its own value and
     * stops polling once this no longer matches.
     */
    public int layoutGeneration;
    /**
     * Stays -1 until read from the intent; onCreate finishes the activity when it is still
     * negative.
     */
    public int surfaceId = -1;
    public WasmModule wasmModule;
    public DirichletViewManager surfaceRenderer;
    /**
     * Default styling, replaced by the session's AdState when the session carries one.
     */
    public AdState adState = new AdState();
    /**
     * Cast to RewardVideoAdController only after an instanceof check for rewarded ads.
     */
    public Object requestContext;
    /**
     * The value "ad_render" selects the settle-then-render path and the safe-area variant of the
     * render call; any other name is called once with size only.
     */
    public String renderMethod = "ad_render";
    public int instanceId = -1;
    public FrameLayout surfaceContainer;
    /**
     * The saved render invoker, so resize handling can run the render again with new dimensions.
     */
    public Runnable pendingViewportTask;
    /**
     * Viewport committed at the last successful settle, in pixels and dp insets; -1 and null mean
     * no settle has happened yet.
     */
    public float[] lastSafeArea = null;
    public int lastViewportWidth = -1;
    public int lastViewportHeight = -1;

    /**
     * Builds one DynamicHeader per object entry, reading "mode" (default 0), "name" (default "")
     * and only the string members of "valueList". Non-object entries and non-string values are
     * skipped. It returns null instead of an empty list for null, empty or fully skipped input, so
     * callers must check for null. Example: [{"name":"A","valueList":["x",3]}, 5] gives one header
     * "A" with values ["x"].
     */
    public static ArrayList<DynamicHeader> parseDynamicHeaders(JSONArray array) {
        if (array == null || array.length() == 0) return null;
        ArrayList<DynamicHeader> headers = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj == null) continue;
            JSONArray valArr = obj.optJSONArray("valueList");
            ArrayList<String> values = new ArrayList<>(valArr != null ? valArr.length() : 0);
            if (valArr != null) {
                for (int v = 0; v < valArr.length(); v++) {
                    Object val = valArr.opt(v);
                    if (val instanceof String) values.add((String) val);
                }
            }
            headers.add(new DynamicHeader(obj.optInt("mode", 0), obj.optString("name", ""), values));
        }
        return headers.isEmpty() ? null : headers;
    }

    /**
     * Keeps only non-empty entries and returns null when nothing remains. Example: ["a",""] gives
     * ["a"], and [""] gives null.
     */
    public static ArrayList<String> parseStringList(JSONArray array) {
        if (array == null || array.length() == 0) return null;
        ArrayList<String> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            String value = array.optString(i, null);
            if (!TextUtils.isEmpty(value)) list.add(value);
        }
        return list.isEmpty() ? null : list;
    }

    /**
     * Chooses one of four window styles from the two visibility flags. When both flags are true,
     * the window enters full screen, using the cutout variant for the landscape translucent
     * subclass. When only one flag is true, the corresponding bar is hidden and the other bar gets
     * its color. When neither is true, both bar colors are set. It runs again on create, resume,
     * configuration change and focus gain.
     */
    public final void applyStatusBarStyle() {
        AdState style = adState;
        if (style.statusBarVisible && style.navigationBarVisible) {
            if (isLandscapeTranslucent()) WindowUtils.enterFullscreenWithCutout(this, style.lightStatusBar);
            else WindowUtils.enterFullscreen(this, style.lightStatusBar);
            return;
        }
        if (style.statusBarVisible) {
            WindowUtils.hideStatusBar(this, style.lightStatusBar);
            if (!style.navigationBarVisible) WindowUtils.setNavigationBarColor(this, style.navigationBarColor);
            return;
        }
        if (style.navigationBarVisible) {
            WindowUtils.hideNavigationBar(this, style.lightStatusBar);
            WindowUtils.setStatusBarColor(this, style.statusBarColor);
            return;
        }
        WindowUtils.setStatusBarColor(this, style.statusBarColor);
        WindowUtils.setNavigationBarColor(this, style.navigationBarColor);
    }

    /**
     * Used as the surface container's background.
     */
    public int getBackgroundColor() {
        return adState.backgroundColor;
    }

    /**
     * Safe-area insets in dp, ordered top, right, bottom, left, using the display density to
     * convert from pixels.
     */
    public final float[] getSafeAreaInsets() {
        return computeSafeAreaInsets(getResources().getDisplayMetrics().density);
    }

    /**
     * On API 30 and above, starts from the current window metrics' insets clamped at zero. It then
     * takes the per-edge maximum with the decor view's root insets, which can be null before the
     * view is attached. Example: a window top of 24 dp and a root top of 30 dp give 30 dp. An
     * exception keeps the values gathered so far.
     */
    private float[] computeSafeAreaInsets(float density) {
        float top = 0f, right = 0f, bottom = 0f, left = 0f;
        // A failing inset lookup keeps whatever values were collected before it.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsets insets = getWindowManager().getCurrentWindowMetrics().getWindowInsets();
                float[] windowInsets = computeSafeInsets(insets, density);
                top = Math.max(0f, windowInsets[0]);
                right = Math.max(0f, windowInsets[1]);
                bottom = Math.max(0f, windowInsets[2]);
                left = Math.max(0f, windowInsets[3]);
            }
            WindowInsets decorInsets = getWindow().getDecorView().getRootWindowInsets();
            if (decorInsets != null) {
                float[] rootInsets = computeSafeInsets(decorInsets, density);
                top = Math.max(top, rootInsets[0]);
                right = Math.max(right, rootInsets[1]);
                bottom = Math.max(bottom, rootInsets[2]);
                left = Math.max(left, rootInsets[3]);
            }
        } catch (Exception ignored) {
        }
        return new float[]{top, right, bottom, left};
    }

    /**
     * Reads "req_uuid" from the controller's extraInfo while holding that map's monitor.
     * requestContext must be a RewardVideoAdController; every caller shown checks this with
     * instanceof first.
     */
    public final String getRequestUuid() {
        RewardVideoAdController controller = (RewardVideoAdController) requestContext;
        String requestUuid;
        synchronized (controller.extraInfo) {
            requestUuid = RewardVideoAdController.stringOf(controller.extraInfo.get("req_uuid"));
        }
        return requestUuid;
    }

    /**
     * Returns "" when no request uuid exists. Otherwise it returns the controller's trackId if
     * that is non-empty, or else the uuid with "#wasm_reward" appended. Example: uuid "u1" with an
     * empty trackId gives "u1#wasm_reward". The key and the uuid are passed together to
     * IoniaSecurityManager for touch, show and close.
     */
    public final String getRewardKey() {
        RewardVideoAdController controller = (RewardVideoAdController) requestContext;
        String requestUuid;
        synchronized (controller.extraInfo) {
            requestUuid = RewardVideoAdController.stringOf(controller.extraInfo.get("req_uuid"));
        }
        if (TextUtils.isEmpty(requestUuid)) return "";
        return !TextUtils.isEmpty(controller.trackId) ? controller.trackId : requestUuid + "#wasm_reward";
    }

    public boolean isLandscapeTranslucent() {
        return this instanceof LandscapeTranslucentActivity;
    }

    /**
     * Handles bridge actions sent by the module, always on the UI thread through
     * dispatchBridgeActionOnUi; unknown action names do nothing.
     */
    private void dispatchBridgeAction(String action, String json) {
        switch (action) {
            case "onInstallApk":
                try {
                    Activity activity = this;
                    // Uses the payload's "filePath" when that file exists, and otherwise asks
                    // ApkFileFinder for a cached APK. With no file found, the action stops without
                    // any report.
                    JSONObject payload = new JSONObject(json != null ? json : "{}");
                    String filePath = payload.optString("filePath", "");
                    File file = TextUtils.isEmpty(filePath) ? null : new File(filePath);
                    if (file == null || !file.exists()) {
                        file = ApkFileFinder.findCachedApk(activity, payload);
                    }
                    if (file == null || !file.exists()) break;
                    AdType currentAdType = adState != null ? adState.adType : null;
                    // Null when the payload has no packageName, in which case a launch failure is
                    // not reported.
                    AdTrackParams openTask = createInstallTask(payload, currentAdType);
                    // The install screen falls back to the interstitial type when the AdType is
                    // unknown.
                    AdType effectiveAdType = currentAdType != null ? currentAdType : AdType.InterstitialAd;

                    // The static lastClickTime drops install clicks that come within 500 ms of the
                    // previous accepted one, across all instances. Example: a click 300 ms after
                    // an accepted one is dropped, while one at 600 ms passes and becomes the new
                    // reference. The time is only updated after a file has been found.
                    long now = SystemClock.elapsedRealtime();
                    if (now - InstallClickGuard.lastClickTime <= 500L) break;
                    InstallClickGuard.lastClickTime = now;

                    // Prefers the globally held application context and falls back to this
                    // activity's application context.
                    Context appContext = AppContextHolder.appContext != null
                            ? AppContextHolder.appContext.getApplicationContext()
                            : activity.getApplicationContext();
                    if (appContext == null) break;
                    try {
                        // A registered navigation handler is consulted with the install parameters
                        // before launching; its result is not used here.
                        if (NavigationHandlerHolder.handler != null) {
                            HashMap<String, Object> interceptorParams = new HashMap<>();
                            interceptorParams.put("intermediate_page_required", 1);
                            interceptorParams.put("src", "install");
                            NavigationHandlerHolder.handler.handleNavigationIfEligible(appContext, interceptorParams);
                        }
                        Intent intent = Stub_Install_or_OpenApp_Translucent_Activity.createIntent(appContext, file, openTask, effectiveAdType);
                        // Required because the activity is started from an application context,
                        // not from an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        appContext.startActivity(intent);
                    } catch (Throwable throwable) {
                        // Launch failures are reported as "open_container_fail" with the
                        // throwable's message, or "unknown" when it has none.
                        if (openTask != null) {
                            AdTrackReporter.reportInstallError(openTask, effectiveAdType, 0, throwable.getMessage() != null ? throwable.getMessage() : "unknown", "open_container_fail", "install_controller");
                        }
                    }
                    break;
                } catch (Throwable ignored) {
                }
                break;

            case "open_internal_webview": {
                // When the payload carries a positive sessionId, the runtime is told the outcome:
                // (0, sessionId, 2) if the dialog was shown, (1, sessionId, -1) otherwise. If
                // parsing fails before sessionId is read, nothing is reported.
                int sessionId = -1;
                boolean shown = false;
                try {
                    JSONObject payload = new JSONObject(json);
                    String url = payload.optString("url", "");
                    sessionId = payload.optInt("sessionId", -1);
                    if (!url.isEmpty()) {
                        // The dialog inherits this activity's instance and surface ids unless the
                        // payload overrides them.
                        DialogFragment dialog = createBrowserFragment(payload, adState != null ? adState.adType : null, instanceId, surfaceId);
                        if (dialog != null) {
                            dialog.show(getFragmentManager(), "");
                            shown = true;
                        }
                    }
                } catch (Exception ignored) {
                }
                if (sessionId > 0) {
                    DirichletRuntime.getInstance().triggerInteractionEvent(instanceId, surfaceId,
                            shown ? 0 : 1, sessionId, shown ? 2 : -1);
                }
                break;
            }

            // An error or close request from the module ends the activity.
            case "onError":
            case "onAdClose":
                finish();
                break;
        }
    }

    /**
     * The liveness check happens when the action is posted, not when the posted action runs.
     */
    public final void dispatchBridgeActionOnUi(String action, String json) {
        if (!DirichletRuntime.getInstance().isInstanceLive(instanceId)) return;
        runOnUiThread(() -> dispatchBridgeAction(action, json));
    }

    /**
     * Returns null without a packageName. Missing ids and appName become null, and missing sizes
     * become 0. The monitor lists and headers are null when absent or empty because of how the
     * parsers work.
     */
    public static AdTrackParams createInstallTask(JSONObject json, AdType adType) {
        String packageName = json.optString("packageName", "");
        if (TextUtils.isEmpty(packageName)) return null;
        String requestId = json.optString("requestId", null);
        String trackId = json.optString("trackId", null);
        String appName = json.optString("appName", null);
        long apkSize = json.optLong("apkSize", 0L);
        long mediaId = json.optLong("mediaId", 0L);
        ArrayList<String> installStartMonitorUrls = parseStringList(json.optJSONArray("installStartMonitorUrls"));
        ArrayList<String> installedMonitorUrls = parseStringList(json.optJSONArray("installedMonitorUrls"));
        ArrayList<DynamicHeader> installStartMonitorHeaders = parseDynamicHeaders(json.optJSONArray("installStartMonitorHeaders"));
        ArrayList<DynamicHeader> installedMonitorHeaders = parseDynamicHeaders(json.optJSONArray("installedMonitorHeaders"));
        return new AdTrackParams(requestId, null, trackId, null, packageName, appName, null, apkSize, mediaId, adType, installStartMonitorUrls, installedMonitorUrls, installStartMonitorHeaders, installedMonitorHeaders);
    }

    /**
     * Builds the in-app landing dialog's arguments, returning null without a url. Each field is
     * read from its snake_case key, falling back to the camelCase key. Download details come from
     * a nested "android_download" object, or from the top level when that object is absent.
     * Example: {"url":"u","requestId":"r"} gives request_id "r" and apk_size -1.
     */
    public static AdLandingDialog createBrowserFragment(JSONObject json, AdType adType, int defaultInstanceId, int defaultSurfaceId) {
        String url = json.optString("url", "");
        if (TextUtils.isEmpty(url)) return null;
        String requestId = json.optString("request_id", json.optString("requestId", ""));
        String trackId = json.optString("track_id", json.optString("trackId", ""));
        int sessionId = json.optInt("sessionId", -1);
        int instanceId = json.optInt("instanceId", defaultInstanceId);
        int surfaceId = json.optInt("surfaceId", defaultSurfaceId);

        JSONObject androidDownload = json.optJSONObject("android_download");
        if (androidDownload == null) androidDownload = json;
        String pkgName = androidDownload.optString("package_name", androidDownload.optString("packageName", ""));
        String appName = androidDownload.optString("app_name", androidDownload.optString("appName", ""));
        String apkMd5 = androidDownload.optString("apk_md5", androidDownload.optString("apkMd5", ""));
        // The snake_case size key wins whenever it is present, even if the camelCase key is also
        // set.
        long apkSize = androidDownload.has("apk_size") ? androidDownload.optLong("apk_size", -1L) : androidDownload.optLong("apkSize", -1L);
        int verifyType = androidDownload.has("apk_verify_type") ? androidDownload.optInt("apk_verify_type", -1) : androidDownload.optInt("apkVerifyType", -1);

        boolean trackLanding = json.optBoolean("track_landing", false);
        List<DynamicHeader> headers = parseDynamicHeaders(json.optJSONArray("landing_headers"));

        List<String> monitorUrls = parseStringList(json.optJSONArray("inner_browser_monitor_urls"));
        // The camelCase monitor list is read only when the snake_case one yields null.
        if (monitorUrls == null) monitorUrls = parseStringList(json.optJSONArray("innerBrowserMonitorUrls"));
        String title = json.optString("title", "");
        AdLandingDialog instance = new AdLandingDialog();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("title", title);
        args.putString("request_id", requestId);
        args.putString("track_id", trackId);
        args.putBoolean("track_landing", trackLanding);
        args.putInt("session_id", sessionId);
        args.putInt("instance_id", instanceId);
        args.putInt("surface_id", surfaceId);
        // Header and monitor lists are added only when non-empty and are copied into ArrayLists,
        // since the Bundle methods take ArrayList.
        if (headers != null && !headers.isEmpty()) {
            args.putParcelableArrayList("landing_headers", new ArrayList<>(headers));
        }
        if (monitorUrls != null && !monitorUrls.isEmpty()) {
            args.putStringArrayList("inner_browser_monitor_urls", new ArrayList<>(monitorUrls));
        }
        if (adType != null) args.putString("ad_type", adType.name());
        args.putString("package_name", pkgName != null ? pkgName : "");
        args.putString("app_name", appName != null ? appName : "");
        args.putString("apk_md5", apkMd5 != null ? apkMd5 : "");
        args.putLong("apk_size", apkSize);
        args.putInt("apk_verify_type", verifyType);
        instance.setArguments(args);
        return instance;
    }

    /**
     * An explicit screenOrientation string takes precedence over the subclass type. A value
     * containing "LANDSCAPE" requires width strictly greater than height, and one containing
     * "PORTRAIT" requires height at least equal to width. Any other value accepts every positive
     * size. Example: "SENSOR_LANDSCAPE" with 1080x1920 is rejected, and a square is accepted for
     * portrait but rejected for landscape.
     */
    public final boolean isSizeAcceptable(int width, int height) {
        if (width <= 0 || height <= 0) return false;
        String orientationStr = adState != null ? adState.screenOrientation : null;
        boolean isLandscape = !TextUtils.isEmpty(orientationStr)
                ? orientationStr.toUpperCase(Locale.US).contains("LANDSCAPE")
                : (this instanceof LandscapeActivity || this instanceof LandscapeTranslucentActivity);
        if (isLandscape) return width > height;
        boolean isPortrait = !TextUtils.isEmpty(orientationStr)
                ? orientationStr.toUpperCase(Locale.US).contains("PORTRAIT")
                : (this instanceof PortraitActivity || this instanceof PortraitTranslucentActivity);
        if (isPortrait) return height >= width;
        return true;
    }

    /**
     * The same reference, including two nulls, counts as equal. A null second array or an array
     * shorter than four counts as unequal. Otherwise each edge must be within 0.5 dp: 24.0 against
     * 24.4 is equal, but 24.0 against 24.6 is not.
     */
    public static boolean areSafeAreasEqual(float[] a, float[] b) {
        if (a == b) return true;
        if (b == null || a.length < 4 || b.length < 4) return false;
        for (int i = 0; i < 4; i++) {
            if (Math.abs(a[i] - b[i]) > VIEWPORT_STABLE_EPSILON) return false;
        }
        return true;
    }

    /**
     * Converts pixel insets to dp by dividing by density; example: a 72 px top inset at density 3
     * gives 24 dp. On API 30 and above it uses the combined system-bar and cutout insets. On API
     * 28 and 29 it takes the per-edge maximum of the cutout's safe insets and the system window
     * insets. Below 28 only the system window insets apply. Null insets give four zeros.
     */
    public static float[] computeSafeInsets(WindowInsets insets, float density) {
        if (insets == null) return new float[]{0f, 0f, 0f, 0f};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            android.graphics.Insets windowInsets = insets.getInsets(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            return new float[]{
                    windowInsets.top / density, windowInsets.right / density,
                    windowInsets.bottom / density, windowInsets.left / density
            };
        }
        float top = 0f, right = 0f, bottom = 0f, left = 0f;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            android.view.DisplayCutout cutout = insets.getDisplayCutout();
            if (cutout != null) {
                top = cutout.getSafeInsetTop() / density;
                right = cutout.getSafeInsetRight() / density;
                bottom = cutout.getSafeInsetBottom() / density;
                left = cutout.getSafeInsetLeft() / density;
            }
        }
        return new float[]{
                Math.max(top, insets.getSystemWindowInsetTop() / density),
                Math.max(right, insets.getSystemWindowInsetRight() / density),
                Math.max(bottom, insets.getSystemWindowInsetBottom() / density),
                Math.max(left, insets.getSystemWindowInsetLeft() / density)
        };
    }

    private void notifyWindowFocus(boolean hasFocus) {
        DirichletRuntime.getInstance().triggerWindowFocusChanged(instanceId, surfaceId, hasFocus);
    }

    /**
     * Lets the session prune listeners whose activity is finishing or destroyed.
     */
    @Override
    public final boolean isActivityGone() {
        return isFinishing() || isDestroyed();
    }

    @Override
    public final void forwardBridgeEvent(String method, String params) {
        dispatchBridgeActionOnUi(method, params);
    }

    /**
     * Posted to the UI thread; the activity finishes only if it has not already gone.
     */
    @Override
    public final void onSurfaceFinishRequested() {
        runOnUiThread(this::finishIfIdle);
    }

    private void finishIfIdle() {
        if (!isActivityGone()) {
            finish();
        }
    }

    /**
     * For rewarded ads backed by a RewardVideoAdController, each motion event goes to
     * IoniaSecurityManager together with the reward key and request uuid. Normal dispatch and its
     * result are unchanged.
     */
    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        AdState state = adState;
        if (state != null && state.adType == AdType.RewardedAd
                && requestContext instanceof RewardVideoAdController) {
            IoniaSecurityManager.INSTANCE.onMotionEvent(getRewardKey(), getRequestUuid(), ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // On API 26 the orientation stored in the activity info is reset through reflection.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            try {
                Field mActivityInfoField = Activity.class.getDeclaredField("mActivityInfo");
                mActivityInfoField.setAccessible(true);
                ActivityInfo info = (ActivityInfo) mActivityInfoField.get(this);
                if (info != null && info.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                    info.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                }
                // Field accessibility is restored after the reset, which runs before
                // super.onCreate.
                mActivityInfoField.setAccessible(false);
            } catch (Exception ignored) {

            }
        }
        super.onCreate(savedInstanceState);
        // The ids come from intent extras; when a session is found for the surface, the session's
        // instanceId replaces the extra.
        surfaceId = getIntent().getIntExtra("surface_id", -1);
        instanceId = getIntent().getIntExtra("instance_id", -1);
        SurfaceSession session = DirichletRuntime.getInstance().surfaceSessions().find(surfaceId);
        if (surfaceId >= 0 && session != null) {
            instanceId = session.instanceId;
            wasmModule = session.wasmModule;
            requestContext = session.requestContext;
            renderMethod = session.renderMethod;
            // adState is never left null; a session without one gets the default style.
            adState = session.adState != null ? session.adState : new AdState();
        }
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (adState.keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        applyStatusBarStyle();
        Window activityWindow = getWindow();
        if (activityWindow != null) {
            try {
                // On API 30 and above the content draws behind the system bars. Layout extends
                // into cutouts in "always" mode on 30 and above, or "short edges" mode on 28 and
                // 29. Failures here are ignored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    activityWindow.setDecorFitsSystemWindows(false);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    WindowManager.LayoutParams layout = activityWindow.getAttributes();
                    layout.layoutInDisplayCutoutMode = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                            ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                            : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
                    activityWindow.setAttributes(layout);
                }
            } catch (Exception ignored) {
            }
        }
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        WasmModule module = wasmModule;
        // Without valid ids, a module or a live instance, the session is destroyed and the
        // activity finishes before any view is created.
        if (surfaceId < 0 || instanceId < 0 || module == null || !runtime.isInstanceLive(instanceId)) {
            runtime.destroySurfaceSessionFromActivity(surfaceId);
            finish();
            return;
        }
        SurfaceSession currentSession = runtime.surfaceSessions().find(surfaceId);
        if (currentSession != null) {
            // Under the session lock, cleared or gone listeners are pruned before this activity
            // registers itself. A closed session gets no registration, so its events do not reach
            // this activity.
            synchronized (currentSession.lock) {
                if (!currentSession.closed) {
                    java.util.Iterator<WeakReference<SurfaceSession.TaskListener>> iterator = currentSession.listeners.iterator();
                    while (iterator.hasNext()) {
                        SurfaceSession.TaskListener listener = iterator.next().get();
                        if (listener == null || listener.isActivityGone()) {
                            iterator.remove();
                        }
                    }
                    currentSession.listeners.add(new WeakReference<>(this));
                }
            }
        }
        surfaceContainer = new FrameLayout(this);
        surfaceContainer.setBackgroundColor(getBackgroundColor());
        setContentView(surfaceContainer);
        // The layout listener only acts after the first settle, so registering it before rendering
        // has no effect until then.
        surfaceContainer.addOnLayoutChangeListener(layoutChangeListener);
        surfaceRenderer = new DirichletViewManager(this, surfaceContainer);
        // The runtime gets this renderer for the surface; onResume attaches it again and onDestroy
        // detaches it.
        runtime.attachSurfaceRenderer(surfaceId, surfaceRenderer);
        rendererAttached = true;

        // Starts reward tracking once per activity; onDestroy sends the matching closeAsync.
        if (adState != null && adState.adType == AdType.RewardedAd && requestContext instanceof RewardVideoAdController && !rewardTracked) {
            IoniaSecurityManager.INSTANCE.showAsync(getRewardKey(), getRequestUuid());
            rewardTracked = true;
        }

        if (wasmModule != null) {
            String method = renderMethod != null ? renderMethod : "ad_render";
            Runnable invoker = () -> invokeRenderer(method);
            // The invoker is kept as pendingViewportTask so later resizes can render again. If a
            // settled viewport already matches within 2 px and 0.5 dp, nothing is posted.
            // Otherwise a settle wait starts unless one is already pending.
            if ("ad_render".equals(method)) {
                renderReady = true;
                pendingViewportTask = invoker;
                if (surfaceContainer != null && !isActivityGone()) {
                    if (viewportSettled) {
                        int currentWidth = surfaceContainer.getWidth();
                        int currentHeight = surfaceContainer.getHeight();
                        if (!isSizeAcceptable(currentWidth, currentHeight)) return;
                        float[] currentSafeArea = getSafeAreaInsets();
                        if (Math.abs(currentWidth - lastViewportWidth) < VIEWPORT_NORMAL_SIZE_DELTA
                                && Math.abs(currentHeight - lastViewportHeight) < VIEWPORT_NORMAL_SIZE_DELTA
                                && areSafeAreasEqual(currentSafeArea, lastSafeArea)) {
                            return;
                        }
                    }
                    if (!resizePending) {
                        postViewportUpdate(pendingViewportTask, "initial");
                    }
                }
            } else {
                // Other render methods run once on the container's next message pass, with no
                // settle wait and no re-render on resize.
                surfaceContainer.post(invoker);
            }
        } else {
            finish();
        }
    }

    /**
     * Finishes instead of rendering when the activity is gone or the instance is dead. It uses the
     * container's size, and before layout falls back to the window bounds on API 30 and above, or
     * to the real display metrics and their density below that. Example: 1080x2340 px at density
     * 2.75 gives about 392.7x850.9 dp.
     */
    private void invokeRenderer(String method) {
        if (isFinishing() || isDestroyed() || !DirichletRuntime.getInstance().isInstanceLive(instanceId)) {
            finish();
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        int width = surfaceContainer != null ? surfaceContainer.getWidth() : 0;
        int height = surfaceContainer != null ? surfaceContainer.getHeight() : 0;
        if (width <= 0 || height <= 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                android.graphics.Rect bounds =
                        getWindowManager().getCurrentWindowMetrics().getBounds();
                width = bounds.width();
                height = bounds.height();
            } else {
                DisplayMetrics display = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getRealMetrics(display);
                density = display.density;
                width = display.widthPixels;
                height = display.heightPixels;
            }
        }
        float widthDp = width / density;
        float heightDp = height / density;
        float[] safeArea = getSafeAreaInsets();
        if ("ad_render".equals(method)) {
            // The four insets follow the size in top, right, bottom, left order.
            wasmModule.callVoid("ad_render_surface_with_safe_area", instanceId, surfaceId,
                    widthDp, heightDp,
                    safeArea[0], safeArea[1], safeArea[2], safeArea[3]);
        } else {
            wasmModule.callVoid(method, instanceId, surfaceId, widthDp, heightDp);
        }
    }

    /**
     * Runs the action only while the module exports "wasm_dispatch_event" and the instance is
     * live; otherwise the action is silently dropped.
     */
    public final void runIfWasmLive(Runnable action) {
        if (wasmModule != null && wasmModule.hasFunction("wasm_dispatch_event")
                && DirichletRuntime.getInstance().isInstanceLive(instanceId)) {
            action.run();
        }
    }

    /**
     * Summarizes an intent as JSON with its action, type, package and data URI when present, plus
     * "hasExtras": true when extras exist. The extras' contents are not copied. A null intent
     * gives "{}".
     */
    public static String intentToJson(Intent intent) {
        JSONObject payload = new JSONObject();
        if (intent == null) {
            return payload.toString();
        }
        try {
            String action = intent.getAction();
            if (action != null) {
                payload.put("action", action);
            }
            String type = intent.getType();
            if (type != null) {
                payload.put("type", type);
            }
            String packageName = intent.getPackage();
            if (packageName != null) {
                payload.put("package", packageName);
            }
            if (intent.getData() != null) {
                String data = intent.getData().toString();
                if (data != null) {
                    payload.put("data", data);
                }
            }
            if (intent.getExtras() != null) {
                payload.put("hasExtras", true);
            }
        } catch (Throwable ignored) {
        }
        return payload.toString();
    }

    @Override
    public final void onResume() {
        super.onResume();
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        // A dead instance finishes the activity, but only once an instanceId has been assigned.
        if (instanceId >= 0 && !runtime.isInstanceLive(instanceId)) {
            finish();
            return;
        }
        applyStatusBarStyle();
        if (surfaceRenderer != null) {
            // Reattaches the same renderer so the runtime's binding for this surface points at
            // this activity again.
            runtime.attachSurfaceRenderer(surfaceId, surfaceRenderer);
        }
        if (wasmModule != null && wasmModule.hasFunction("wasm_dispatch_event")) {
            runtime.triggerResume(instanceId, surfaceId);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        if (runtime.isInstanceLive(instanceId) && wasmModule != null
                && wasmModule.hasFunction("wasm_dispatch_event")) {
            runtime.triggerPause(instanceId, surfaceId);
        }
    }

    /**
     * Teardown runs in order: reward tracking is closed, pending settle waits are cancelled, and
     * the destroy event is sent. Then the renderer is dismantled, the activity leaves the
     * session's listeners, the session is destroyed and a flush is scheduled. The destroy event
     * goes out only if the renderer was attached and the instance is still live.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (rewardTracked && adState != null && adState.adType == AdType.RewardedAd
                && requestContext instanceof RewardVideoAdController) {
            IoniaSecurityManager.INSTANCE.closeAsync(getRewardKey(), getRequestUuid());
            rewardTracked = false;
        }
        // Any queued settle poll sees a changed generation at its first check and stops.
        layoutGeneration++;
        resizePending = false;
        if (surfaceContainer != null) {
            surfaceContainer.removeCallbacks(viewportResizeTask);
            surfaceContainer.removeOnLayoutChangeListener(layoutChangeListener);
        }
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        boolean alive = runtime.isInstanceLive(instanceId);
        if (rendererAttached && alive && wasmModule != null
                && wasmModule.hasFunction("wasm_dispatch_event")) {
            runtime.triggerDestroy(instanceId, surfaceId);
        }
        DirichletViewManager renderer = surfaceRenderer;
        if (renderer != null) {
            runtime.detachSurfaceRenderer(surfaceId, renderer);
            // Binding ids are snapshotted before removal, so the removal loop is unaffected by any
            // change removeClickBinding makes to clickBindings.
            int handleCount = renderer.clickBindings.size();
            int[] handleIds = new int[handleCount];
            for (int i = 0; i < renderer.clickBindings.size(); i++) {
                handleIds[i] = renderer.clickBindings.keyAt(i);
            }
            for (int i = 0; i < handleCount; i++) {
                renderer.removeClickBinding(handleIds[i], true);
            }
            for (int i = 0; i < renderer.dialogEntries.size(); i++) {
                DirichletViewManager.DialogEntry entry = renderer.dialogEntries.valueAt(i);
                // Each entry is marked dismissed before its dialog is dismissed.
                entry.dismissed = true;
                if (entry.dialog.isShowing()) {
                    entry.dialog.dismiss();
                }
            }
            renderer.dialogEntries.clear();
            for (ObjectAnimator animator : renderer.animators.values()) {
                animator.cancel();
            }
            renderer.animators.clear();
            for (int i = 0; i < renderer.views.size(); i++) {
                int viewId = renderer.views.keyAt(i);
                View view = renderer.views.valueAt(i);
                // Each tracked view has its animations reset and is released before the root group
                // is emptied and the maps are cleared.
                DirichletViewManager.resetAnimations(view);
                renderer.releaseView(view, viewId);
            }
            renderer.rootGroup.removeAllViews();
            renderer.views.clear();
            renderer.styles.clear();
            renderer.clickBindings.clear();
            renderer.viewTypes.clear();
            surfaceRenderer = null;
        }
        SurfaceSession closingSession = runtime.surfaceSessions().find(surfaceId);
        if (closingSession != null) {
            synchronized (closingSession.lock) {
                // Under the session lock, removes this activity along with any cleared references.
                Iterator<WeakReference<SurfaceSession.TaskListener>> iterator = closingSession.listeners.iterator();
                while (iterator.hasNext()) {
                    SurfaceSession.TaskListener listener = iterator.next().get();
                    if (listener == null || listener == this) {
                        iterator.remove();
                    }
                }
            }
        }
        // Runs whether or not a session was found.
        runtime.destroySurfaceSessionFromActivity(surfaceId);
        IoniaSecurityManager.INSTANCE.scheduleFlush();
        // References are dropped so late callbacks see null and return early.
        surfaceContainer = null;
        wasmModule = null;
        requestContext = null;
        pendingViewportTask = null;
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The module receives only the intent summary, not the Intent object.
        runIfWasmLive(() -> DirichletRuntime.getInstance().triggerNewIntent(intentToJson(intent)));
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        runIfWasmLive(() -> DirichletRuntime.getInstance().triggerActivityResult(
                requestCode, resultCode, intentToJson(data)));
    }

    @Override
    public final void onLowMemory() {
        super.onLowMemory();
        // Uses the same memory-pressure event as onTrimMemory, with the fixed level 80.
        runIfWasmLive(() -> DirichletRuntime.getInstance().triggerMemoryPressure(80));
    }

    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);
        runIfWasmLive(() -> DirichletRuntime.getInstance().triggerMemoryPressure(level));
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyStatusBarStyle();
        // A null configuration is forwarded as zeros. The debounced resize check is scheduled only
        // on the "ad_render" path, and it replaces any check already queued.
        int orientation = newConfig != null ? newConfig.orientation : 0;
        int screenWidthDp = newConfig != null ? newConfig.screenWidthDp : 0;
        int screenHeightDp = newConfig != null ? newConfig.screenHeightDp : 0;
        runIfWasmLive(() -> DirichletRuntime.getInstance().triggerConfigurationChanged(
                orientation, screenWidthDp, screenHeightDp));
        if (surfaceContainer != null && renderReady) {
            surfaceContainer.removeCallbacks(viewportResizeTask);
            surfaceContainer.postDelayed(viewportResizeTask, LAYOUT_UPDATE_DELAY_MS);
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The window style is reapplied only on gaining focus, while the focus change itself is
        // forwarded either way.
        if (hasFocus) applyStatusBarStyle();
        runIfWasmLive(() -> notifyWindowFocus(hasFocus));
    }

    @Override
    public final void onBackPressed() {
        // Back navigation is ignored while the ad surface is shown.
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        runIfWasmLive(() -> reportPermissionResult(requestCode, permissions, grantResults));
    }

    /**
     * Sends {"permissions":[{"permission","grantResult","granted"}...]} to the runtime. A
     * permission without a matching grant entry gets -1 and granted false. Example: two
     * permissions with results [0] give granted true, then -1 and false. This method does not
     * check liveness itself; the caller in this class does.
     */
    public static void reportPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        JSONObject payload = new JSONObject();
        JSONArray list = new JSONArray();
        int count = permissions != null ? permissions.length : 0;
        for (int i = 0; i < count; i++) {
            JSONObject item = new JSONObject();
            int result = grantResults != null && i < grantResults.length ? grantResults[i] : -1;
            try {
                item.put("permission", permissions[i]);
                item.put("grantResult", result);
                item.put("granted", result == PackageManager.PERMISSION_GRANTED);
                list.put(item);
            } catch (Throwable ignored) {
                // ignore
            }
        }
        try {
            payload.put("permissions", list);
        } catch (Throwable ignored) {
        }
        runtime.triggerPermissionResult(requestCode, payload.toString());
    }

    /**
     * Starts a new settle wait with a fresh generation and marks a wait as pending. The wait's
     * mutable state is held in one-element arrays so the lambda can update it across polls.
     * taskHolder lets the poll repost itself. The first poll goes through the decor view's queue
     * and is then posted again on the container.
     */
    public final void postViewportUpdate(Runnable task, String reason) {
        if (surfaceContainer == null || task == null) return;
        resizePending = true;
        final int generation = ++layoutGeneration;
        final int[] frame = new int[]{0};
        final int[] settledFrames = new int[]{0};
        final int[] viewportWidth = new int[]{-1};
        final int[] viewportHeight = new int[]{-1};
        final float[][] safeArea = new float[][]{null};
        final Runnable[] taskHolder = new Runnable[1];
        Runnable stabilizationTask = () -> waitForViewportSettle(generation, viewportWidth,
                viewportHeight, safeArea, settledFrames, reason, task, frame, taskHolder);
        taskHolder[0] = stabilizationTask;
        getWindow().getDecorView().post(() -> postToContainer(taskHolder));
    }

    /**
     * If the container is already gone, the pending flag is cleared so later resize checks can
     * start a wait.
     */
    private void postToContainer(Runnable[] taskHolder) {
        View container = surfaceContainer;
        if (container == null) {
            resizePending = false;
            return;
        }
        container.post(taskHolder[0]);
    }

    /**
     * Debounced resize check. Before the first settle, it starts a wait whenever none is pending.
     * After that, it starts one only for an acceptable size that moved at least 2 px from the
     * committed viewport, or for insets that differ by more than 0.5 dp.
     */
    public final Runnable viewportResizeTask = () -> {
        if (surfaceContainer == null || pendingViewportTask == null || isActivityGone()) return;
        if (viewportSettled) {
            int currentWidth = surfaceContainer.getWidth();
            int currentHeight = surfaceContainer.getHeight();
            if (!isSizeAcceptable(currentWidth, currentHeight)) return;
            float[] currentSafeArea = getSafeAreaInsets();
            int widthDelta = Math.abs(currentWidth - lastViewportWidth);
            int heightDelta = Math.abs(currentHeight - lastViewportHeight);
            if (widthDelta < VIEWPORT_NORMAL_SIZE_DELTA
                    && heightDelta < VIEWPORT_NORMAL_SIZE_DELTA
                    && areSafeAreasEqual(currentSafeArea, lastSafeArea)) {
                return;
            }
        }
        if (!resizePending) {
            postViewportUpdate(pendingViewportTask, "viewport resize");
        }
    };

    /**
     * Does nothing until the first settle. It ignores zero-sized or unchanged bounds and sizes
     * that do not fit the orientation. Otherwise it schedules the debounced check when the size or
     * safe area differs from the committed one. Example: width 1081 against a committed 1080 is
     * ignored unless the insets changed.
     */
    public final View.OnLayoutChangeListener layoutChangeListener =
            (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                if (!renderReady || !viewportSettled || surfaceContainer == null) return;
                int newWidth = right - left;
                int newHeight = bottom - top;
                int oldWidth = oldRight - oldLeft;
                int oldHeight = oldBottom - oldTop;
                if (newWidth <= 0 || newHeight <= 0 || (newWidth == oldWidth && newHeight == oldHeight)) return;
                if (!isSizeAcceptable(newWidth, newHeight)) return;
                float[] currentSafeArea = getSafeAreaInsets();
                int widthDelta = Math.abs(newWidth - lastViewportWidth);
                int heightDelta = Math.abs(newHeight - lastViewportHeight);
                boolean sizeChanged = widthDelta >= VIEWPORT_NORMAL_SIZE_DELTA
                        || heightDelta >= VIEWPORT_NORMAL_SIZE_DELTA;
                boolean safeAreaChanged = !areSafeAreasEqual(currentSafeArea, lastSafeArea);
                if (!sizeChanged && !safeAreaChanged) return;
                if (surfaceContainer != null && renderReady) {
                    surfaceContainer.removeCallbacks(viewportResizeTask);
                    surfaceContainer.postDelayed(viewportResizeTask, LAYOUT_UPDATE_DELAY_MS);
                }
            };

    // Runs the task once the container reports the same acceptable size and safe area on consecutive frames.
    private void waitForViewportSettle(int generation, int[] viewportWidth, int[] viewportHeight,
                                      float[][] safeArea, int[] settledFrames, String reason,
                                      Runnable task, int[] frame, Runnable[] taskHolder) {
        // A stale wait returns without touching resizePending, because a newer wait now owns that
        // flag.
        if (generation != layoutGeneration) return;
        if (isActivityGone() || !DirichletRuntime.getInstance().isInstanceLive(instanceId)) {
            resizePending = false;
            return;
        }
        View container = surfaceContainer;
        if (container == null) {
            resizePending = false;
            return;
        }
        int currentWidth = container.getWidth();
        int currentHeight = container.getHeight();
        float[] currentSafeArea = getSafeAreaInsets();
        boolean sizeAcceptable = isSizeAcceptable(currentWidth, currentHeight);
        // Stability needs exact pixel equality with the previous poll, which is stricter than the
        // 2 px tolerance used against the committed viewport.
        boolean sizeStable = sizeAcceptable
                && currentWidth == viewportWidth[0] && currentHeight == viewportHeight[0]
                && areSafeAreasEqual(currentSafeArea, safeArea[0]);

        // Trace: the first acceptable poll sets the count to 1, and an identical next poll raises
        // it to 2 and renders. A changed acceptable size restarts the count at 1, and an
        // unacceptable size sets it to 0.
        if (sizeStable) {
            settledFrames[0]++;
        } else if (sizeAcceptable) {
            settledFrames[0] = 1;
            viewportWidth[0] = currentWidth;
            viewportHeight[0] = currentHeight;
            safeArea[0] = currentSafeArea;
        } else {
            settledFrames[0] = 0;
            viewportWidth[0] = currentWidth;
            viewportHeight[0] = currentHeight;
            safeArea[0] = currentSafeArea;
        }

        // The committed viewport is stored before the render runs, so later resize checks compare
        // against what was actually rendered.
        if (sizeAcceptable && settledFrames[0] >= VIEWPORT_STABLE_FRAMES) {
            resizePending = false;
            viewportSettled = true;
            lastViewportWidth = currentWidth;
            lastViewportHeight = currentHeight;
            lastSafeArea = currentSafeArea;
            task.run();
            return;
        }
        // Keeps polling every 16 ms until 120 re-polls have been made.
        if (frame[0] < MAX_VIEWPORT_FRAMES) {
            frame[0]++;
            container.postDelayed(taskHolder[0], STABILIZATION_DELAY_MS);
            return;
        }
        // After the limit, the pending flag is cleared. If no settle has ever happened, an onError
        // with code -2 goes through the runtime, and the activity finishes when that dispatch is
        // not taken or throws. A viewport that settled before keeps its last render.
        resizePending = false;
        String errorMsg = "surface viewport did not settle for " + reason
                + ", surfaceId=" + surfaceId
                + ", instanceId=" + instanceId
                + ", viewport=" + currentWidth + "" + currentHeight
                + ", surfaceKind=" + (adState != null ? adState.screenOrientation : null);
        if (!viewportSettled) {
            try {
                JSONObject errorBody = new JSONObject();
                errorBody.put("code", -2);
                errorBody.put("message", errorMsg);
                if (!DirichletRuntime.getInstance().dispatchSurfaceCallback(
                        surfaceId, "onError", errorBody.toString())) {
                    finish();
                }
            } catch (Throwable throwable) {
                finish();
            }
        }
    }

    /**
     * Styling and ad metadata shared through the surface session. The defaults have both bars
     * marked visible, black colors, screen kept on, and no ad type or orientation.
     */
    public static final class AdState {
        public boolean statusBarVisible = true;
        public boolean navigationBarVisible = true;
        public boolean lightStatusBar = true;
        public boolean keepScreenOn = true;
        public int statusBarColor = Color.BLACK;
        public int navigationBarColor = Color.BLACK;
        public int backgroundColor = Color.BLACK;
        public AdType adType = null;
        public String screenOrientation = null;
    }
}
