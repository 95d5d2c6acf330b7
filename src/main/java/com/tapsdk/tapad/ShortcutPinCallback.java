/*
 * Pairs a pin token, which is rejected with NullPointerException when null, with a callback that
 * receives it; an AtomicBoolean keeps concurrent invoke calls from both reaching the callback.
 */
package com.tapsdk.tapad;

import androidx.annotation.NonNull;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ShortcutPinCallback {
    public final AtomicBoolean invoked = new AtomicBoolean(false);

    @NonNull
    public final String pinToken;

    @NonNull
    public final ResultCallback callback;

    public interface ResultCallback {
        void onResult(@NonNull String str);
    }

    public ShortcutPinCallback(@NonNull String str, @NonNull ResultCallback resultCallback) {
        Objects.requireNonNull(str, "Shortcut pin token must not be null.");
        this.pinToken = str;
        this.callback = resultCallback;
    }

    // Delivers the token to the callback at most once.
    public final void invoke() {
        // The flag is never reset, so every later call returns without effect.
        if (this.invoked.compareAndSet(false, true)) {
            this.callback.onResult(this.pinToken);
        }
    }
}
