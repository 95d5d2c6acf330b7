/*
 * Builds an immutable settings object for the "ionia" feature and serialises it into a binary
 * packet. fromConfig layers three sources in rising priority for most values: SdkSettings params,
 * an optional JSON switches param, and the caller's TapAdConfig. It fills an IoniaSettingsBuilder,
 * and the constructor then applies the static defaults taken from the SdkKeys entries. The numeric
 * flags value has its own lookup chain that also consults the dynamic-parameter map and records
 * dynamic reads with AdTracker. encodePacket writes the stored fields through BytesWriter, and bit
 * 0 of flags decides whether the device identifiers are included.
 */
package com.tapsdk.tapad;

import org.json.JSONObject;

public final class IoniaSettings {

    /**
     * fromConfig fills this with String.valueOf(config.mMediaId), so it is empty only when the
     * config was null.
     */
    public final String mediaId;

    public final String sdkVersion;

    public final String buildId;

    /**
     * fromConfig never sets deviceId, oaid, channel or appVersion, so instances it builds hold
     * empty strings in these four fields.
     */
    public final String deviceId;

    public final String oaid;

    public final String channel;

    public final String appVersion;

    public final String ioniaBaseUrl;

    public final String ioniaResolvePath;

    /**
     * Besides being configurable, this path is also the last string written by encodePacket.
     */
    public final String ioniaEnrichPath;

    public final String ioniaAssetPath;

    public final String ioniaModuleName;

    public final boolean identityEnabled;

    public final boolean resolveEnabled;

    public final boolean enrichEnabled;

    /**
     * Bit 0 gates whether encodePacket writes deviceId and oaid; other bits are not read in this
     * class.
     */
    public final long flags;

    /**
     * Reusing the SdkKeys key strings means the JSON switches object is looked up with the same
     * names as the individual params.
     */
    public static final String identityEnabledKey = SdkKeys.IONIA_IDENTITY_ENABLED.key;

    public static final String resolveEnabledKey = SdkKeys.IONIA_RESOLVE_ENABLED.key;

    public static final String enrichEnabledKey = SdkKeys.IONIA_ENRICH_ENABLED.key;

    public static final String flagsKey = SdkKeys.IONIA_FLAGS.key;
    /**
     * These five defaults are assigned in the static block at the end of the class, from each
     * SdkKey's defaultValue.
     */
    public static final String assetPathDefault;

    public static final String moduleNameDefault;

    public static final String baseUrlDefault;

    public static final String resolvePathDefault;

    public static final String enrichPathDefault;

    /**
     * Identity strings only turn null into "", while the URL and path fields fall back to the
     * static defaults when null or empty; a whitespace-only value passed straight to the builder
     * is kept.
     */
    public IoniaSettings(IoniaSettingsBuilder builder) {
        this.mediaId = nullToEmpty(builder.mediaId);
        this.sdkVersion = nullToEmpty(builder.sdkVersion);
        this.buildId = nullToEmpty(builder.buildId);
        this.deviceId = nullToEmpty(builder.deviceId);
        this.oaid = nullToEmpty(builder.oaid);
        this.channel = nullToEmpty(builder.channel);
        this.appVersion = nullToEmpty(builder.appVersion);
        this.ioniaBaseUrl = firstNonEmpty(builder.ioniaBaseUrl, baseUrlDefault);
        this.ioniaResolvePath = firstNonEmpty(builder.ioniaResolvePath, resolvePathDefault);
        this.ioniaEnrichPath = firstNonEmpty(builder.ioniaEnrichPath, enrichPathDefault);
        this.ioniaAssetPath = firstNonEmpty(builder.ioniaAssetPath, assetPathDefault);
        this.ioniaModuleName = firstNonEmpty(builder.ioniaModuleName, moduleNameDefault);
        this.identityEnabled = builder.identityEnabled;
        this.resolveEnabled = builder.resolveEnabled;
        this.enrichEnabled = builder.enrichEnabled;
        this.flags = builder.flags;
    }

    /**
     * Booleans resolve as config value, else JSON switch, else param; strings resolve as non-blank
     * config value, else param, else static default in the constructor; a null config skips the
     * config layer.
     */
    public static IoniaSettings fromConfig(TapAdConfig config) {
        SdkSettings settings = SdkSettings.getInstance();
        // The switches param is a JSON object string; if it is blank or fails to parse, a reader
        // over null is used so every getBoolean falls back to its param default.
        String switches = settings.readParam(SdkKeys.IONIA_SWITCHES);
        String dynamicFlags = null;
        JsonFlagReader flags;
        if (switches != null && switches.trim().length() != 0) {
            try {
                flags = new JsonFlagReader(new JSONObject(switches));
            } catch (Throwable ignored) {
                flags = new JsonFlagReader(null);
            }
        } else {
            flags = new JsonFlagReader(null);
        }
        // The param value is only the default here: a key present in the switches JSON wins over
        // it, including an explicit null, which reads as false.
        boolean identityEnabled = flags.getBoolean(
                identityEnabledKey,
                settings.readParam(SdkKeys.IONIA_IDENTITY_ENABLED));
        boolean resolveEnabled = flags.getBoolean(
                resolveEnabledKey,
                settings.readParam(SdkKeys.IONIA_RESOLVE_ENABLED));
        boolean enrichEnabled = flags.getBoolean(
                enrichEnabledKey,
                settings.readParam(SdkKeys.IONIA_ENRICH_ENABLED));
        IoniaSettingsBuilder builder = new IoniaSettingsBuilder();
        // A non-null Boolean in the config overrides both the JSON switch and the param; null
        // keeps the value resolved above.
        builder.identityEnabled = valueOrDefault(
                config == null ? null : config.ioniaIdentityEnabled,
                identityEnabled);
        builder.resolveEnabled = valueOrDefault(
                config == null ? null : config.ioniaResolveEnabled,
                resolveEnabled);
        builder.enrichEnabled = valueOrDefault(
                config == null ? null : config.ioniaEnrichEnabled,
                enrichEnabled);
        // 配置中的值为空或仅含空白时使用参数默认值
        String ioniaBaseUrl = config == null ? null : config.ioniaBaseUrl;
        String defaultBaseUrl = settings.readParam(SdkKeys.IONIA_BASE_URL);
        // Example: config.ioniaBaseUrl of "  " is treated as missing and the param value is used;
        // if that is also null or empty, the constructor substitutes baseUrlDefault.
        builder.ioniaBaseUrl = ioniaBaseUrl == null || ioniaBaseUrl.trim().length() == 0
                ? defaultBaseUrl : ioniaBaseUrl;
        String ioniaResolvePath = config == null ? null : config.ioniaResolvePath;
        String defaultResolvePath = settings.readParam(SdkKeys.IONIA_RESOLVE_PATH);
        builder.ioniaResolvePath = ioniaResolvePath == null || ioniaResolvePath.trim().length() == 0
                ? defaultResolvePath : ioniaResolvePath;
        String ioniaEnrichPath = config == null ? null : config.ioniaEnrichPath;
        String defaultEnrichPath = settings.readParam(SdkKeys.IONIA_ENRICH_PATH);
        builder.ioniaEnrichPath = ioniaEnrichPath == null || ioniaEnrichPath.trim().length() == 0
                ? defaultEnrichPath : ioniaEnrichPath;
        String ioniaAssetPath = config == null ? null : config.ioniaAssetPath;
        String defaultAssetPath = settings.readParam(SdkKeys.IONIA_ASSET_PATH);
        builder.ioniaAssetPath = ioniaAssetPath == null || ioniaAssetPath.trim().length() == 0
                ? defaultAssetPath : ioniaAssetPath;
        String ioniaModuleName = config == null ? null : config.ioniaModuleName;
        String defaultModuleName = settings.readParam(SdkKeys.IONIA_MODULE_NAME);
        builder.ioniaModuleName = ioniaModuleName == null || ioniaModuleName.trim().length() == 0
                ? defaultModuleName : ioniaModuleName;

        // flags 优先取开关 JSON 中的值，其次取参数配置；
        // 参数配置仍为默认值时再尝试动态下发的原始值
        String flagsKey = IoniaSettings.flagsKey;
        JSONObject json = flags.json;
        Object rawValue;
        String configuredFlags;
        // The assignment to rawValue happens inside the condition, so it is only read once has()
        // passed; JSONObject.NULL is excluded so a JSON null does not become the string "null".
        if (json != null && json.has(flagsKey) && (rawValue = flags.json.opt(flagsKey)) != null
                && rawValue != JSONObject.NULL) {
            // Numbers and strings both become text here, e.g. a JSON 7 or "7" both give "7".
            configuredFlags = String.valueOf(rawValue);
        } else {
            configuredFlags = null;
        }
        Long configured = null;
        if (configuredFlags != null) {
            String trimmed = configuredFlags.trim();
            if (trimmed.length() != 0) {
                try {
                    configured = Long.parseLong(trimmed);
                } catch (NumberFormatException e) {
                    // Digit strings that Long.parseLong rejects get a second attempt with the
                    // unsigned decimal parser; anything else leaves configured null.
                    configured = parseLongOrNull(trimmed);
                }
            }
        }
        long flagsValue;
        if (configured != null) {
            flagsValue = configured;
        } else {
            SdkKey flagsParam = SdkKeys.IONIA_FLAGS;
            // The builder's default flags constant doubles as the parser fallback and, below, as
            // the marker that no param value changed it.
            Object value = 0x3FFFFFFL;
            if (flagsParam != null) {
                String raw = settings.readRawParam(flagsParam.key);
                try {
                    // A parser failure keeps the default constant; the later cast to Long relies
                    // on the parser returning a Long.
                    value = flagsParam.parser.parse(raw, value);
                } catch (Throwable ignored) {}
                boolean dynamic;
                try {
                    // When the matcher reports the raw value as dynamic, the read is recorded with
                    // the tracker; a matcher failure counts as not dynamic.
                    dynamic = flagsParam.dynamicMatcher.matches(raw);
                } catch (Throwable e) {
                    dynamic = false;
                }
                if (dynamic) {
                    String key = flagsParam.key;
                    if (key != null) {
                        AdTracker tracker = AdTracker.getInstance();
                        tracker.paramStore.readRecorder.record(key, "dynamic_param_read", new TrackerCallback(tracker));
                    }
                }
            }
            flagsValue = (Long) value;
            String overrideKey = IoniaSettings.flagsKey;
            if (overrideKey != null) {
                String overrideValue;
                boolean found = false;
                // The map is read under its own lock so the lookup cannot race with writers of
                // dynamicParams.
                synchronized (settings.dynamicParams) {
                    overrideValue = settings.dynamicParams.get(overrideKey);
                    if (overrideValue != null) {
                        found = true;
                    }
                }
                if (found) {
                    AdTracker tracker = AdTracker.getInstance();
                    tracker.paramStore.readRecorder.record(overrideKey, "dynamic_param_read", new TrackerCallback(tracker));
                }
                if (overrideValue != null) {
                    dynamicFlags = overrideValue;
                }
            }
            if (dynamicFlags != null) {
                String trimmed = dynamicFlags.trim();
                // The dynamic override applies only while flagsValue still equals the default
                // constant; e.g. param gives 5, override "9" is ignored; param absent, override
                // "9" gives 9, and an unparsable override leaves the default.
                if (trimmed.length() != 0 && flagsValue == 0x3FFFFFFL) {
                    Long parsed = parseLongOrNull(trimmed);
                    if (parsed != null) {
                        flagsValue = parsed;
                    }
                }
            }
        }
        builder.flags = flagsValue;
        // Version and build id are hard-coded, so nothing in the config or params can change them.
        builder.sdkVersion = "5.1.2.3";
        builder.buildId = "a12106b6a3";
        if (config != null) {
            builder.mediaId = String.valueOf(config.mMediaId);
        }
        return new IoniaSettings(builder);
    }

    /**
     * Output layout in order: empty string, adTypeCode, triggerCode, reauthKitHandle, device id,
     * oaid, channel, appVersion, payload length as int then its raw bytes, deferredRef, sdkPort,
     * ioniaEnrichPath.
     */
    public final byte[] encodePacket(
            int adTypeCode,
            int triggerCode,
            long reauthKitHandle,
            byte[] inlineTelemetry,
            String deferredRef,
            long sdkPort) {
        byte[] payload = inlineTelemetry == null ? new byte[0] : inlineTelemetry;
        // flags 最低位决定是否写入 deviceId 与 oaid
        boolean grantedFlagEnabled = (flags & 1L) == 1L;
        String deviceIdValue = grantedFlagEnabled ? deviceId : "";
        String oaidValue = grantedFlagEnabled ? oaid : "";
        BytesWriter writer = new BytesWriter(0)
                .putString("")
                .putInt(adTypeCode)
                .putInt(triggerCode)
                .putLong(reauthKitHandle)
                .putString(deviceIdValue)
                .putString(oaidValue)
                .putString(channel)
                .putString(appVersion);
        writer.putInt(payload.length);
        // The payload bypasses the writer's put methods, so capacity must be grown first and
        // position advanced by hand; without this the arraycopy could run past the buffer.
        writer.ensureCapacity(payload.length);
        System.arraycopy(payload, 0, writer.buffer, writer.position, payload.length);
        writer.position += payload.length;
        BytesWriter result = writer.putString(deferredRef)
                .putLong(sdkPort)
                .putString(ioniaEnrichPath);
        // The buffer may be larger than what was written, so only the first position bytes are
        // copied out.
        byte[] output = new byte[result.position];
        System.arraycopy(result.buffer, 0, output, 0, output.length);
        return output;
    }

    /**
     * Only null and "" fall back; "  " counts as a value.
     */
    public static String firstNonEmpty(String preferred, String fallback) {
        return preferred == null || preferred.isEmpty() ? fallback : preferred;
    }

    public static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Null or empty values are skipped entirely, so no key is emitted for them.
     */
    public static void appendJsonField(StringBuilder builder, String field, String value) {
        if (value == null || value.isEmpty()) return;
        // The comma is added only when the builder holds more than one character, e.g. a builder
        // holding just "{" gets no comma before its first field.
        if (builder.length() > 1) {
            builder.append(',');
        }
        appendJsonString(builder, field);
        builder.append(':');
        appendJsonString(builder, value);
    }

    public static void appendJsonString(StringBuilder builder, String value) {
        builder.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"':
                    builder.append("\\\"");
                    break;
                case '\\':
                    builder.append("\\\\");
                    break;
                case '\b':
                    builder.append("\\b");
                    break;
                case '\f':
                    builder.append("\\f");
                    break;
                case '\n':
                    builder.append("\\n");
                    break;
                case '\r':
                    builder.append("\\r");
                    break;
                case '\t':
                    builder.append("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        builder.append("\\u");
                        String hex = Integer.toHexString(c);
                        for (int zeros = hex.length(); zeros < 4; zeros++) {
                            builder.append('0');
                        }
                        builder.append(hex);
                    } else {
                        builder.append(c);
                    }
                    break;
            }
        }
        builder.append('"');
    }

    /**
     * Unboxes a non-null Boolean; null returns the fallback.
     */
    public static boolean valueOrDefault(Boolean value, boolean fallback) {
        return value == null ? fallback : value;
    }

    public static final class IoniaSettingsBuilder {

        public String mediaId;

        public String sdkVersion;

        public String buildId;

        public String deviceId;

        public String oaid;

        public String channel;

        public String appVersion;

        public String ioniaBaseUrl;

        public String ioniaResolvePath;

        public String ioniaEnrichPath;

        public String ioniaAssetPath;

        public String ioniaModuleName;

        public boolean identityEnabled;

        public boolean resolveEnabled;

        public boolean enrichEnabled;

        /**
         * Builders start with the default flags constant, which fromConfig compares against to
         * decide whether the dynamic override may apply.
         */
        public long flags = 0x3FFFFFFL;
    }

    /**
     * Wraps the parsed switches object; json is null when no switches were configured or they
     * failed to parse.
     */
    public static final class JsonFlagReader {

        public JsonFlagReader(JSONObject json) {
            this.json = json;
        }

        public final boolean getBoolean(String key, boolean defaultValue) {
            // A missing key returns the caller's default, unlike a present null key.
            if (json == null || !json.has(key)) {
                return defaultValue;
            }
            Object value = json.opt(key);
            if (value == null || value == JSONObject.NULL) {
                // 键存在但值为空时视为关闭
                return false;
            }
            if (value instanceof Boolean) {
                return (Boolean) value;
            }
            // Any non-zero number is true, e.g. 2 gives true and 0 gives false.
            if (value instanceof Number) {
                return ((Number) value).longValue() != 0L;
            }
            // Other values are compared as trimmed text: " TRUE " and "1" are true, "yes" or "on"
            // are false.
            String text = String.valueOf(value).trim();
            return "1".equals(text) || "true".equalsIgnoreCase(text);
        }

        public final JSONObject json;
    }

    /**
     * 按无符号十进制解析最多 20 位的数字串，含非数字字符或超出范围时返回 null
     */
    public static Long parseLongOrNull(String raw) {
        // Example: "123" accumulates 1, 12, 123; "12a" returns null at 'a'; a 21-character string
        // returns null before scanning.
        int length = raw.length();
        if (length == 0 || length > 20) {
            return null;
        }
        long value = 0L;
        for (int i = 0; i < length; i++) {
            char c = raw.charAt(i);
            if (c < '0' || c > '9') {
                return null;
            }
            // The check runs before each multiply so the running value stays within the unsigned
            // 64-bit decimal range.
            if (value < 0L || value > 1844674407370955161L
                    || (value == 1844674407370955161L && c > '5')) {
                return null;
            }
            value = value * 10L + (c - '0');
        }
        return value;
    }

    static {
        // Runs once at class initialisation, so the defaults are set before any constructor call
        // reads them.
        SdkKey baseUrl = SdkKeys.IONIA_BASE_URL;
        SdkKey resolvePath = SdkKeys.IONIA_RESOLVE_PATH;
        SdkKey enrichPath = SdkKeys.IONIA_ENRICH_PATH;
        SdkKey assetPath = SdkKeys.IONIA_ASSET_PATH;
        SdkKey moduleName = SdkKeys.IONIA_MODULE_NAME;
        assetPathDefault = (String) assetPath.defaultValue;
        moduleNameDefault = (String) moduleName.defaultValue;
        baseUrlDefault = (String) baseUrl.defaultValue;
        resolvePathDefault = (String) resolvePath.defaultValue;
        enrichPathDefault = (String) enrichPath.defaultValue;
    }
}
