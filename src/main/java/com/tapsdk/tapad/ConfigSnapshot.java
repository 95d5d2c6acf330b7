package com.tapsdk.tapad;

/**
 * A parsed config: its experiments (adSettings) and its plain key-values (extras). EMPTY stands
 * for "nothing usable"; DEFAULT is a usable snapshot without experiments or values.
 */
public final class ConfigSnapshot {
    public static final ConfigSnapshot EMPTY = new ConfigSnapshot(AdSettings.DEFAULT, StringMapHolder.EMPTY_CACHEABLE, false);
    public static final ConfigSnapshot DEFAULT = new ConfigSnapshot(AdSettings.DEFAULT, StringMapHolder.EMPTY_CACHEABLE, true);

    public final AdSettings adSettings;
    public final StringMapHolder extras;
    public final boolean valid;

    public ConfigSnapshot(AdSettings adSettings, StringMapHolder extras, boolean valid) {
        this.adSettings = adSettings;
        this.extras = extras;
        this.valid = valid;
    }

    public static ConfigSnapshot defaults() {
        return DEFAULT;
    }

    /** Valid when the settings are valid and the values may be cached; nulls read as empty. */
    public static ConfigSnapshot of(AdSettings settings, StringMapHolder extras) {
        AdSettings s = settings == null ? AdSettings.DEFAULT : settings;
        StringMapHolder e = extras == null ? StringMapHolder.EMPTY_CACHEABLE : extras;
        return new ConfigSnapshot(s, e, s.valid && e.cacheable);
    }

    /** The value of key read as a boolean ("true"/"false", any case), its exposure reported; the default when unusable. */
    public boolean consumeBoolean(String key, boolean defaultValue, String reasonTag, AdSettings.Callback callback) {
        if (!valid || key == null || !extras.cacheable) return defaultValue;
        String value = extras.keyValues.get(key);
        if (value == null) return defaultValue;
        String v = value.trim();
        if (!v.equalsIgnoreCase("true") && !v.equalsIgnoreCase("false")) return defaultValue;
        adSettings.reportExposure(key, reasonTag, callback);
        return Boolean.parseBoolean(v);
    }
}
