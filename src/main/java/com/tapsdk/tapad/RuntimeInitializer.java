package com.tapsdk.tapad;

import android.content.Context;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;

/**
 * Starts the ad runtime once per process before the first wasm reward load (TapAdNativeImpl). The
 * runtime itself stays uninitialised when its native engine is absent; initialized only says the
 * attempt was made.
 */
public final class RuntimeInitializer {
    private static final RuntimeInitializer INSTANCE = new RuntimeInitializer();

    public volatile boolean initialized;

    public static RuntimeInitializer getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        if (initialized) return;
        initialized = true;
        DirichletRuntime.getInstance().init(context);
    }
}
