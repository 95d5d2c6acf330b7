package com.tapsdk.tapad;

import android.content.Context;

/**
 * Whether the dynamic (wasm) runtime may be used, from the "dirichlet_runtime_enable" parameter;
 * refreshed whenever a new global config was taken.
 */
public final class RuntimeController {
    private static final RuntimeController INSTANCE = new RuntimeController();
    public volatile boolean enabled;

    public static RuntimeController getInstance() {
        return INSTANCE;
    }

    public void refresh(Context context) {
        enabled = RemoteConfig.get("dirichlet_runtime_enable", Integer.class, 0) == 1;
    }
}
