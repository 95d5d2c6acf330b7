package com.tapsdk.tapad;

/** One dynamic parameter (SdkSettings) read as the type asked for; the default when absent or unreadable. */
public final class RemoteConfig {
    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Class<T> type, T defaultValue) {
        String raw = SdkSettings.getInstance().getParam(key);
        if (raw == null || raw.isEmpty()) return defaultValue;
        try {
            if (type == Integer.class) return (T) Integer.valueOf(raw.trim());
            if (type == Long.class) return (T) Long.valueOf(raw.trim());
            if (type == Boolean.class) return (T) Boolean.valueOf(raw.trim());
            if (type == String.class) return (T) raw;
        } catch (NumberFormatException ignored) {
        }
        return defaultValue;
    }
}
