package com.tapsdk.tapad;

import androidx.annotation.NonNull;

/** Told once, on the main thread, how a shortcut pin request ended. */
public interface ShortcutCallback {
    void onResult(@NonNull ShortcutResult result);
}
