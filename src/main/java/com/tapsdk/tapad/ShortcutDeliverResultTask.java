package com.tapsdk.tapad;

/** Hands a shortcut pin result to its callback (posted to the main thread). */
public final class ShortcutDeliverResultTask implements Runnable {
    private final ShortcutCallback callback;
    private final ShortcutResult result;

    public ShortcutDeliverResultTask(ShortcutCallback callback, ShortcutResult result) {
        this.callback = callback;
        this.result = result;
    }

    @Override
    public void run() {
        callback.onResult(result);
    }
}
