/*
 * Describes one configuration key with a typed default, a parser that turns a raw string into a
 * value, and a validator that says whether a raw string is acceptable. The factory methods pair
 * matching parse and validate helpers for boolean, int, long and string. The constructor rejects a
 * blank key or a null parser or validator. Parsers fall back to the default on null or unparseable
 * input instead of throwing.
 */
package com.tapsdk.tapad;

/**
 * 动态配置类（零外部依赖）
 * 每个实例代表一个配置 key
 */
public final class DynamicConfig<T> {

    public final String key;
    public final T defaultValue;
    public final Parser<T> parser;
    public final Validator validator;

    // ================= 工厂方法 =================

    public static DynamicConfig<Boolean> ofBoolean(String key, Boolean defaultValue) {
        return new DynamicConfig<>(
                key,
                defaultValue,
                DynamicConfig::parseBoolean,
                DynamicConfig::isBooleanString
        );
    }

    public static DynamicConfig<Integer> ofInt(String key, Integer defaultValue) {
        return new DynamicConfig<>(
                key,
                defaultValue,
                DynamicConfig::parseInt,
                DynamicConfig::isIntString
        );
    }

    public static DynamicConfig<Long> ofLong(String key, Long defaultValue) {
        return new DynamicConfig<>(
                key,
                defaultValue,
                DynamicConfig::parseLong,
                DynamicConfig::isLongString
        );
    }

    public static DynamicConfig<String> ofString(String key, String defaultValue) {
        // For strings, any non-null raw value is valid and kept as it is, even an empty one; only
        // null falls back to the default.
        return new DynamicConfig<>(
                key,
                defaultValue,
                (v, d) -> v != null ? v : d,
                v -> v != null
        );
    }

    // ================= 构造函数 =================

    public DynamicConfig(String key,
                         T defaultValue,
                         Parser<T> parser,
                         Validator validator) {

        // Trimming first means a key made only of spaces is rejected as well.
        if (key == null || key.trim().length() == 0) {
            throw new IllegalArgumentException("dynamic config key must not be empty");
        }
        if (parser == null || validator == null) {
            throw new IllegalArgumentException("dynamic config parser/validator must not be null");
        }

        this.key = key;
        this.defaultValue = defaultValue;
        this.parser = parser;
        this.validator = validator;
    }

    // ================= 解析实现 =================

    public static Boolean parseBoolean(String raw, Boolean def) {
        if (raw == null) return def;

        String v = raw.trim();
        // A blank value counts as false rather than as the default, which agrees with
        // isBooleanString accepting it.
        if (v.length() == 0) return Boolean.FALSE;

        if ("1".equals(v) || "true".equalsIgnoreCase(v) || "yes".equalsIgnoreCase(v) || "on".equalsIgnoreCase(v)) {
            return Boolean.TRUE;
        }
        if ("0".equals(v) || "false".equalsIgnoreCase(v) || "no".equalsIgnoreCase(v) || "off".equalsIgnoreCase(v)) {
            return Boolean.FALSE;
        }
        // Anything else, such as maybe, returns the default; the words match ignoring case, but 1
        // and 0 must match exactly.
        return def;
    }

    public static Integer parseInt(String raw, Integer def) {
        if (raw == null) return def;
        String v = raw.trim();
        if (v.length() == 0) return def;
        try {
            // Trimming lets " 42 " parse as 42, while out-of-range input such as 2147483648 throws
            // NumberFormatException and returns def.
            return Integer.valueOf(Integer.parseInt(v));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static Long parseLong(String raw, Long def) {
        if (raw == null) return def;
        String v = raw.trim();
        if (v.length() == 0) return def;
        try {
            return Long.valueOf(Long.parseLong(v));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    // ================= 校验实现 =================

    public static boolean isBooleanString(String raw) {
        if (raw == null) return false;
        String v = raw.trim();
        return v.length() == 0 || "1".equals(v) || "true".equalsIgnoreCase(v) || "yes".equalsIgnoreCase(v)
                || "on".equalsIgnoreCase(v) || "0".equals(v) || "false".equalsIgnoreCase(v)
                || "no".equalsIgnoreCase(v) || "off".equalsIgnoreCase(v);
    }

    public static boolean isIntString(String raw) {
        // Unlike isBooleanString, a blank value is invalid here, matching parseInt, which returns
        // the default for it.
        if (raw == null || raw.trim().isEmpty()) return false;
        try {
            Integer.parseInt(raw.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isLongString(String raw) {
        if (raw == null || raw.trim().isEmpty()) return false;
        try {
            Long.parseLong(raw.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    // ================= 内部接口 =================

    public interface Parser<T> {
        /**
         * Receives the raw string, possibly null, and the key's default, which is returned when
         * the raw value cannot be used.
         */
        T parse(String raw, T defaultValue);
    }

    public interface Validator {
        boolean validate(String raw);
    }
}
