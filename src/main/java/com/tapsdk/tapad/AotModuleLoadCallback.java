package com.tapsdk.tapad;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.WasmModule;

/**
 * Load callback of the precompiled module: it goes on to preparation; if it cannot be loaded the
 * portable module.wasm is tried instead.
 */
public final class AotModuleLoadCallback implements DirichletRuntime.ModuleLoadCallback {
    public final RewardVideoAdController controller;
    public final DirichletRuntime runtime;
    public final String entry;

    public AotModuleLoadCallback(RewardVideoAdController controller, DirichletRuntime runtime, String entry) {
        this.controller = controller;
        this.runtime = runtime;
        this.entry = entry;
    }

    @Override
    public void onSuccess(WasmModule module) {
        controller.scheduleWasmPrepare(runtime, module);
    }

    @Override
    public void onError(Exception e) {
        runtime.loadModuleFromBundle("core", "module.wasm", "reward_ad", new WasmModuleLoadCallback(controller, runtime));
    }
}
