/*
 * Owns one process-wide native runtime reached through JNI. init creates it with nativeInit, wires
 * in a HostAPIImpl and installs the eager bundles; after that, modules can be loaded from
 * installed bundles or from app assets. Module loads are checked on the caller's thread, run on a
 * lazily started background HandlerThread, registered in a ModuleRegistry and reported back on the
 * main thread. Host events are packed into an int array plus an optional string and forwarded
 * through nativeDispatchEvent, which does nothing while the native pointer is 0. Instances,
 * callbacks and surface sessions live in separately locked maps, and destroy clears them all so
 * init can run again.
 */
package com.tapsdk.tapad.internal.runtime;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.SparseArray;

import com.tapsdk.tapad.AdSurfaceListener;
import com.tapsdk.tapad.AdTracker;
import com.tapsdk.tapad.AppContextHolder;
import com.tapsdk.tapad.ModuleRegistry;
import com.tapsdk.tapad.SessionRegistry;
import com.tapsdk.tapad.SurfaceSession;
import com.tapsdk.tapad.VersionStore;
import com.tapsdk.tapad.internal.runtime.plugin.stub.BaseAdActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class DirichletRuntime {


    static {
        // A non-empty system property loads the library from that exact file path; otherwise the
        // platform resolves the library by name. This runs once, when the class is loaded, and a
        // load failure surfaces as an UnsatisfiedLinkError before any instance exists.
        String path = System.getProperty("dirichlet.native.path");
        if (path != null && !path.isEmpty()) {
            System.load(path);
        } else {
            System.loadLibrary("dirichlet");
        }
    }

    /**
     * Returns the native runtime handle, or 0 on failure; initInternal relies on 0 to skip the
     * rest of setup.
     */
    private native long nativeInit(int mode);

    private native void nativeDestroy(long ptr);

    private native boolean nativeLoadBundle(long nativePtr, String bundleId, byte[] data, long version, int flags);

    private native byte[] nativeBundleReadAsset(long nativePtr, String bundleId, String assetPath);

    private native long nativeLoadModuleFromBundle(long ptr, String bundleId, String entry, String name);

    private native long nativeLoadSecurityModule(long ptr, byte[] bytes, String name);

    private native void nativeUnloadModule(long ptr, String name);

    private native boolean nativeInitSecurityHost(long ptr, Context ctx);

    private native void nativeDispatchEvent(long ptr, int event, int[] args, String payload);

    private native void nativeSetHostAPI(long ptr, HostAPIImpl api);

    /**
     * Handle of the native runtime; 0 means none exists, and every native call in this class is
     * guarded by that check.
     */
    private long mNativePtr = 0;


    /**
     * Volatile so the double-checked locking in getInstance never publishes a partly constructed
     * object to another thread.
     */
    private static volatile DirichletRuntime sInstance;

    private DirichletRuntime() {
    }

    public static DirichletRuntime getInstance() {
        if (sInstance == null) {
            synchronized (DirichletRuntime.class) {
                if (sInstance == null) sInstance = new DirichletRuntime();
            }
        }
        return sInstance;
    }


    private static final String TAG = "DirichletRuntime";

    /**
     * The only bundle installed by init; isReady checks for this same "core" id.
     */
    private static final List<String> EAGER_BUNDLES =
            Collections.singletonList("core");

    private Context mContext;
    private boolean mInitialized = false;
    /**
     * Set only when every eager bundle installed, so a later init retries the ones that failed.
     */
    private boolean mEagerBundlesInstalled = false;
    private HostAPIImpl mHostAPI;

    private final ModuleRegistry mModules = new ModuleRegistry();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Object mRuntimeQueueLock = new Object();
    private HandlerThread mRuntimeQueueThread;
    private Handler mRuntimeQueueHandler;

    /**
     * One BundleLoader per bundle id, created on first install and reused on retries.
     */
    private final Map<String, BundleLoader> mBundles = new HashMap<>();
    /**
     * Ids of bundles the native side accepted; a LinkedHashSet keeps them in install order.
     */
    private final Set<String> mInstalled = new LinkedHashSet<>();
    /**
     * Bundle ids whose loader is told to use its embedded copy; never null, only ever replaced
     * with an unmodifiable set.
     */
    private Set<String> mForceEmbeddedBundleIds = Collections.emptySet();


    public interface NativeCallback {

        void onCallback(String event, String payload);
    }

    /**
     * Callbacks keyed by instance id, filled directly by registerCallback or indirectly by
     * retainInstance.
     */
    private final SparseArray<NativeCallback> mCallbackMap = new SparseArray<>();

    private final SessionRegistry mSurfaceSessions = new SessionRegistry();

    /**
     * Retained instances keyed by instance id; isInstanceLive and liveInstanceCount read only this
     * map.
     */
    private final SparseArray<WasmInstance> mInstances = new SparseArray<>();


    public synchronized void init(Context context) {
        initInternal(context, true);
    }

    /**
     * Same setup as init, but leaves bundle installation to the caller.
     */
    public synchronized void initRuntimeOnly(Context context) {
        initInternal(context, false);
    }

    /**
     * Native setup runs only while mInitialized is false. If nativeInit returns 0, the method
     * returns before the flag is set and before eager bundles are installed, so the next call
     * retries from the start. The existing HostAPIImpl is kept across that retry because of its
     * null check. The host API is attached before the security host is initialised, and
     * mInitialized becomes true only after both calls.
     */
    private void initInternal(Context context, boolean installEager) {
        if (!mInitialized) {
            mContext = context.getApplicationContext();
            if (mHostAPI == null) mHostAPI = new HostAPIImpl(mContext, mSurfaceSessions);
            AppContextHolder.initAppContext(mContext);

            mNativePtr = nativeInit(65536);
            if (mNativePtr == 0) return;

            nativeSetHostAPI(mNativePtr, mHostAPI);

            nativeInitSecurityHost(mNativePtr, mContext);
            mInitialized = true;
        }

        // Runs on every init call, not only the first one, so eager bundles that failed earlier
        // get another attempt.
        if (installEager) {
            installEagerBundles();
        }
    }

    /**
     * A copy of the input is stored, so later changes to the caller's set have no effect here; a
     * null or empty set clears the list.
     */
    public synchronized void setForceEmbeddedBundleIds(Set<String> bundleIds) {
        if (bundleIds == null || bundleIds.isEmpty()) {
            mForceEmbeddedBundleIds = Collections.emptySet();
            return;
        }
        mForceEmbeddedBundleIds =
                Collections.unmodifiableSet(new LinkedHashSet<>(bundleIds));
    }

    /**
     * Returns true right away for a bundle already installed. Otherwise the cached loader gets a
     * lambda that forwards the bytes, version and flags to nativeLoadBundle under this bundle id.
     * The id is recorded only on success, so a failed bundle is attempted again on the next call.
     */
    private boolean installBundle(String bundleId) {
        if (mNativePtr == 0) return false;
        if (mInstalled.contains(bundleId)) return true;

        BundleLoader loader = mBundles.get(bundleId);
        if (loader == null) {
            loader = new BundleLoader(mContext, bundleId);
            mBundles.put(bundleId, loader);
        }

        boolean forceEmbedded = mForceEmbeddedBundleIds.contains(bundleId);
        boolean ok = loader.install(
                (bytes, version, flags) -> nativeLoadBundle(mNativePtr, bundleId, bytes, version, flags),
                forceEmbedded);
        if (ok) mInstalled.add(bundleId);
        return ok;
    }

    /**
     * allOk ANDs each result, so with the single "core" entry the flag simply mirrors whether core
     * installed.
     */
    private void installEagerBundles() {
        if (mEagerBundlesInstalled) return;

        boolean allOk = true;

        for (String bundleId : EAGER_BUNDLES) {
            boolean ok = installBundle(bundleId);
            allOk &= ok;
        }
        mEagerBundlesInstalled = allOk;
        Objects.toString(mInstalled);
    }


    /**
     * Reads the active version from VersionStore rather than from the native side, and returns 0
     * before init has stored a context.
     */
    public long getInstalledBundleVersionCode(String bundleId) {
        if (mContext == null) {
            return 0L;
        }
        return VersionStore.getInstance(mContext).getActiveVersion(bundleId);
    }

    public boolean isBundleInstalled(String bundleId) {
        return mInstalled.contains(bundleId);
    }

    /**
     * Returns null while no native runtime exists or the bundle has not been installed; otherwise
     * the native side returns the asset bytes.
     */
    public byte[] readBundleAsset(String bundleId, String path) {
        if (mNativePtr == 0 || !mInstalled.contains(bundleId)) return null;
        return nativeBundleReadAsset(mNativePtr, bundleId, path);
    }


    /**
     * Precondition failures call onError synchronously on the caller's thread, while success and
     * native failures are posted to the main thread. A module already registered under the same
     * name is returned without loading the bundle again, even if it came from a different bundle
     * or entry.
     */
    public void loadModuleFromBundle(String bundleId, String entry, String moduleName, ModuleLoadCallback callback) {
        if (!mInitialized) {
            if (callback != null) {
                callback.onError(new IllegalStateException("Runtime not initialized"));
            }
            return;
        }
        if (!mInstalled.contains(bundleId)) {
            if (callback != null) {
                callback.onError(new IllegalStateException("Bundle not installed: " + bundleId));
            }
            return;
        }
        WasmModule existing = getModule(moduleName);
        if (existing != null) {
            if (callback != null) {
                mMainHandler.post(() -> callback.onSuccess(existing));
            }
            return;
        }
        // The runtime queue is a single thread, so the async step's second getModule check sees
        // any registration made by an earlier queued load with the same name.
        boolean queued = runOnRuntimeQueue(
                () -> loadBundledModuleAsync(this, moduleName, callback, bundleId, entry));
        if (!queued && callback != null) {
            callback.onError(new IllegalStateException("Runtime queue unavailable"));
        }
    }

    /**
     * Unlike loadModuleFromBundle, this reads the whole asset on the caller's thread before
     * queuing. A missing or unreadable asset is therefore reported through onError synchronously,
     * with the original IOException.
     */
    public void loadSecurityModuleFromAsset(String assetPath, String moduleName, ModuleLoadCallback callback) {
        if (!mInitialized) {
            if (callback != null) {
                callback.onError(new IllegalStateException("Runtime not initialized"));
            }
            return;
        }
        if (assetPath == null || assetPath.length() == 0 || moduleName == null || moduleName.length() == 0) {
            if (callback != null) {
                callback.onError(new IllegalArgumentException("assetPath/moduleName is empty"));
            }
            return;
        }

        WasmModule existing = getModule(moduleName);
        if (existing != null) {
            if (callback != null) {
                mMainHandler.post(() -> callback.onSuccess(existing));
            }
            return;
        }

        final byte[] bytes;
        try {
            bytes = readAsset(assetPath);
        } catch (IOException e) {
            if (callback != null) {
                callback.onError(e);
            }
            return;
        }

        boolean queued = runOnRuntimeQueue(
                () -> loadSecurityModuleAsync(this, moduleName, callback, bytes, assetPath));
        if (!queued && callback != null) {
            callback.onError(new IllegalStateException("Runtime queue unavailable"));
        }
    }

    /**
     * Runs on the runtime queue. It repeats the registry check so that two loads of the same name
     * queued back to back create only one native module. A returned handle of 0, or any Throwable,
     * becomes a RuntimeException posted to the main thread, and the module is registered only
     * after a non-zero handle.
     */
    public static void loadSecurityModuleAsync(DirichletRuntime runtime, String moduleName,
                                               ModuleLoadCallback callback, byte[] bytes, String assetPath) {
        try {
            WasmModule existing = runtime.getModule(moduleName);
            if (existing != null) {
                if (callback != null) {
                    runtime.mMainHandler.post(() -> callback.onSuccess(existing));
                }
                return;
            }
            long modPtr = runtime.nativeLoadSecurityModule(runtime.mNativePtr, bytes, moduleName);
            if (modPtr == 0) {
                if (callback != null) {
                    runtime.mMainHandler.post(
                            () -> callback.onError(
                                    new RuntimeException("nativeLoadSecurityModule failed: " + assetPath)));
                }
                return;
            }
            WasmModule module = new WasmModule(moduleName, modPtr);
            runtime.mModules.register(moduleName, module);
            if (callback != null) {
                runtime.mMainHandler.post(() -> callback.onSuccess(module));
            }
        } catch (Throwable e) {
            if (callback != null) {
                runtime.mMainHandler.post(
                        () -> callback.onError(
                                new RuntimeException("nativeLoadSecurityModule failed: " + assetPath, e)));
            }
        }
    }

    /**
     * Same flow as loadSecurityModuleAsync, but the native side builds the module from an
     * installed bundle's entry, and error messages carry "bundleId:entry".
     */
    public static void loadBundledModuleAsync(DirichletRuntime runtime, String moduleName,
                                              ModuleLoadCallback callback,
                                              String bundleId, String entry) {
        try {
            WasmModule existing = runtime.getModule(moduleName);
            if (existing != null) {
                if (callback != null) {
                    runtime.mMainHandler.post(() -> callback.onSuccess(existing));
                }
                return;
            }
            long modPtr = runtime.nativeLoadModuleFromBundle(runtime.mNativePtr, bundleId, entry, moduleName);
            if (modPtr == 0) {
                if (callback != null) {
                    runtime.mMainHandler.post(
                            () -> callback.onError(
                                    new RuntimeException("nativeLoadModuleFromBundle failed: "
                                            + bundleId + ":" + entry)));
                }
                return;
            }
            WasmModule module = new WasmModule(moduleName, modPtr);
            runtime.mModules.register(moduleName, module);
            if (callback != null) {
                runtime.mMainHandler.post(() -> callback.onSuccess(module));
            }
        } catch (Throwable e) {
            if (callback != null) {
                runtime.mMainHandler.post(
                        () -> callback.onError(
                                new RuntimeException("nativeLoadModuleFromBundle failed: "
                                        + bundleId + ":" + entry, e)));
            }
        }
    }

    /**
     * Reads the handle into a local once, so the zero check and the native call use the same
     * value.
     */
    private void dispatchEvent(int event, int[] args, String payload) {
        long nativePtr = mNativePtr;
        if (nativePtr != 0) {
            nativeDispatchEvent(nativePtr, event, args, payload);
        }
    }

    /**
     * The registry entry is removed under its lock first; the native unload then runs outside the
     * lock. The module is marked unloaded before the native side frees it, and unknown names are
     * ignored.
     */
    public void unloadModule(String name) {
        WasmModule module;
        synchronized (mModules) {
            module = mModules.modules.remove(name);
        }
        if (module != null && mNativePtr != 0) {
            module.markUnloaded();
            nativeUnloadModule(mNativePtr, name);
        }
    }

    /**
     * The native runtime is freed first, then the host API is released and every registry is
     * emptied. The queue thread is stopped last, and clearing both flags lets a later init start
     * over. mContext and the force-embedded set are kept.
     */
    public synchronized void destroy() {
        if (mNativePtr != 0) {
            nativeDestroy(mNativePtr);
            mNativePtr = 0;
        }
        if (mHostAPI != null) {
            mHostAPI.release();
            mHostAPI = null;
        }
        mSurfaceSessions.removeAll();
        mModules.clear();
        mInstalled.clear();
        mBundles.clear();
        synchronized (mInstances) {
            mInstances.clear();
        }
        synchronized (mCallbackMap) {
            mCallbackMap.clear();
        }
        stopRuntimeQueue();
        mInitialized = false;
        mEagerBundlesInstalled = false;
    }


    public boolean isInitialized() {
        return mInitialized;
    }

    /**
     * True only when init succeeded and the "core" bundle is installed.
     */
    public boolean isReady() {
        return mInitialized && mNativePtr != 0 && mInstalled.contains("core");
    }

    /**
     * The renderer is captured before removal, because the removed session can no longer be found.
     * Overlay and video cleanup run only if a session was actually removed.
     */
    public void destroySurfaceSessionFromActivity(int surfaceId) {
        SurfaceSession session = mSurfaceSessions.find(surfaceId);
        Renderer renderer = session != null ? session.getRenderer() : null;
        SurfaceSession removed = mSurfaceSessions.remove(surfaceId, false);
        if (removed == null) {
            return;
        }

        if (mHostAPI != null) {
            mHostAPI.releaseOverlaysForSurface(surfaceId, renderer);
            mHostAPI.releaseVideosForSurface(surfaceId, renderer);
        }
    }

    public SessionRegistry surfaceSessions() {
        return mSurfaceSessions;
    }

    /**
     * When a host API exists it handles the whole teardown; only without one is the session
     * removed straight from the registry.
     */
    public void destroySurfaceSession(int surfaceId) {
        if (mHostAPI != null) {
            mHostAPI.surfaceDestroy(surfaceId);
            return;
        }

        mSurfaceSessions.remove(surfaceId, true);
    }

    /**
     * Returns -1 for a negative instance id or a null module; otherwise it returns the new session
     * id. The id is allocated, stored and added to the instance's group inside one lock. Example:
     * with nextId at 5, the session gets id 5 and nextId becomes 6.
     */
    public int createSurfaceSession(int instanceId,
                                    WasmModule module,
                                    Object surface,
                                    String surfaceName,
                                    BaseAdActivity.AdState options,
                                    AdSurfaceListener listener) {
        SessionRegistry registry = mSurfaceSessions;
        if (instanceId < 0 || module == null) {
            return -1;
        }
        int sessionId;
        synchronized (registry.lock) {
            // session ids wrap around to 1 once the counter is exhausted
            if (registry.nextId == Integer.MAX_VALUE) {
                // Integer.MAX_VALUE itself is never handed out, so ids stay positive and -1 stays
                // free as the failure value.
                registry.nextId = 1;
            }
            sessionId = registry.nextId;
            registry.nextId = sessionId + 1;
            SurfaceSession session = new SurfaceSession(sessionId, instanceId, module, surface, surfaceName,
                    options, listener);
            registry.sessions.put(sessionId, session);
            List<Integer> instanceSessions = registry.groupIds.get(instanceId);
            if (instanceSessions == null) {
                instanceSessions = new ArrayList<>();
                registry.groupIds.put(instanceId, instanceSessions);
            }
            instanceSessions.add(sessionId);
        }
        return sessionId;
    }

    /**
     * Needs a session that findActive returns. It returns true whenever such a session and a
     * renderer exist, even if the session closed in the meantime and the renderer was not stored.
     */
    public boolean attachSurfaceRenderer(int surfaceId, Renderer renderer) {
        SurfaceSession session = mSurfaceSessions.findActive(surfaceId);
        if (session == null || renderer == null) {
            return false;
        }
        synchronized (session.lock) {
            if (!session.closed) {
                session.renderer = renderer;
            }
        }
        return true;
    }

    /**
     * The session's renderer is cleared only if it is the one being detached, so a stale detach
     * cannot drop a newer renderer. Overlay and video release still runs for the given renderer
     * either way.
     */
    public void detachSurfaceRenderer(int surfaceId, Renderer renderer) {
        SurfaceSession session = mSurfaceSessions.find(surfaceId);
        if (session != null) {
            synchronized (session.lock) {
                if (session.renderer == renderer) {
                    session.renderer = null;
                }
            }
        }

        if (mHostAPI != null) {
            mHostAPI.releaseOverlaysForSurface(surfaceId, renderer);
            mHostAPI.releaseVideosForSurface(surfaceId, renderer);
        }
    }

    public boolean dispatchSurfaceCallback(int surfaceId, String eventName, String callbackData) {
        return mSurfaceSessions.dispatchEvent(surfaceId, eventName, callbackData);
    }

    public void pauseAllVideos() {
        if (mHostAPI != null) {
            mHostAPI.pauseAllVideos();
        }
    }

    public void resumeAllVideos() {
        if (mHostAPI != null) {
            mHostAPI.resumeAllVideos();
        }
    }

    /**
     * Passes a null Activity to the full overload.
     */
    public void registerAdSurface(int instanceId, WasmModule module, Object surface, AdSurfaceListener listener) {
        registerAdSurface(instanceId, module, surface, listener, null);
    }

    public void registerAdSurface(int instanceId, WasmModule module, Object surface, AdSurfaceListener listener,
                                  Activity activity) {
        if (mHostAPI != null) {
            mHostAPI.registerAdSurface(instanceId, module, surface, listener, activity);
        }
    }

    public void unregisterAdSurface(int instanceId) {
        if (mHostAPI != null) {
            mHostAPI.unregisterAdSurface(instanceId);
        }
    }

    /**
     * Sends event 4 with the surface id and the directory path as the payload; the path-only
     * overload uses surface id -1.
     */
    public void setDownloadFilePath(int surfaceId, String tempDirectoryPath) {
        dispatchEvent(4, new int[]{surfaceId}, tempDirectoryPath);
    }

    public void setDownloadFilePath(String tempDirectoryPath) {
        setDownloadFilePath(-1, tempDirectoryPath);
    }

    public void triggerDestroy() {
        dispatchEvent(8, null, null);
    }

    /**
     * Uses resource id -1 when none is given.
     */
    public void triggerDownloadEvent(int eventType, int progress, int total, int payloadLength) {
        triggerDownloadEvent(eventType, progress, total, payloadLength, -1);
    }

    /**
     * The array order differs from the parameter order: param2 goes to index 0 and eventType to
     * index 3. This matters because the three-argument overload puts eventType at index 0.
     */
    public void triggerInteractionEvent(int eventType, int param1, int param2, int playbackState, int errorCode) {
        dispatchEvent(16, new int[]{param2, playbackState, errorCode, eventType, param1}, null);
    }

    /**
     * Fills the array as eventType, progress, total, payloadLength, resourceId.
     */
    public void triggerDownloadEvent(int eventType, int progress, int total, int payloadLength, int resourceId) {
        dispatchEvent(3, new int[]{eventType, progress, total, payloadLength, resourceId}, null);
    }

    /**
     * Sends a three-element array in parameter order, under the same event code as the
     * five-argument overload.
     */
    public void triggerInteractionEvent(int eventType, int playbackState, int errorCode) {
        dispatchEvent(16, new int[]{eventType, playbackState, errorCode}, null);
    }

    /**
     * The pause, resume and destroy overloads share event codes 6, 7 and 8 and differ only in the
     * array: null, [instanceId], or [instanceId, surfaceId].
     */
    public void triggerPause() {
        dispatchEvent(6, null, null);
    }

    public void triggerResume() {
        dispatchEvent(7, null, null);
    }

    public void triggerDestroy(int instanceId) {
        dispatchEvent(8, new int[]{instanceId}, null);
    }

    public void triggerPause(int instanceId) {
        dispatchEvent(6, new int[]{instanceId}, null);
    }

    public void triggerResume(int instanceId) {
        dispatchEvent(7, new int[]{instanceId}, null);
    }

    public void triggerDestroy(int instanceId, int surfaceId) {
        dispatchEvent(8, new int[]{instanceId, surfaceId}, null);
    }

    public void triggerPause(int instanceId, int surfaceId) {
        dispatchEvent(6, new int[]{instanceId, surfaceId}, null);
    }

    public void triggerResume(int instanceId, int surfaceId) {
        dispatchEvent(7, new int[]{instanceId, surfaceId}, null);
    }

    /**
     * Shares event 1 with triggerCallbackWithCoords; -1 fills both coordinate slots so the array
     * is always three long.
     */
    public void triggerCallback(int callbackId, String data) {
        dispatchEvent(1, new int[]{callbackId, -1, -1}, data);
    }

    public void triggerCallbackWithCoords(int callbackId, int x, int y) {
        dispatchEvent(1, new int[]{callbackId, x, y}, null);
    }

    /**
     * Example: a frameTime of 0x100000002 gives the words 2 and 1, and -1 gives -1 and -1. Masking
     * after the arithmetic shift keeps only the upper 32 bits.
     */
    public void triggerAnimationFrameCallback(int callbackId, long frameTime) {
        // the 64-bit frame time is passed as low and high 32-bit words
        dispatchEvent(2, new int[]{callbackId, (int) (frameTime & 0xffffffffL), (int) (frameTime >> 32 & 0xffffffffL)},
                null);
    }

    public void triggerTimer(int timerId) {
        dispatchEvent(5, new int[]{timerId}, null);
    }

    public void triggerActivityResult(int requestCode, int resultCode, String data) {
        dispatchEvent(9, new int[]{requestCode, resultCode}, data);
    }

    public void triggerNewIntent(String intentData) {
        dispatchEvent(10, null, intentData);
    }

    public void triggerPermissionResult(int requestCode, String permissionResult) {
        dispatchEvent(11, new int[]{requestCode}, permissionResult);
    }

    /**
     * The boolean travels as 1 or 0 because the native side receives only an int array.
     */
    public void triggerWindowFocusChanged(int focusState, int pipState, boolean shouldPause) {
        dispatchEvent(12, new int[]{focusState, pipState, shouldPause ? 1 : 0}, null);
    }

    public void triggerConfigurationChanged(int orientation, int screenWidth, int screenHeight) {
        dispatchEvent(13, new int[]{orientation, screenWidth, screenHeight}, null);
    }


    public void triggerMemoryPressure(int memoryPressureLevel) {
        dispatchEvent(14, new int[]{memoryPressureLevel}, null);
    }

    /**
     * Sends eleven ints: the nine parameters before eventTime in order, followed by eventTime
     * split into low and high words the same way as in triggerAnimationFrameCallback.
     */
    public void triggerTouch(int instanceId, int surfaceId, int action, int pointerId, int x, int y,
                             int rawX, int rawY, int pointerCount, long eventTime) {
        // the 64-bit event time is passed as low and high 32-bit words
        dispatchEvent(15,
                new int[]{instanceId, surfaceId, action, pointerId, x, y, rawX, rawY, pointerCount,
                        (int) (eventTime & 0xffffffffL), (int) (eventTime >> 32 & 0xffffffffL)},
                null);
    }

    public void triggerOverlayDismiss(int instanceId, int surfaceId, int overlayId) {
        dispatchEvent(17, new int[]{instanceId, surfaceId, overlayId}, null);
    }

    /**
     * Locks on the registry object itself, the same monitor that unloadModule takes.
     */
    public WasmModule getModule(String name) {
        synchronized (mModules) {
            return mModules.modules.get(name);
        }
    }

    public NativeCallback getCallbackForInstance(int instanceId) {
        synchronized (mCallbackMap) {
            return mCallbackMap.get(instanceId);
        }
    }

    public void registerCallback(int instanceId, NativeCallback callback) {
        synchronized (mCallbackMap) {
            mCallbackMap.put(instanceId, callback);
        }
    }

    public void unregisterCallback(int instanceId) {
        synchronized (mCallbackMap) {
            mCallbackMap.remove(instanceId);
        }
    }

    /**
     * The instance and its callback go into two maps under two separate locks, so another thread
     * can briefly see one map updated before the other. A later registerCallback for the same id
     * replaces the callback.
     */
    public void retainInstance(WasmInstance instance) {
        int instanceId = instance.instanceId;
        synchronized (mInstances) {
            mInstances.put(instanceId, instance);
        }
        synchronized (mCallbackMap) {
            mCallbackMap.put(instanceId, instance.callback);
        }
    }

    /**
     * Both maps are cleared before the host API tears down the instance's surfaces and ad surface
     * registration. Ids that were never retained are ignored.
     */
    public void releaseInstance(int instanceId) {
        synchronized (mInstances) {
            mInstances.remove(instanceId);
        }
        synchronized (mCallbackMap) {
            mCallbackMap.remove(instanceId);
        }
        if (mHostAPI != null) {
            mHostAPI.destroySurfacesForInstance(instanceId);
            mHostAPI.unregisterAdSurface(instanceId);
        }
    }

    public boolean isInstanceLive(int instanceId) {
        synchronized (mInstances) {
            return mInstances.get(instanceId) != null;
        }
    }

    /**
     * Returns false for a null task or before init; otherwise it returns Handler.post's result,
     * which is false if the looper is quitting. Each task is wrapped so a Throwable is reported to
     * the tracker instead of reaching the queue thread's looper.
     */
    public boolean runOnRuntimeQueue(Runnable runnable) {
        if (runnable == null || !mInitialized) {
            return false;
        }
        Handler handler = ensureRuntimeQueueHandler();
        return handler.post(() -> {
            try {
                runnable.run();
            } catch (Throwable throwable) {
                trackRuntimeQueueThrowable(throwable);
            }
        });
    }

    /**
     * Compares loopers under the queue lock, so the answer is false after stopRuntimeQueue has
     * cleared the thread.
     */
    public boolean isOnRuntimeQueue() {
        synchronized (mRuntimeQueueLock) {
            return mRuntimeQueueThread != null
                    && Looper.myLooper() == mRuntimeQueueThread.getLooper();
        }
    }

    public int liveInstanceCount() {
        synchronized (mInstances) {
            return mInstances.size();
        }
    }

    /**
     * Reads the whole asset into memory in 16 KiB chunks. try-with-resources closes the stream on
     * success and on error.
     */
    private byte[] readAsset(String assetPath) throws IOException {
        try (InputStream in = mContext.getAssets().open(assetPath)) {
            byte[] buffer = new byte[16 * 1024];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int c;
            while ((c = in.read(buffer)) != -1) {
                baos.write(buffer, 0, c);
            }
            return baos.toByteArray();
        }
    }


    /**
     * Creates the thread on first use and again whenever the previous one is no longer alive. The
     * thread and its handler are always replaced together under the lock.
     */
    private Handler ensureRuntimeQueueHandler() {
        synchronized (mRuntimeQueueLock) {
            if (mRuntimeQueueThread == null || !mRuntimeQueueThread.isAlive()) {
                mRuntimeQueueThread = new HandlerThread("dirichlet-wasm-runtime");
                mRuntimeQueueThread.start();
                mRuntimeQueueHandler = new Handler(mRuntimeQueueThread.getLooper());
            }
            return mRuntimeQueueHandler;
        }
    }

    /**
     * The fields are cleared under the lock, but quitSafely runs outside it. Messages already due
     * when it is called still run, later delayed ones are dropped, and the next runOnRuntimeQueue
     * starts a fresh thread.
     */
    private void stopRuntimeQueue() {
        HandlerThread thread;
        synchronized (mRuntimeQueueLock) {
            thread = mRuntimeQueueThread;
            mRuntimeQueueThread = null;
            mRuntimeQueueHandler = null;
        }
        if (thread != null) {
            thread.quitSafely();
        }
    }


    /**
     * Any failure while reporting is swallowed, so the runnable wrapper in runOnRuntimeQueue never
     * throws.
     */
    private void trackRuntimeQueueThrowable(Throwable throwable) {
        try {
            HashMap<String, String> extra = new HashMap<>();
            extra.put("error_source", "wasm_runtime_queue");
            extra.put("error_type", "java_throwable");
            AdTracker.getInstance().trackInternalError(
                    "wasm_runtime_queue_task_failed", throwable, extra);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Implemented by callers of the two load methods. onSuccess always arrives on the main thread,
     * while onError can also come synchronously on the caller's thread when a precondition fails.
     */
    public interface ModuleLoadCallback {

        void onSuccess(WasmModule module);

        void onError(Exception e);
    }
}
