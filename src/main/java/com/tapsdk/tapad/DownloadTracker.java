/*
 * Watches an app's activity lifecycle, network changes, screen broadcasts and, on request, package
 * installs, and turns them into analytics events that go through AdTracker whenever it is enabled.
 * One shared instance is set up by init, which registers it as the lifecycle callback, a
 * connectivity callback and a screen receiver. Each of these paths ends in updateForeground or
 * setForeground, which reports only real foreground and background transitions and then notifies
 * LifecycleListener subscribers. The lifecycle and screen handlers write resumeReason,
 * backgroundReason and screenOff before a transition, and setForeground reads them when it builds
 * the event. A deep link session started by beginTracking and readied by markTrackingReady is
 * consumed on the next move to background.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 监听应用生命周期、网络与屏幕状态，上报前后台切换等事件。
 */
public final class DownloadTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed object.
     */
    public static volatile DownloadTracker instance;

    /**
     * Lazily creates the shared tracker. The second null check inside the lock stops two threads
     * that both saw null from creating two instances.
     */
    public static DownloadTracker getInstance() {
        if (instance == null) {
            synchronized (DownloadTracker.class) {
                if (instance == null) {
                    instance = new DownloadTracker();
                }
            }
        }
        return instance;
    }

    // 当前是否处于前台
    public final AtomicBoolean foreground = new AtomicBoolean(false);

    /**
     * Wall-clock millisecond stamps of the last move to background and to foreground. Zero means
     * that transition has not happened yet, and setForeground turns it into a duration of 0.
     */
    public long backgroundStartTime = 0L;
    public long foregroundStartTime = 0L;
    /**
     * Time of the last lifecycle-driven foreground check. The started, resumed and paused
     * callbacks share it so they can skip checks that come less than 200 ms apart.
     */
    public long lastLifecycleTime = 0L;

    /**
     * Class name of the last started activity, reported as last_activity in both transition
     * events.
     */
    public String lastActivityName = "unknown";
    /**
     * Held weakly so the tracker never keeps a finished Activity reachable. Readers must handle
     * get() returning null.
     */
    public WeakReference<Activity> currentActivity = new WeakReference<>(null);

    // 事件元数据
    public String resumeReason = "user_action";     // user_action/deep_link/notification/screen_on
    public String backgroundReason = "user_action"; // user_action/config_change/screen_off
    public boolean screenOff = false;               // 收到 SCREEN_OFF 后置位，切后台时 background_reason 记为 screen_off

    /**
     * Holds at most one deep link session in last, together with an id counter, a clock and a
     * timeout. It is given elapsedRealtime as its clock source.
     */
    public final RequestTimer sessionTracker = new RequestTimer(SystemClock::elapsedRealtime);

    /**
     * Last type code seen from NetworkTypeUtils. handleNetworkChange compares each new code with
     * it and reports only when they differ.
     */
    public String networkType = "unknown";

    /**
     * Bound to the main looper, so network updates, delayed background checks and the
     * install-receiver timeout all run on the main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public ConnectivityManager connectivityManager;
    public NetworkChangeCallback networkCallback;
    public ScreenStateReceiver screenReceiver;
    public Application application;
    /**
     * Set by the first init call, so later calls do not register anything a second time.
     */
    public final AtomicBoolean started = new AtomicBoolean(false);

    // 延迟执行的后台检测
    public Runnable pendingBackgroundCheck;

    // 前后台变化的订阅者
    public final CopyOnWriteArrayList<LifecycleListener> lifecycleListeners = new CopyOnWriteArrayList<>();

    // 安装广播接收器的注册状态
    public PackageInstallReceiver packageReceiver;
    /**
     * Guards the install receiver against double registration and double unregistration. Both
     * paths flip it with compareAndSet.
     */
    public final AtomicBoolean packageReceiverRegistered = new AtomicBoolean(false);
    /**
     * The pending auto-unregister task, kept so that a new registration request can cancel and
     * reschedule it.
     */
    public Runnable packageTimeoutRunnable;

    /**
     * Subscribers are called from setForeground after the transition event is tracked. An
     * Exception thrown by one subscriber is swallowed and does not stop the others.
     */
    public interface LifecycleListener {
        /**
         * 切前台时调用。
         */
        void onForeground();

        /**
         * 切后台时调用。
         */
        void onBackground();
    }

    /**
     * A burst of these callbacks queues one check each, but only the first check that sees a new
     * type reports it. The later checks find networkType already updated.
     */
    public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
        // 回调在系统线程触发，转到主线程处理
        @Override public void onAvailable(Network network) {
            super.onAvailable(network);
            scheduleNetworkUpdate();
        }
        @Override public void onLost(Network network) {
            super.onLost(network);
            scheduleNetworkUpdate();
        }
        @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
            super.onCapabilitiesChanged(network, caps);
            scheduleNetworkUpdate();
        }
    }

    /**
     * Callable from any thread, because it only posts handleNetworkChange to the main handler.
     */
    public final void scheduleNetworkUpdate() {
        mainHandler.post(this::handleNetworkChange);
    }

    /**
     * Runs on the main thread. It does nothing while the type code is unchanged, which filters out
     * the repeated callbacks that a single network change produces.
     */
    private void handleNetworkChange() {
        Context ctx = AppContextHolder.appContext;
        if (ctx == null) return;

        String newType = NetworkTypeUtils.getNetworkType(ctx);
        if (!newType.equals(networkType)) {
            String lastType = networkType;

            // 已连上 WiFi 时通知等待 WiFi 的回调，每个回调只通知一次
            Context current = AppContextHolder.appContext;
            if (current != null) {
                CallbackRegistry registry = CallbackRegistry.getInstance();
                if (!registry.callbacks.isEmpty()) {
                    boolean wifiConnected;
                    try {
                        NetworkInfo wifiInfo = ((ConnectivityManager) current.getSystemService("connectivity"))
                                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                        wifiConnected = wifiInfo != null && wifiInfo.isConnected();
                    } catch (OutOfMemoryError | RuntimeException e) {
                        // A failed lookup counts as not connected, so the listeners keep waiting.
                        wifiConnected = false;
                    }
                    // Every reference visited is removed, whether its listener is alive or already
                    // collected, so each listener fires at most once. When the new network is not
                    // WiFi, the list is left intact for a later change.
                    if (wifiConnected) {
                        Iterator<WeakReference<CallbackRegistry.WifiListener>> iterator = registry.callbacks.iterator();
                        while (iterator.hasNext()) {
                            WeakReference<CallbackRegistry.WifiListener> reference = iterator.next();
                            CallbackRegistry.WifiListener listener = reference.get();
                            if (listener != null) {
                                try {
                                    listener.onWifiConnected();
                                } catch (Throwable ignored) {}
                            }
                            registry.callbacks.remove(reference);
                        }
                    }
                }
            }

            // Example: a change from code "2" to "4" is reported with from_network wifi,
            // to_network 4g and network_quality good.
            String quality = mapNetworkQuality(newType);
            AdTracker tracker = AdTracker.getInstance();
            String fromNetwork = getNetworkTypeName(lastType);
            String toNetwork = getNetworkTypeName(newType);
            // When tracking is disabled the event is skipped, but networkType is still updated, so
            // the next change is compared against the current type.
            if (tracker.enabled) {
                try {
                    tracker.trackEvent("fc3b8111",
                            (Map) new EventBuilder().requestId(null).trackId(null)
                            .put("from_network", fromNetwork).put("to_network", toNetwork)
                            .put("network_quality", quality).putAll(null).build());
                } catch (Exception ignored) {}
            }
            // Written only after reporting, so the event's from value is the previous type. A
            // failure while tracking is caught and does not block this update.
            networkType = newType;
        }
    }

    /**
     * Turns a type code into a label. Any code other than 0, 2, 3, 4 or 5 becomes mobile, while
     * mapNetworkQuality gives those same codes unknown.
     */
    public static String getNetworkTypeName(String typeCode) {
        switch (typeCode) {
            case "0": return "none";
            case "2": return "wifi";
            case "3": return "3g";
            case "4": return "4g";
            case "5": return "5g";
            default: return "mobile";
        }
    }

    /**
     * Codes 2 and 5 share the excellent rating. Unlisted codes give unknown.
     */
    private static String mapNetworkQuality(String typeCode) {
        switch (typeCode) {
            case "2":
            case "5": return "excellent";
            case "4": return "good";
            case "3": return "fair";
            case "0": return "none";
            default: return "unknown";
        }
    }

    /**
     * 开始跟踪一次跳转会话，返回会话 ID；deeplinkUrl 为空时清除会话并返回 0。
     */
    public final long beginTracking(String requestId, String trackId, String deeplinkUrl) {
        // The current activity is read only to name the session. An invalid or already collected
        // activity is recorded as unknown.
        Activity activity = currentActivity.get();
        if (ContextUtil.isInvalid(activity)) {
            activity = null;
        }
        RequestTimer timer = sessionTracker;
        String activityName = activity != null ? activity.getClass().getName() : "unknown";
        // A blank link also clears any earlier session, so that session can no longer be readied
        // or reported.
        if (RequestTimer.isBlank(deeplinkUrl)) {
            timer.last.set(null);
            return 0L;
        }
        // If the shared counter yields 0, the loop draws again, so a real id never equals the
        // no-session value that endTracking and markTrackingReady check for.
        long id;
        do {
            id = timer.nextId.getAndIncrement();
        } while (id == 0L); // 0 表示无会话
        // A new session starts not ready, with a ready time of 0, and replaces any previous one.
        // Only one session is held at a time.
        timer.last.set(new RequestTimer.SessionInfo(id, requestId, trackId, deeplinkUrl,
                RequestTimer.isBlank(activityName) ? "unknown" : activityName, 0L, false));
        return id;
    }

    // 若当前会话仍是该 ID，则丢弃它
    public final void endTracking(long timestamp) {
        // The loop clears last only while it still holds this id, so a session started later with
        // another id is left alone. The compareAndSet retry covers a concurrent replacement
        // between the read and the write.
        if (timestamp == 0L) return;
        RequestTimer.SessionInfo s;
        do {
            s = sessionTracker.last.get();
        } while (s != null && s.timestamp == timestamp && !sessionTracker.last.compareAndSet(s, null));
    }

    // 将会话标记为就绪并记录就绪时间
    public final void markTrackingReady(long timestamp) {
        if (timestamp == 0L) return;
        RequestTimer.SessionInfo current;
        RequestTimer.SessionInfo updated;
        do {
            current = sessionTracker.last.get();
            // An already-ready session is left untouched, so its ready time stays at the first
            // call's value and repeated calls change nothing.
            if (current == null || current.timestamp != timestamp || current.success) {
                return;
            }
            // A copy is swapped in with the ready flag set and a ready time taken from the session
            // clock. If another thread changed last in the meantime, the loop rereads it and
            // checks again.
            updated = new RequestTimer.SessionInfo(
                    current.timestamp, current.name, current.url, current.token, current.extra,
                    sessionTracker.clock.now(), true);
        } while (!sessionTracker.last.compareAndSet(current, updated));
    }

    public final void init(Context context) {
        // Only the first call does any work. Lifecycle callbacks are registered only when the
        // application context is an Application.
        if (started.compareAndSet(false, true)) {
            Context appContext = context.getApplicationContext();
            if (appContext instanceof Application) {
                application = (Application) appContext;
                application.registerActivityLifecycleCallbacks(this);
            }

            try {
                connectivityManager = (ConnectivityManager)
                        appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    // Seeding networkType before registering means the first callback reports only
                    // if the type really differs from the one at start-up.
                    networkType = NetworkTypeUtils.getNetworkType(appContext);
                    networkCallback = new NetworkChangeCallback();
                    // Requests networks that have the internet capability, so callbacks follow
                    // networks that can carry traffic.
                    NetworkRequest req = new NetworkRequest.Builder()
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            .build();
                    connectivityManager.registerNetworkCallback(req, networkCallback);
                }
            } catch (Exception ignored) {}

            try {
                screenReceiver = new ScreenStateReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                filter.addAction(Intent.ACTION_SCREEN_ON);
                filter.addAction(Intent.ACTION_USER_PRESENT);
                filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                // On API 33 and later the screen receiver is registered with the not-exported
                // flag. Older versions use the plain two-argument call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    appContext.registerReceiver(screenReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    appContext.registerReceiver(screenReceiver, filter);
                }
            } catch (Exception ignored) {}

            // If the process is already in the foreground, this reports the first foreground
            // event, with background_duration 0 and launch_type first.
            updateForeground();

            // 初始化时可能已有 Activity 在运行，通过反射读取 mActivities 找到未暂停的 Activity
            try {
                Class<?> activityThread = Class.forName("android.app.ActivityThread");
                Object thread = activityThread.getMethod("currentActivityThread").invoke(null);
                if (thread != null) {
                    Field fActivities = activityThread.getDeclaredField("mActivities");
                    fActivities.setAccessible(true);
                    Object activities = fActivities.get(thread);
                    if (activities instanceof Map) {
                        for (Object record : ((Map) activities).values()) {
                            Class<?> rc = record.getClass();
                            Field fPaused = rc.getDeclaredField("paused");
                            fPaused.setAccessible(true);
                            // Records flagged as paused are skipped. The first unpaused, valid
                            // activity found becomes currentActivity, and any reflection failure
                            // leaves it as it was.
                            if (fPaused.getBoolean(record)) continue;
                            Field fActivity = rc.getDeclaredField("activity");
                            fActivity.setAccessible(true);
                            Activity a = (Activity) fActivity.get(record);
                            if (a != null && !ContextUtil.isInvalid(a)) {
                                currentActivity = new WeakReference<>(a);
                                break;
                            }
                        }
                    }
                }
            } catch (Exception ignored) {}

        }
    }

    // 先按 pid 检查进程 importance 是否为前台，不是则用反射方式再判断一次
    public final void updateForeground() {
        try {
            boolean result = false;
            // Without an Application the importance check is skipped, and isAppInForeground then
            // returns false as well.
            if (application != null) {
                try {
                    android.app.ActivityManager am =
                            (android.app.ActivityManager) application.getSystemService(
                                    Context.ACTIVITY_SERVICE);
                    if (am != null) {
                        int myPid = android.os.Process.myPid();
                        List<android.app.ActivityManager.RunningAppProcessInfo> procs =
                                am.getRunningAppProcesses();
                        if (procs != null) {
                            for (android.app.ActivityManager.RunningAppProcessInfo p : procs) {
                                if (p.pid == myPid
                                        && p.importance
                                            == android.app.ActivityManager.RunningAppProcessInfo
                                                .IMPORTANCE_FOREGROUND) {
                                    result = true;
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {}
            }
            // The second check runs only when the first answered false. In either case
            // setForeground ignores an unchanged state.
            if (!result) result = isAppInForeground();
            setForeground(result);
        } catch (Exception ignored) {}
    }

    /**
     * 通过反射读取进程列表判断应用是否在前台，失败时尝试厂商的 isAppForeground 方法。
     */
    public final boolean isAppInForeground() {
        if (application == null) return false;
        try {
            android.app.ActivityManager am =
                    (android.app.ActivityManager) application.getSystemService(
                            Context.ACTIVITY_SERVICE);
            if (am == null) return false;

            String myPkg = application.getPackageName();

            try {
                // Reads processName, importance and pkgList from each entry by reflection. A
                // process counts as the app's own if its name, or any package in its list, equals
                // the package name.
                Method m = am.getClass()
                        .getMethod("getRunningAppProcesses");
                Object result = m.invoke(am);
                if (result instanceof List) {
                    for (Object p : (List<?>) result) {
                        try {
                            Class<?> c = p.getClass();
                            Field fName = c.getDeclaredField("processName");
                            Field fImp = c.getDeclaredField("importance");
                            Field fList = c.getDeclaredField("pkgList");
                            fName.setAccessible(true);
                            fImp.setAccessible(true);
                            fList.setAccessible(true);
                            String procName = (String) fName.get(p);
                            int imp = (Integer) fImp.get(p);
                            String[] pkgList = (String[]) fList.get(p);
                            boolean ours = myPkg.equals(procName);
                            if (!ours && pkgList != null) {
                                for (String pn : pkgList) {
                                    if (myPkg.equals(pn)) { ours = true; break; }
                                }
                            }
                            if (ours && imp ==
                                    android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                                return true;
                            }
                        } catch (Exception ignored) {}
                    }
                }
            } catch (Exception ignored) {}

            // Reached when no entry matched or the list lookup failed. If the isAppForeground
            // method is missing, the exception falls through to false.
            Method m = am.getClass()
                    .getDeclaredMethod("isAppForeground", String.class);
            m.setAccessible(true);
            Boolean fg = (Boolean) m.invoke(am, myPkg);
            if (fg != null) return fg;
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * 更新前后台状态，状态变化时上报事件并通知订阅者。
     */
    public final synchronized void setForeground(boolean isForeground) {
        // Returning early on an unchanged state is what makes every event here a real transition.
        // The method is synchronized, so two threads cannot both pass this check for the same
        // change.
        if (foreground.get() == isForeground) return;
        foreground.set(isForeground);

        // Durations here use wall-clock time, while the session check further down uses the
        // session clock.
        long now = System.currentTimeMillis();
        if (isForeground) {
            sessionTracker.clear();

            // Example: returning after 5000 ms in the background gives warm. Under 3000 ms is hot,
            // and 30000 ms or more is cold. A duration of 0 means there was no earlier background
            // stamp and is reported as first.
            long backgroundDuration = backgroundStartTime > 0 ? now - backgroundStartTime : 0;
            foregroundStartTime = now;

            HashMap<String, Object> props = new HashMap<>();
            props.put("background_duration", backgroundDuration);
            props.put("resume_reason", resumeReason);
            props.put("last_activity", lastActivityName);
            String launchType = backgroundDuration == 0 ? "first" :
                    backgroundDuration < 3000 ? "hot" :
                    backgroundDuration < 30000 ? "warm" : "cold";
            props.put("launch_type", launchType);
            props.put("network_type", NetworkTypeUtils.getNetworkType(AppContextHolder.appContext));
            String activityType = getActivityType(currentActivity.get());
            // Only types other than normal are added, so ordinary app activities leave out
            // context_activity_type.
            if (activityType != null && !"normal".equals(activityType)) {
                props.put("context_activity_type", activityType);
            }
            AdTracker tracker = AdTracker.getInstance();
            // Copied before the reset below, so the event carries the reason that led to this
            // transition.
            String reason = resumeReason;
            if (tracker.enabled) {
                try {
                    tracker.trackEvent("55a6e66f",
                            (Map) new EventBuilder().requestId(null).trackId(null)
                            .put("background_duration", backgroundDuration)
                            .put("resume_reason", reason).putAll(props).build());
                } catch (Exception ignored) {}
            }

            // After this reset, a later foreground move with no new cause is reported as
            // user_action.
            resumeReason = "user_action";

            for (LifecycleListener listener : lifecycleListeners) {
                try {
                    listener.onForeground();
                } catch (Exception ignored) {}
            }
        } else {
            // Zero while no foreground stamp exists yet.
            long foregroundDuration = foregroundStartTime > 0 ? now - foregroundStartTime : 0;
            backgroundStartTime = now;

            // A preceding SCREEN_OFF overrides the reason set by onActivityStopped, such as
            // config_change.
            if (screenOff) backgroundReason = "screen_off";

            HashMap<String, Object> props = new HashMap<>();
            props.put("foreground_duration", foregroundDuration);
            props.put("background_reason", backgroundReason);
            props.put("last_activity", lastActivityName);
            String memoryLevel;
            try {
                android.app.ActivityManager am =
                        (android.app.ActivityManager) AppContextHolder.appContext.getSystemService(
                                Context.ACTIVITY_SERVICE);
                if (am != null) {
                    android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
                    am.getMemoryInfo(mi);
                    // 可用内存占比：低内存或低于 20% 为 low，低于 50% 为 normal，其余为 high
                    long pct = (!mi.lowMemory) ? (mi.availMem * 100) / mi.totalMem : 0;
                    // Example: 1500 MB free out of 4000 MB gives 37, which is normal. The system
                    // low-memory flag forces 0 and therefore low. Any failure falls back to
                    // normal.
                    memoryLevel = pct >= 20 ? (pct < 50 ? "normal" : "high") : "low";
                } else {
                    memoryLevel = "normal";
                }
            } catch (Exception e) {
                memoryLevel = "normal";
            }
            props.put("memory_level", memoryLevel);
            String activityType = getActivityType(currentActivity.get());
            if (activityType != null && !"normal".equals(activityType)) {
                props.put("context_activity_type", activityType);
            }
            AdTracker tracker = AdTracker.getInstance();
            String reason = backgroundReason;
            if (tracker.enabled) {
                try {
                    tracker.trackEvent("757da107",
                            (Map) new EventBuilder().requestId(null).trackId(null)
                            .put("foreground_duration", foregroundDuration)
                            .put("background_reason", reason).putAll(props).build());
                } catch (Exception ignored) {}
            }

            // Reset for the next transition after being captured in reason.
            backgroundReason = "user_action";

            // 取出当前会话：已就绪、非熄屏且在超时窗口内时才上报
            boolean wasScreenOff = screenOff;
            // getAndSet empties the slot first, so a session is reported at most once and is
            // dropped even when it does not qualify.
            RequestTimer.SessionInfo session = sessionTracker.last.getAndSet(null);
            long elapsed;
            // Elapsed time is measured on the session clock from the ready time. A negative value,
            // or one past timeoutMs, discards the session.
            if (session == null || !session.success || wasScreenOff
                    || (elapsed = sessionTracker.clock.now() - session.duration) < 0L
                    || elapsed > sessionTracker.timeoutMs) {
                session = null;
            }
            if (session != null) {
                AdTracker sessionEventTracker = AdTracker.getInstance();
                // The SessionInfo field names differ from their contents: name holds the request
                // id, url the track id, token the deeplink URL and extra the activity name. This
                // matches the order in which beginTracking passes them.
                String requestId = session.name;
                String trackId = session.url;
                String deeplinkUrl = session.token;
                String activityName = session.extra;
                if (sessionEventTracker.enabled) {
                    try {
                        sessionEventTracker.trackEvent("c4db2e87",
                                (Map) new EventBuilder().put("request_id", requestId)
                                .put("track_id", trackId).put("deeplink_url", deeplinkUrl)
                                .put("activity_name", activityName).putAll(null).build());
                    } catch (Exception ignored) {}
                }
            }

            // Listeners receive onBackground only after the background event and any session event
            // have been tracked.
            for (LifecycleListener listener : lifecycleListeners) {
                try {
                    listener.onBackground();
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * 根据 Activity 类名推断类型，activity 为 null 时返回 null。
     */
    public static String getActivityType(Activity activity) {
        // Checks run in order and the first match wins, so a class name containing both Splash and
        // Reward gives splash. The match is case-sensitive and runs on the fully qualified name,
        // so package segments count too.
        if (activity == null) return null;
        String cls = activity.getClass().getName();
        if (cls.contains("Splash")) return "splash";
        if (cls.contains("Reward")) return "reward";
        if (cls.contains("Interstitial")) return "interstitial";
        if (cls.contains("Feed")) return "feed";
        if (cls.contains("Banner")) return "banner";
        if (cls.contains("Browser")) return "browser";
        return "normal";
    }

    /**
     * Only one check is pending at a time, because a new stop cancels the older one.
     */
    public final void scheduleBackgroundCheck() {
        if (pendingBackgroundCheck != null) {
            mainHandler.removeCallbacks(pendingBackgroundCheck);
            pendingBackgroundCheck = null;
        }
        // 延迟 700ms 再检查前后台状态
        pendingBackgroundCheck = () -> refreshForeground();
        // onActivityStarted and onActivityResumed cancel this task, so moving between two
        // activities within 700 ms never runs the check for that stop.
        mainHandler.postDelayed(pendingBackgroundCheck, 700);
    }

    private void refreshForeground() {
        updateForeground();
    }

    /**
     * Used when the server gives no package_receiver_timeout_s value. A value of 600 s keeps the
     * receiver registered for 10 minutes.
     */
    private static final long PACKAGE_RECEIVER_TIMEOUT_SECS = 600;
    private static final String FLAG_ENABLE_PACKAGE_INSTALL_RECEIVER = "enable_package_install_receiver";

    public final class PackageInstallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // For a package broadcast the data URI has the form package:<name>, so the
            // scheme-specific part is the package name.
            String packageName = (intent.getData() != null)
                    ? intent.getData().getSchemeSpecificPart()
                    : null;
            // Broadcasts without a package name, or with any other action, are ignored before any
            // state changes.
            if (packageName == null || packageName.isEmpty()) return;
            if (!Intent.ACTION_PACKAGE_ADDED.equals(action) && !Intent.ACTION_PACKAGE_REPLACED.equals(action)) return;

            // AppListFilter is told about every added or replaced package, whether or not it was
            // being tracked.
            AppListFilter.Holder.INSTANCE.onPackageInstalled(packageName);

            String requestId = null;
            String trackId = null;
            Long timeSinceDownload = null;
            try {
                PendingInstallTracker tracker = PendingInstallTracker.getInstance();
                PendingInstallTracker.InstallRecord rec = tracker.pendingInstalls.get(packageName);
                // Records older than CACHE_TTL_MS are removed and not attributed. The event below
                // is still sent, with null ids and a null time.
                if (rec != null && isCacheExpired(rec)) {
                    tracker.pendingInstalls.remove(packageName);
                    rec = null;
                }
                if (rec != null) {
                    AdTrackParams p = rec.trackInfo;
                    requestId = p != null ? p.requestId : null;
                    trackId = p != null ? p.trackId : null;
                    // Milliseconds since the install record was created.
                    timeSinceDownload = System.currentTimeMillis() - rec.createdAtMs;
                    PendingInstallTracker.getInstance().onPackageInstalled(packageName);
                }
            } catch (Exception ignored) {}

            AdTracker adTracker = AdTracker.getInstance();
            if (adTracker.enabled) {
                try {
                    adTracker.trackEvent("ab76d7c5",
                            (Map) new EventBuilder().requestId(requestId).trackId(trackId)
                            .put("package_name", packageName)
                            .put("detection_method", "broadcast_receiver")
                            .put("time_since_download", timeSinceDownload).putAll(null).build());
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * The comparison is strictly greater, so a record exactly CACHE_TTL_MS old still counts as
     * fresh.
     */
    private boolean isCacheExpired(PendingInstallTracker.InstallRecord rec) {
        return System.currentTimeMillis() - rec.createdAtMs > PendingInstallTracker.CACHE_TTL_MS;
    }

    public final void registerPackageReceiver() {
        Context ctx = AppContextHolder.appContext;
        if (ctx == null) return;
        // Registration goes ahead only when putFlag returns true for the install-receiver flag.
        if (!ExperimentFlags.putFlag(FLAG_ENABLE_PACKAGE_INSTALL_RECEIVER, true)) return;
        // 已注册时只重置超时
        if (!packageReceiverRegistered.compareAndSet(false, true)) {
            if (packageTimeoutRunnable != null) {
                mainHandler.removeCallbacks(packageTimeoutRunnable);
            }
            // Repeated requests therefore extend the window, because each one restarts the full
            // timeout from now.
            schedulePackageTimeout();
            return;
        }
        try {
            // A new receiver object is created on each fresh registration, since an unregister
            // clears the previous one.
            packageReceiver = new PackageInstallReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            // Package broadcasts carry package URIs, so the filter needs the package data scheme
            // to match them.
            filter.addDataScheme("package");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ctx.registerReceiver(packageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                ctx.registerReceiver(packageReceiver, filter);
            }
            schedulePackageTimeout();
        } catch (Exception ignored) {
            // 注册失败，复位以便下次重试
            packageReceiverRegistered.set(false);
        }
    }

    public final void schedulePackageTimeout() {
        // A server value overrides the 600 s default. A value of zero or below schedules nothing,
        // so the receiver stays registered.
        Integer serverTimeout = ExperimentFlags.getExperimentValue("package_receiver_timeout_s");
        final int timeoutSecs = serverTimeout != null ? serverTimeout : (int) PACKAGE_RECEIVER_TIMEOUT_SECS;
        if (timeoutSecs <= 0) return;
        packageTimeoutRunnable = () -> unregisterPackageReceiver(timeoutSecs);
        // The multiplication is done in long so large second counts do not overflow int. For
        // example, 600 gives 600000 ms.
        mainHandler.postDelayed(packageTimeoutRunnable, timeoutSecs * 1000L);
    }

    private void unregisterPackageReceiver(int timeoutSecs) {
        Context ctx = AppContextHolder.appContext;
        // The compareAndSet ensures the receiver is unregistered only once, even if the timeout
        // and another caller race. Without a context nothing changes and the flag stays set.
        if (ctx == null || !packageReceiverRegistered.compareAndSet(true, false)) return;
        if (packageTimeoutRunnable != null) {
            mainHandler.removeCallbacks(packageTimeoutRunnable);
            packageTimeoutRunnable = null;
        }
        try {
            if (packageReceiver != null) {
                ctx.unregisterReceiver(packageReceiver);
                packageReceiver = null;
            }
        } catch (Exception ignored) {}
    }

    public final class ScreenStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) return;
            switch (intent.getAction()) {
                case Intent.ACTION_SCREEN_OFF:
                    // 熄屏直接视为切后台
                    screenOff = true;
                    backgroundReason = "screen_off";
                    // Bypasses the importance checks, so the background event fires even if the
                    // process still ranks as foreground.
                    setForeground(false);
                    break;
                case Intent.ACTION_SCREEN_ON:
                    screenOff = false;
                    // screen_on stays in resumeReason until the next foreground event reports it
                    // and resets it, even if that event comes much later.
                    resumeReason = "screen_on";
                    updateForeground();
                    break;
                case Intent.ACTION_USER_PRESENT:
                // Unlocking the device or closing system dialogs only triggers a recheck. The
                // reason fields are left unchanged.
                case Intent.ACTION_CLOSE_SYSTEM_DIALOGS:
                    updateForeground();
                    break;
            }
        }
    }

    /**
     * The reasons chosen here are read by the next foreground event. A launch intent with neither
     * notification extras nor a data URI with a scheme leaves resumeReason unchanged.
     */
    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        sessionTracker.clear();

        // 根据启动 Intent 区分通知点击与深链打开
        Intent intent = activity.getIntent();
        if (intent != null) {
            try {
                if (intent.hasExtra("notification_id") || intent.hasExtra("from_notification")) {
                    resumeReason = "notification";
                } else {
                    Uri data = intent.getData();
                    if (data != null && data.getScheme() != null) {
                        resumeReason = "deep_link";
                    }
                }
            } catch (RuntimeException ignored) {
            }
        }
    }
    @Override public void onActivityStarted(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        lastActivityName = activity != null ? activity.getClass().getName() : "unknown";
        // 取消尚未执行的后台检测
        if (pendingBackgroundCheck != null) {
            mainHandler.removeCallbacks(pendingBackgroundCheck);
            pendingBackgroundCheck = null;
        }

        long now = System.currentTimeMillis();
        // 200ms 内的重复检测跳过
        if (now - lastLifecycleTime < 200) return;
        // Started, resumed and paused share this stamp. For example, a start at 1000 ms followed
        // by a resume at 1050 ms runs only one foreground check.
        lastLifecycleTime = now;
        updateForeground();
    }
    @Override public void onActivityResumed(Activity activity) {
        sessionTracker.clear();

        currentActivity = new WeakReference<>(activity);
        // Also cancels a pending background check, since a resumed activity means the app did not
        // leave.
        if (pendingBackgroundCheck != null) {
            mainHandler.removeCallbacks(pendingBackgroundCheck);
            pendingBackgroundCheck = null;
        }
        long now = System.currentTimeMillis();
        if (now - lastLifecycleTime >= 200) {
            lastLifecycleTime = now;
            updateForeground();
        }

        // Every resume and pause is tracked under the same event id, and lifecycle_state tells
        // them apart.
        String activityName = activity != null ? activity.getClass().getName() : "unknown";
        String activityType = getActivityType(activity);
        AdTracker tracker = AdTracker.getInstance();
        if (tracker.enabled) {
            try {
                tracker.trackEvent("f745a67f",
                        (Map) new EventBuilder().requestId(null).trackId(null)
                        .put("lifecycle_state", "resumed").put("activity_name", activityName)
                        .put("activity_type", activityType).putAll(null).build());
            } catch (Exception ignored) {}
        }
    }
    /**
     * Pausing neither cancels nor schedules the delayed check. A real move to the background is
     * caught through the stop callback.
     */
    @Override public void onActivityPaused(Activity activity) {
        long now = System.currentTimeMillis();
        if (now - lastLifecycleTime >= 200) {
            lastLifecycleTime = now;
            updateForeground();
        }

        String activityName = activity != null ? activity.getClass().getName() : "unknown";
        String activityType = getActivityType(activity);
        AdTracker tracker = AdTracker.getInstance();
        if (tracker.enabled) {
            try {
                tracker.trackEvent("f745a67f",
                        (Map) new EventBuilder().requestId(null).trackId(null)
                        .put("lifecycle_state", "paused").put("activity_name", activityName)
                        .put("activity_type", activityType).putAll(null).build());
            } catch (Exception ignored) {}
        }
    }
    @Override public void onActivityStopped(Activity activity) {
        // A stop caused by rotation or another configuration change is labeled config_change.
        // setForeground reports that label only if the delayed check finds the app in the
        // background.
        if (activity.isChangingConfigurations()) {
            backgroundReason = "config_change";
        } else {
            backgroundReason = "user_action";
        }
        scheduleBackgroundCheck();
    }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    /**
     * Clears the reference only while it still points at this activity, so a newer current
     * activity is kept.
     */
    @Override public void onActivityDestroyed(Activity activity) {
        if (currentActivity.get() == activity) {
            currentActivity = new WeakReference<>(null);
        }
    }
}
