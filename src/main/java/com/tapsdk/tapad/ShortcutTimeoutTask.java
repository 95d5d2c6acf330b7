/*
 * Timeout step for a pending pinned-shortcut request. It acts only if the registry still maps the
 * shortcut id to the same PendingRequest. In that case it checks whether the shortcut got pinned
 * anyway and builds a success or cancelled-or-timeout result. It then removes the entry, cancels
 * its timer and unregisters its pin receiver before handing the result to the callback on the main
 * thread.
 */
package com.tapsdk.tapad;

import android.os.Looper;

/**
 * 超时任务
 */
public final class ShortcutTimeoutTask implements Runnable {
    public final String shortcutId;
    public final ShortcutRegistry.PendingRequest pendingRequest;
    public final String requestId;

    public ShortcutTimeoutTask(String shortcutId, ShortcutRegistry.PendingRequest pendingRequest, String requestId) {
        this.shortcutId = shortcutId;
        this.pendingRequest = pendingRequest;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        ShortcutRegistry.PendingRequest current = ShortcutRegistry.pendingRequests.get(shortcutId);
        // An identity check, so a stale task left from an earlier request for the same id exits
        // without touching the newer entry.
        if (current != pendingRequest) {
            return;
        }
        boolean pinned = ShortcutSupport.isShortcutPinned(pendingRequest.context, requestId);
        ShortcutResult result = new ShortcutResult(
                requestId,
                pinned ? ResultStatus.SUCCESS : ResultStatus.CANCELLED_OR_TIMEOUT,
                pinned ? ResultSource.PINNED_SHORTCUTS_QUERY : ResultSource.TIMEOUT,
                pinned,
                pinned
                        ? "Shortcut was found in pinned shortcuts after timeout."
                        : "No launcher callback was received before timeout."
        );
        // Cleanup and delivery happen only when this remove returns the entry, so a request that
        // another path has already removed gets no second result here.
        ShortcutRegistry.PendingRequest removed = ShortcutRegistry.pendingRequests.remove(shortcutId);
        if (removed != null) {
            ShortcutCallback callback = removed.callback;
            if (removed.timeoutRunnable != null) {
                ShortcutRegistry.mainHandler.removeCallbacks(removed.timeoutRunnable);
                removed.timeoutRunnable = null;
            }
            if (removed.receiverRegistered && removed.pinReceiver != null) {
                // Unregister failures are swallowed, and the receiver fields are cleared either
                // way.
                try {
                    removed.context.unregisterReceiver(removed.pinReceiver);
                } catch (Throwable ignored) {
                }
                removed.receiverRegistered = false;
                removed.pinReceiver = null;
            }
            // The callback is cleared from the request before being called, so the request no
            // longer holds a reference to it.
            removed.callback = null;
            if (callback != null) {
                // Delivered directly on the main thread, otherwise posted to the main handler, so
                // callbacks always run on the main looper.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    callback.onResult(result);
                } else {
                    ShortcutRegistry.mainHandler.post(new ShortcutDeliverResultTask(callback, result));
                }
            }
        }
    }
}
