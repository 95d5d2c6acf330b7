/*
 * Keeps one pending request per shortcut id in ShortcutRegistry; the receiver, the timeout task
 * and the returned ShortcutPinCallback each end it with remove(id, pending), which only the
 * current entry can win. finish delivers only after winning that remove and clears the callback
 * first, so it delivers at most once. The receiver and the timeout are set up before the system
 * call, so a confirmation that arrives early still finds its request.
 */
package com.tapsdk.tapad;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

/**
 * Pins a shortcut through the platform's ShortcutManager and reports its end once to the callback: the launcher's
 * confirmation (a broadcast to this app), or, after the options' timeout, a look at the pinned shortcuts
 * (ShortcutTimeoutTask). The ShortcutPinCallback it returns stops the wait without a result.
 */
public final class ShortcutSupport {
    /**
     * Each request listens on this action plus "." and its id, so confirmations for different ids
     * never reach each other's receiver.
     */
    static final String ACTION_PINNED = "com.tapsdk.tapad.action.SHORTCUT_PINNED";

    public static boolean isPinShortcutSupported(Context context) {
        // False below API 26 or with a null context.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context == null) return false;
        ShortcutManager manager = context.getSystemService(ShortcutManager.class);
        return manager != null && manager.isRequestPinShortcutSupported();
    }

    public static boolean isShortcutPinned(Context context, String shortcutId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context == null || shortcutId == null) return false;
        try {
            // Any failure while reading the pinned list counts as not pinned.
            for (android.content.pm.ShortcutInfo info : context.getSystemService(ShortcutManager.class).getPinnedShortcuts()) {
                if (shortcutId.equals(info.getId())) return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public static ShortcutPinCallback requestPinShortcut(Context context, ShortcutInfo request, ShortcutCallback callback,
                                                         ShortcutOptions options) {
        if (!isPinShortcutSupported(context)) {
            // Checked first, so an unsupported launcher throws before anything is registered.
            throw new IllegalStateException("The launcher does not support pinned shortcuts.");
        }
        // The application context registers the receiver, so the pending request does not hold the
        // caller's context.
        Context app = context.getApplicationContext();
        String id = request.id;
        ShortcutRegistry.PendingRequest pending = new ShortcutRegistry.PendingRequest(app, callback);
        pending.pinReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                finish(id, pending, new ShortcutResult(id, ResultStatus.SUCCESS, ResultSource.LAUNCHER_CALLBACK, false,
                        "The launcher confirmed the pinned shortcut."));
            }
        };
        // A newer request for the same id replaces the older one; the older one's receiver and
        // timeout are torn down and its callback gets no result.
        ShortcutRegistry.PendingRequest older = ShortcutRegistry.pendingRequests.put(id, pending);
        if (older != null) cleanUp(older);
        String action = ACTION_PINNED + "." + id;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_NOT_EXPORTED is required from API 33; the confirmation intent names this
            // package, so it still arrives.
            app.registerReceiver(pending.pinReceiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        } else {
            app.registerReceiver(pending.pinReceiver, new IntentFilter(action));
        }
        pending.receiverRegistered = true;
        // If no confirmation comes within options.timeoutMs (45000 by default), this task decides
        // the result.
        pending.timeoutRunnable = new ShortcutTimeoutTask(id, pending, id);
        ShortcutRegistry.mainHandler.postDelayed(pending.timeoutRunnable, options.timeoutMs);
        try {
            android.content.pm.ShortcutInfo.Builder builder = new android.content.pm.ShortcutInfo.Builder(app, id)
                    .setShortLabel(request.shortLabel).setIntent(request.intent).setIcon(icon(app, request.icon));
            if (!TextUtils.isEmpty(request.longLabel)) builder.setLongLabel(request.longLabel);
            if (!TextUtils.isEmpty(request.disabledMessage)) builder.setDisabledMessage(request.disabledMessage);
            // Request code id.hashCode() with FLAG_UPDATE_CURRENT makes a repeat request for the
            // same id reuse and update the same PendingIntent.
            PendingIntent confirm = PendingIntent.getBroadcast(app, id.hashCode(),
                    new Intent(action).setPackage(app.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // A refusal is turned into an exception so the catch below undoes the registration.
            if (!app.getSystemService(ShortcutManager.class).requestPinShortcut(builder.build(), confirm.getIntentSender())) {
                throw new IllegalStateException("The launcher refused the pin request.");
            }
        } catch (RuntimeException e) {
            // Cleans up only if this request is still the registered one; the caller gets the
            // exception and the callback gets nothing.
            if (ShortcutRegistry.pendingRequests.remove(id, pending)) cleanUp(pending);
            throw e;
        }
        // Cancelling removes only this pending request, so a newer one for the same id keeps
        // waiting; no result is delivered.
        return new ShortcutPinCallback(id, token -> {
            if (ShortcutRegistry.pendingRequests.remove(token, pending)) cleanUp(pending);
        });
    }

    private static Icon icon(Context context, ShortcutIcon icon) {
        if (icon instanceof ShortcutIcon.BitmapIcon) return Icon.createWithBitmap(((ShortcutIcon.BitmapIcon) icon).iconBitmap);
        // Anything other than a BitmapIcon is read as a ResourceIcon.
        return Icon.createWithResource(context, ((ShortcutIcon.ResourceIcon) icon).iconRes);
    }

    private static void finish(String id, ShortcutRegistry.PendingRequest pending, ShortcutResult result) {
        // Losing the remove means another path already ended or replaced this request.
        if (!ShortcutRegistry.pendingRequests.remove(id, pending)) return;
        cleanUp(pending);
        ShortcutCallback callback = pending.callback;
        pending.callback = null;
        if (callback == null) return;
        // Runs inline on the main thread, otherwise posted to it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.onResult(result);
        } else {
            ShortcutRegistry.mainHandler.post(new ShortcutDeliverResultTask(callback, result));
        }
    }

    /**
     * Nulls what it releases, so a second call does nothing; unregister errors are ignored.
     */
    private static void cleanUp(ShortcutRegistry.PendingRequest pending) {
        if (pending.timeoutRunnable != null) {
            ShortcutRegistry.mainHandler.removeCallbacks(pending.timeoutRunnable);
            pending.timeoutRunnable = null;
        }
        if (pending.receiverRegistered && pending.pinReceiver != null) {
            try {
                pending.context.unregisterReceiver(pending.pinReceiver);
            } catch (Throwable ignored) {
            }
            pending.receiverRegistered = false;
            pending.pinReceiver = null;
        }
    }
}
