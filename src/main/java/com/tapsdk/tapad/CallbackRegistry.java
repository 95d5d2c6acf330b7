package com.tapsdk.tapad;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

/** Callbacks waiting for a Wi-Fi connection; DownloadTracker tells each once, then drops it. */
public final class CallbackRegistry {
    public interface WifiListener {
        void onWifiConnected();
    }

    private static final CallbackRegistry INSTANCE = new CallbackRegistry();
    public final CopyOnWriteArrayList<WeakReference<WifiListener>> callbacks = new CopyOnWriteArrayList<>();

    public static CallbackRegistry getInstance() {
        return INSTANCE;
    }
}
