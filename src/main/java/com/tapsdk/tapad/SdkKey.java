/*
 * Describes one typed dynamic parameter that SdkSettings.readParam reads by handing the stored
 * text and this default to the parser.
 */
package com.tapsdk.tapad;

/** A dynamic parameter: its name, its default, how its text is read and whether a value came from the server. */
public final class SdkKey<T> {
    public interface Parser<T> {
        T parse(String raw, T defaultValue);
    }

    public interface DynamicMatcher {
        boolean matches(String raw);
    }

    public final String key;
    public final T defaultValue;
    public final Parser<T> parser;
    /**
     * Any non-null, non-empty text counts as a server value, whatever the key or its parser.
     */
    public final DynamicMatcher dynamicMatcher = raw -> raw != null && !raw.isEmpty();

    public SdkKey(String key, T defaultValue, Parser<T> parser) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.parser = parser;
    }

    static final Parser<String> TEXT = (raw, def) -> raw == null || raw.isEmpty() ? def : raw;
    /**
     * Only a trimmed "1" or "true" in any case is true; other non-blank text such as "yes" is
     * false, not the default.
     */
    static final Parser<Boolean> FLAG = (raw, def) -> raw == null || raw.trim().isEmpty() ? def
            : "1".equals(raw.trim()) || "true".equalsIgnoreCase(raw.trim());
    static final Parser<Long> NUMBER = (raw, def) -> {
        try {
            // Blank text, or text that is not a whole long such as "12.5", yields the default.
            return raw == null || raw.trim().isEmpty() ? def : Long.parseLong(raw.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    };
}
