package com.tapsdk.tapad;

/** Options of a shortcut pin request: how long to wait for the launcher before the timeout check (ms). */
public final class ShortcutOptions {
    public final long timeoutMs;

    public ShortcutOptions(Builder builder) {
        this.timeoutMs = builder.timeoutMs;
    }

    public static final class Builder {
        public long timeoutMs = 45000L;
    }
}
