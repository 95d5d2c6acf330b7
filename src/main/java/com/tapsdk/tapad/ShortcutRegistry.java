package com.tapsdk.tapad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The shortcut pin requests waiting for the launcher, by shortcut id; whoever removes one delivers its result, save the
 * caller's own end (ShortcutPinCallback) and a newer request for the same id, which takes over the wait.
 */
public final class ShortcutRegistry {
    public static final ConcurrentHashMap<String, PendingRequest> pendingRequests = new ConcurrentHashMap<>();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static final class PendingRequest {
        public final Context context;
        public volatile ShortcutCallback callback;
        public volatile Runnable timeoutRunnable;
        public volatile boolean receiverRegistered;
        public volatile BroadcastReceiver pinReceiver;

        public PendingRequest(Context context, ShortcutCallback callback) {
            this.context = context;
            this.callback = callback;
        }
    }
}
