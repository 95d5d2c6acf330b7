/*
 * Caches one TapAdNative per Context and initializes the TapAd SDK. Load runnables call
 * getOrCreateAdNative, which registers a single application-wide activity lifecycle callback once.
 * It then sweeps out entries whose Activity is already destroyed, and under the map's lock it
 * returns the cached instance or creates one. An instance is disposed when its Activity's
 * onActivityDestroyed fires or during a later sweep. The WeakHashMap can also drop an entry once
 * its Context is collected, and that path never calls dispose.
 */
package com.tapsdk.tapad.lib_tapadadapter;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Keep;

import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapAdSdk;
import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.DirichletAdCustomController;
import com.tapsdk.tapad.group.DirichletAdManager;
import com.tapsdk.tapad.group.IAdIpc;
import com.tapsdk.tapad.group.IAdNetworkManager;
import com.tapsdk.tapad.group.config.MediaConfig;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

@Keep
public class TapTapADNManagerHolder implements IAdNetworkManager {
    /**
     * Keys are held weakly, and inside this class every access is wrapped in
     * synchronized(tapAdNativeMap) because WeakHashMap itself is not synchronized.
     */
    public static WeakHashMap<Context, TapAdNative> tapAdNativeMap = new WeakHashMap<>();
    /**
     * volatile lets the unlocked early return in ensureActivityCleanupRegistered see the write
     * made inside the class lock.
     */
    private static volatile boolean activityCleanupRegistered = false;

    /**
     * Release TapAdNative resources.
     */
    private static void disposeAdNative(TapAdNative tapAdNative) {
        // Disposal errors are swallowed so that one failing instance cannot abort a sweep or
        // escape from a lifecycle callback.
        if (tapAdNative != null) {
            try {
                tapAdNative.dispose();
            } catch (Throwable ignored) {
                // Ignore disposal errors
            }
        }
    }

    /**
     * Register Activity destroy callback to free resources.
     */
    private static void ensureActivityCleanupRegistered(Context context) {
        if (activityCleanupRegistered) {
            return;
        }
        if (context == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        // Registration needs an Application; if the application context is not one, nothing is
        // registered and the flag stays false, so a later call tries again.
        if (!(appContext instanceof Application)) {
            return;
        }

        synchronized (TapTapADNManagerHolder.class) {
            // This second check inside the class lock stops two threads that both passed the first
            // check from registering the callback twice.
            if (activityCleanupRegistered) {
                return;
            }
            ((Application) appContext).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    // This drops and disposes the instance keyed by this Activity; a non-Activity
                    // context is never released by this path.
                    releaseAdNative(activity);
                }
            });
            // The flag is set only after registerActivityLifecycleCallbacks returns, so a throw
            // there leaves registration to be retried.
            activityCleanupRegistered = true;
        }
    }

    /**
     * Retrieve cached TapAdNative or create a new one for the given Context.
     */
    public static TapAdNative getOrCreateAdNative(Context context) {
        if (context == null) {
            return null;
        }
        // This is attempted on every lookup; once it has succeeded, it costs only the volatile
        // read.
        ensureActivityCleanupRegistered(context);
        synchronized (tapAdNativeMap) {
            // Sweeping before the lookup means a destroyed Activity's instance is never handed
            // out, even if that Activity was destroyed before the callback was registered.
            releaseDestroyedActivitiesLocked();
            TapAdNative tapAdNative = tapAdNativeMap.get(context);
            if (tapAdNative == null) {
                // Entries are matched by the Context key, so each Activity gets its own instance,
                // while callers passing the same application context share one.
                tapAdNative = TapAdManager.get().createAdNative(context);
                tapAdNativeMap.put(context, tapAdNative);
            }
            return tapAdNative;
        }
    }

    /**
     * Release the cached TapAdNative associated with the given Context.
     */
    private static void releaseAdNative(Context context) {
        if (context == null) {
            return;
        }
        TapAdNative toDispose = null;
        synchronized (tapAdNativeMap) {
            // The entry is removed under the lock, but dispose runs after the lock is released, so
            // a slow dispose does not block concurrent loads.
            toDispose = tapAdNativeMap.remove(context);
        }
        disposeAdNative(toDispose);
    }

    /**
     * Iterate internal cache and release resources for destroyed Activities.
     */
    private static void releaseDestroyedActivitiesLocked() {
        // The caller must already hold tapAdNativeMap's monitor; iterator.remove is used because
        // removing through the map while iterating would throw ConcurrentModificationException.
        Iterator<Map.Entry<Context, TapAdNative>> iterator = tapAdNativeMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Context, TapAdNative> entry = iterator.next();
            Context key = entry.getKey();
            // Only Activity keys can be recognised as stale; any other Context stays until it is
            // removed or collected.
            if (key instanceof Activity && ((Activity) key).isDestroyed()) {
                TapAdNative toDispose = entry.getValue();
                iterator.remove();
                disposeAdNative(toDispose);
            }
        }
    }

    @Keep
    public static void requestPermissionIfNecessary(Context context) {
        TapAdManager.get().requestPermissionIfNecessary(context, true);
    }

    @Override
    public AdNetworkType getAdNetworkType() {
        return AdNetworkType.AD_TAP;
    }

    @Override
    public void init(Context context, MediaConfig mediaConfig, IAdIpc.IInitListener mInitListener) {
        ensureActivityCleanupRegistered(context);
        DirichletAdConfig config = DirichletAdManager.get().dirichletAdConfig;
        // A missing global DirichletAdConfig is tolerated: the adapter then gets a null
        // controller, and its OAID, IMEI and location getters return null.
        DirichletAdCustomController controller = config == null ? null : config.mCustomController;
        TapAdSdk.init(context, new TapAdConfig.Builder()
                .withMediaId(Long.parseLong(mediaConfig.getMediaId()))
                .withMediaName(mediaConfig.getMediaName())
                .withMediaKey(mediaConfig.getMediaKey())
                .enableDebug(mediaConfig.isDebug())
                .withMediaVersion("1")
                .withGameChannel("")
                .withTapClientId(mediaConfig.getTapClientId())
                .withCustomController(new CustomControllerAdapter(mediaConfig, controller))
                .withAggregationChannel("dirichlet")
                .withData(mediaConfig.getData())
                .withMediaGlobalSettings(mediaConfig.getMediaGlobalSettings())
                .shakeEnabled(mediaConfig.isEnableShake())
                .build());
        // Success is reported as soon as TapAdSdk.init returns; nothing here waits for or checks
        // any later SDK state.
        mInitListener.onInitSuccess();
    }

    public void putMediaGlobalSettings(Context context, MediaConfig mediaConfig, String key, String appId) {
        // Only key and appId reach the SDK; the context and mediaConfig parameters are unused.
        TapAdSdk.putMediaGlobalSettings(key, appId);
    }
}
