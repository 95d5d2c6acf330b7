/*
 * Connects a DirichletRuntime module load to a RewardVideoAdController: a loaded WasmModule is
 * handed with the runtime to scheduleWasmPrepare, and a load failure goes to fail.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.WasmModule;

public final class WasmModuleLoadCallback implements DirichletRuntime.ModuleLoadCallback {
    public final RewardVideoAdController callback;
    /**
     * Kept so the success path can pair the loaded module with the runtime that produced it.
     */
    public final DirichletRuntime runtime;

    public WasmModuleLoadCallback(RewardVideoAdController callback, DirichletRuntime runtime) {
        this.callback = callback;
        this.runtime = runtime;
    }

    @Override
    public final void onSuccess(WasmModule module) {
        this.callback.scheduleWasmPrepare(this.runtime, module);
    }

    @Override
    public final void onError(Exception e) {
        this.callback.fail(e);
    }
}
