/*
 * Receives the result of a module load, puts either the module or the error into a shared
 * AtomicReference, and then releases a CountDownLatch so that a thread blocked in await can read
 * the outcome. Each callback sets one of the two references.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.WasmModule;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public final class ModuleLoadHandler implements DirichletRuntime.ModuleLoadCallback {
    public final AtomicReference moduleRef;
    public final CountDownLatch loadLatch;
    public final AtomicReference errorRef;

    public ModuleLoadHandler(AtomicReference moduleRef, CountDownLatch loadLatch, AtomicReference errorRef) {
        this.moduleRef = moduleRef;
        this.loadLatch = loadLatch;
        this.errorRef = errorRef;
    }

    @Override
    public final void onError(Exception e) {
        // The reference is set before countDown, so a thread that returns from await sees the
        // stored value.
        errorRef.set(e);
        loadLatch.countDown();
    }

    @Override
    public final void onSuccess(WasmModule wasmModule) {
        moduleRef.set(wasmModule);
        loadLatch.countDown();
    }
}
