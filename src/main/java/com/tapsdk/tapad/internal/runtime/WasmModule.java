package com.tapsdk.tapad.internal.runtime;

/**
 * Java handle of a module loaded into the native runtime (the {@code dirichlet} library that
 * DirichletRuntime loads). The exports are called by name through the two natives; without the
 * engine nothing is ever loaded, so no handle is made.
 */
public final class WasmModule {
    public final String name;
    public final long ptr;
    private volatile boolean unloaded;

    public WasmModule(String name, long ptr) {
        this.name = name;
        this.ptr = ptr;
    }

    private static native boolean nativeHasFunction(long ptr, String function);

    private static native int nativeCall(long ptr, String function, Object[] args);

    public void markUnloaded() {
        unloaded = true;
    }

    public boolean isLoaded() {
        return !unloaded && ptr != 0;
    }

    public boolean hasFunction(String function) {
        return isLoaded() && nativeHasFunction(ptr, function);
    }

    public int callIntSync(String function, Object... args) {
        if (!isLoaded()) throw new IllegalStateException("Module not loaded: " + name);
        return nativeCall(ptr, function, args);
    }

    public void callVoidSync(String function, Object... args) {
        callIntSync(function, args);
    }

    /** On the runtime queue the call runs at once, from any other thread it is queued there. */
    public void callVoid(String function, Object... args) {
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        if (runtime.isOnRuntimeQueue()) {
            callVoidSync(function, args);
        } else {
            runtime.runOnRuntimeQueue(() -> callVoidSync(function, args));
        }
    }
}
