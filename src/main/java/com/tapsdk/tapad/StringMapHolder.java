/*
 * Pairs a string map with a cacheable flag. Two shared empty instances cover the empty case, and
 * fromAdnMap obtains a holder from SiriusConfigParser's parse result.
 */
package com.tapsdk.tapad;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 字符串键值配置及其可缓存标记的持有者。
 */
public final class StringMapHolder {

    /**
     * 空配置的两个共享实例，分别标记为可缓存与不可缓存。
     */
    public static final StringMapHolder EMPTY_CACHEABLE =
            new StringMapHolder(Collections.<String, String>emptyMap(), true);
    public static final StringMapHolder EMPTY_UNCACHEABLE =
            new StringMapHolder(Collections.<String, String>emptyMap(), false);

    public final Map<String, String> keyValues;
    public final boolean cacheable;

    /**
     * 以 "adn" 为键解析传入的配置 Map，返回其中的持有者。
     */
    public static StringMapHolder fromAdnMap(HashMap adnMap) {
        // Parses under the adn key with a null third argument and returns the parsed config's
        // extras as they are.
        SiriusConfigParser.ParseResult parsed = SiriusConfigParser.parseConfig(adnMap, "adn", null);
        return parsed.config.extras;
    }

    public static int utf8Length(String str) {
        // Counts UTF-8 bytes, not chars: a gives 1 and 中 gives 3.
        return str.getBytes(StandardCharsets.UTF_8).length;
    }

    public StringMapHolder(Map<String, String> keyValues, boolean cacheable) {
        this.keyValues = keyValues;
        this.cacheable = cacheable;
    }
}
