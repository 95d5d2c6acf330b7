/*
 * Wraps one instance created inside a WasmModule, identified by the positive id that
 * ad_create_instance returns, and registers it with DirichletRuntime through retainInstance.
 * create hands back only a weak reference. destroy tears the instance down once by calling
 * ad_destroy_instance and then releasing its registry entry.
 */
package com.tapsdk.tapad.internal.runtime;

import java.lang.ref.WeakReference;

public final class WasmInstance {

    public final int instanceId;
    public final WasmModule module;
    public final DirichletRuntime.NativeCallback callback;
    public boolean disposed;

    /**
     * Null arguments, a call that throws and an id of zero or below all give a weak reference to
     * null rather than an exception.
     */
    public static WeakReference<WasmInstance> create(WasmModule module, DirichletRuntime.NativeCallback callback) {
        if (module == null || callback == null) {
            return new WeakReference<>(null);
        }

        int instanceId;
        try {
            instanceId = module.callIntSync("ad_create_instance");
        } catch (Throwable ignored) {
            return new WeakReference<>(null);
        }

        if (instanceId <= 0) {
            return new WeakReference<>(null);
        }

        WasmInstance instance = new WasmInstance(instanceId, module, callback);
        DirichletRuntime.getInstance().retainInstance(instance);
        return new WeakReference<>(instance);
    }

    public WasmInstance(int instanceId, WasmModule module, DirichletRuntime.NativeCallback callback) {
        this.instanceId = instanceId;
        this.module = module;
        this.callback = callback;
    }

    /**
     * Synchronized on the disposed flag, so repeated or concurrent calls run the teardown only
     * once.
     */
    public final synchronized void destroy() {
        if (disposed) {
            return;
        }
        disposed = true;

        try {
            module.callVoid("ad_destroy_instance", instanceId);
        } catch (Throwable ignored) {
            // Native destroy failure is ignored; registry cleanup still runs.
        }

        DirichletRuntime.getInstance().releaseInstance(instanceId);
    }

    public final synchronized boolean isDisposed() {
        return disposed;
    }
}
