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
}
