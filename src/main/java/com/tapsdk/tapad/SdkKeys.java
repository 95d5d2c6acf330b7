/*
 * Declares the typed keys read through SdkSettings.readParam; every text key defaults to an empty
 * string and every flag to false, so a parameter the server omits reads as unset.
 */
package com.tapsdk.tapad;

/**
 * The dynamic parameters of the identity (ionia) module. Its endpoints and asset come only from
 * the server's config; without them the module stays off.
 */
public final class SdkKeys {
    /**
     * Kept as raw text; nothing here splits or parses it.
     */
    public static final SdkKey<String> IONIA_SWITCHES = new SdkKey<>("ionia_switches", "", SdkKey.TEXT);
    public static final SdkKey<Boolean> IONIA_IDENTITY_ENABLED = new SdkKey<>("ionia_identity_enabled", false, SdkKey.FLAG);
    public static final SdkKey<Boolean> IONIA_RESOLVE_ENABLED = new SdkKey<>("ionia_resolve_enabled", false, SdkKey.FLAG);
    public static final SdkKey<Boolean> IONIA_ENRICH_ENABLED = new SdkKey<>("ionia_enrich_enabled", false, SdkKey.FLAG);
    public static final SdkKey<String> IONIA_BASE_URL = new SdkKey<>("ionia_base_url", "", SdkKey.TEXT);
    public static final SdkKey<String> IONIA_RESOLVE_PATH = new SdkKey<>("ionia_resolve_path", "", SdkKey.TEXT);
    public static final SdkKey<String> IONIA_ENRICH_PATH = new SdkKey<>("ionia_enrich_path", "", SdkKey.TEXT);
    public static final SdkKey<String> IONIA_ASSET_PATH = new SdkKey<>("ionia_asset_path", "", SdkKey.TEXT);
    public static final SdkKey<String> IONIA_MODULE_NAME = new SdkKey<>("ionia_module_name", "", SdkKey.TEXT);
    /**
     * Blank or unparseable text falls back to this default, not to zero.
     */
    public static final SdkKey<Long> IONIA_FLAGS = new SdkKey<>("ionia_flags", 0x3FFFFFFL, SdkKey.NUMBER);
}
