package com.tapsdk.tapad;

import com.tapsdk.tapad.internal.runtime.Renderer;
import com.tapsdk.tapad.internal.runtime.WasmModule;
import com.tapsdk.tapad.internal.runtime.plugin.stub.BaseAdActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * One ad surface of a wasm instance: what the activity showing it needs (module, request context,
 * render method, window state), the renderer attached to it and the screens listening to it.
 * Fields are read and written under {@link #lock}.
 */
public final class SurfaceSession {
    public final int surfaceId;
    public final int instanceId;
    /** The session registry groups surfaces by their instance. */
    public final int groupId;
    public final int bindingId;
    public final WasmModule wasmModule;
    public final Object requestContext;
    public final String renderMethod;
    public final BaseAdActivity.AdState adState;
    public final AdSurfaceListener listener;
    public final Object lock = new Object();
    public boolean closed;
    public Renderer renderer;
    public final List<WeakReference<TaskListener>> listeners = new ArrayList<>();

    public SurfaceSession(int surfaceId, int instanceId, WasmModule wasmModule, Object requestContext,
                          String renderMethod, BaseAdActivity.AdState adState, AdSurfaceListener listener) {
        this.surfaceId = surfaceId;
        this.instanceId = instanceId;
        this.groupId = instanceId;
        this.bindingId = instanceId;
        this.wasmModule = wasmModule;
        this.requestContext = requestContext;
        this.renderMethod = renderMethod;
        this.adState = adState;
        this.listener = listener;
    }

    public Renderer getRenderer() {
        synchronized (lock) {
            return renderer;
        }
    }

    public boolean isActive() {
        synchronized (lock) {
            return !closed;
        }
    }

    public void close() {
        synchronized (lock) {
            closed = true;
            renderer = null;
        }
    }

    /** A screen showing the surface (BaseAdActivity). */
    public interface TaskListener {

        boolean isActivityGone();

        void onSurfaceFinishRequested();

        void forwardBridgeEvent(String method, String params);
    }
}
