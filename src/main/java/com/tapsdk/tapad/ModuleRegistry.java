package com.tapsdk.tapad;

import com.tapsdk.tapad.internal.runtime.WasmModule;

import java.util.HashMap;
import java.util.Map;

/**
 * The runtime's loaded wasm modules by name. DirichletRuntime reads and changes {@link #modules}
 * under this object's monitor.
 */
public final class ModuleRegistry {
    public final Map<String, WasmModule> modules = new HashMap<>();

    public synchronized void register(String name, WasmModule module) {
        modules.put(name, module);
    }

    /** Marks every module unloaded and forgets them (the native runtime is gone). */
    public synchronized void clear() {
        for (WasmModule module : modules.values()) {
            module.markUnloaded();
        }
        modules.clear();
    }
}
