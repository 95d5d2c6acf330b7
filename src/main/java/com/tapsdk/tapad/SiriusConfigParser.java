/*
 * Turns a flat map of remote config strings into a ConfigSnapshot plus an extras map of the
 * original raw values, rejecting the whole batch on most kinds of bad input. Keys are handled in
 * sorted order. Each value is passed through as plain text or plain JSON, or, when it is a JSON
 * object holding "_sirius" metadata for the given product, unwrapped to its "value" with an
 * ExperimentKey attached. The entries are then checked for conflicting experiment metadata, byte
 * and count budgets and merged AdSettings validity, and the normalized values are validated again
 * into a StringMapHolder; any failure returns an empty snapshot with success false.
 */
package com.tapsdk.tapad;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SiriusConfigParser {

    public static final class ParseResult {
        /**
         * The shared result for null or empty input, which counts as success with no extras.
         */
        public static final ParseResult EMPTY = new ParseResult(ConfigSnapshot.EMPTY, Collections.<String, String>emptyMap(), 0, true);

        public final ConfigSnapshot config;
        public final Map<String, String> extras;
        public final boolean success;

        /**
         * A null config falls back to defaults, and extras is copied into an insertion-ordered,
         * read-only map, so later changes to the caller's map do not show through.
         */
        public ParseResult(ConfigSnapshot config, Map<String, String> extras, int skippedKeyCount, boolean success) {
            this.config = config != null ? config : ConfigSnapshot.defaults();
            this.extras = Collections.unmodifiableMap(new LinkedHashMap<String, String>(extras));
            this.success = success;
        }
    }

    public static ParseResult parseConfig(Map<String, String> sourceConfig,
                                          String localProduct,
                                          String expectedAssignmentUnit) {
        if (sourceConfig == null || sourceConfig.isEmpty()) {
            return ParseResult.EMPTY;
        }

        List<String> orderedKeys = new ArrayList<>();
        for (Map.Entry<String, String> entry : sourceConfig.entrySet()) {
            // This check must come before sorting, because sorting strings by natural order throws
            // on a null element.
            if (entry.getKey() == null) {
                // null key: fail-fast 拒绝整批数据
                return new ParseResult(ConfigSnapshot.EMPTY, Collections.<String, String>emptyMap(), 1, false);
            }
            orderedKeys.add(entry.getKey());
        }
        // Sorting makes both the extras order and the first entry of each conflict group
        // independent of the source map's iteration order.
        Collections.sort(orderedKeys);

        List<ConfigEntry> parsedEntries = new ArrayList<>();
        for (String configKey : orderedKeys) {
            String rawValue = sourceConfig.get(configKey);
            ConfigEntry entry;
            if (configKey == null || configKey.trim().isEmpty() || rawValue == null) {
                // key 空白或 value 缺失：fail-fast 拒绝整批数据
                return new ParseResult(ConfigSnapshot.EMPTY, Collections.<String, String>emptyMap(), 1, false);
            }
            // This key is always dropped, whatever its value.
            if ("sirius_client_config".equals(configKey)) {
                entry = new ConfigEntry();
            } else {
                String trimmedValue = rawValue.trim();
                JSONObject envelope;
                // 不是以 { 开头的直接透传
                if (!trimmedValue.startsWith("{")) {
                    // Text that is not an object is kept unchanged as both the normalized and the
                    // raw value, with no experiment attached.
                    entry = new ConfigEntry(configKey, rawValue, rawValue, null);
                } else {
                    try {
                        envelope = new JSONObject(trimmedValue);
                    } catch (Exception e) {
                        // 尝试作为二方数据解析失败时，若包含元数据则判定异常
                        if (trimmedValue.contains("\"_sirius\"")) {
                            // Unparseable text that mentions the metadata key counts as a broken
                            // envelope and rejects the batch.
                            return new ParseResult(ConfigSnapshot.EMPTY,
                                    Collections.<String, String>emptyMap(), 1, false);
                        } else {
                            // Otherwise the text is kept as plain data and added here directly,
                            // because continue bypasses the shared add at the end of the loop.
                            entry = new ConfigEntry(configKey, rawValue, rawValue, null);
                            parsedEntries.add(entry);
                            continue;
                        }
                    }

                    if (!envelope.has("_sirius")) {
                        // JSON 格式但没有实验信息，作为二方数据透传
                        entry = new ConfigEntry(configKey, rawValue, rawValue, null);
                    } else if (!configKey.equals(configKey.trim())) {
                        // key 带空白字符：fail-fast 拒绝整批数据
                        return new ParseResult(ConfigSnapshot.EMPTY, Collections.<String, String>emptyMap(), 1, false);
                    } else {
                    Object metaObj = envelope.opt("_sirius");
                    String internalProduct = null;
                    // A usable envelope has exactly two keys, "_sirius" as an object and "value",
                    // and its product must be exactly "adn" or "mediation" with no surrounding
                    // whitespace; otherwise internalProduct stays null and the batch is rejected
                    // below.
                    if (metaObj instanceof JSONObject
                            && envelope.has("value")
                            && envelope.length() == 2) {
                        JSONObject wrapper = (JSONObject) metaObj;
                        Object p = wrapper != null ? wrapper.opt("product") : null;
                        if (p instanceof String && ((String) p).equals(((String) p).trim())
                                && ("adn".equals(p) || "mediation".equals(p))) {
                            internalProduct = (String) p;
                        }
                    }
                    String ourProduct = localProduct;

                    if (internalProduct != null) {
                        // localProduct must be non-null here; envelopes for the other product
                        // become skipped entries rather than errors.
                        if (ourProduct.equals(internalProduct)) {
                            // 校验元数据：必须精确 5 个字段
                            if (((JSONObject) metaObj).length() != 5
                                    || !((JSONObject) metaObj).has("v")
                                    || !((JSONObject) metaObj).has("experiment_id")
                                    || !((JSONObject) metaObj).has("vid")
                                    || !((JSONObject) metaObj).has("assignment_unit")
                                    || !((JSONObject) metaObj).has("product")) {
                                return new ParseResult(ConfigSnapshot.EMPTY,
                                        Collections.<String, String>emptyMap(), 1, false);
                            }
                            Object vObj = ((JSONObject) metaObj).opt("v");
                            // The version must be an integral JSON number equal to 1, so 1.0,
                            // which parses as a Double, and the string "1" are both rejected.
                            if (!(vObj instanceof Integer || vObj instanceof Long)
                                    || ((Number) vObj).longValue() != 1) {
                                return new ParseResult(ConfigSnapshot.EMPTY,
                                        Collections.<String, String>emptyMap(), 1, false);
                            }
                            ExperimentKey exp = ExperimentKey.parse((JSONObject) metaObj, configKey);
                            if (exp == null) {
                                return new ParseResult(ConfigSnapshot.EMPTY,
                                        Collections.<String, String>emptyMap(), 1, false);
                            }
                            // A null expected unit accepts every unit, while a mismatch is skipped
                            // rather than rejected.
                            if (expectedAssignmentUnit == null
                                    || expectedAssignmentUnit.equals(exp.assignmentUnit)) {
                                // 解析 value：数组/对象序列化为 JSON 字符串，标量转字符串，NaN/Infinity 视为失败
                                Object rawObj = envelope.opt("value");
                                String extractedValue;
                                // Examples: true becomes "true", 3 becomes "3", {"a":1} becomes
                                // its JSON text, and JSON null becomes the text "null".
                                if (rawObj == JSONObject.NULL) {
                                    // JSON null 转为字符串 "null"
                                    extractedValue = "null";
                                } else if (rawObj == null) {
                                    extractedValue = null;
                                } else if (rawObj instanceof String) {
                                    extractedValue = (String) rawObj;
                                } else if (rawObj instanceof JSONObject || rawObj instanceof JSONArray) {
                                    extractedValue = rawObj.toString();
                                } else if (rawObj instanceof Boolean) {
                                    extractedValue = String.valueOf(rawObj);
                                } else if (rawObj instanceof Number) {
                                    double d = ((Number) rawObj).doubleValue();
                                    if (Double.isNaN(d) || Double.isInfinite(d)) {
                                        extractedValue = null;
                                    } else {
                                        extractedValue = String.valueOf(rawObj);
                                    }
                                } else {
                                    extractedValue = null;
                                }
                                if (extractedValue == null) {
                                    // value 解析失败：fail-fast 拒绝整批数据
                                    return new ParseResult(ConfigSnapshot.EMPTY,
                                            Collections.<String, String>emptyMap(), 1, false);
                                }
                                entry = new ConfigEntry(configKey, extractedValue, rawValue, exp);
                            } else {
                                // assignment unit 不匹配：Skip（不写入数据、不参与 global 实验统计）
                                entry = new ConfigEntry();
                            }
                        } else {
                            entry = new ConfigEntry();
                        }
                    } else {
                        // 元数据结构或 product 无效：fail-fast 拒绝整批数据
                        return new ParseResult(ConfigSnapshot.EMPTY,
                                Collections.<String, String>emptyMap(), 1, false);
                    }
                    }
                }
            }
            // Skipped entries never reach the conflict checks or the budgets.
            if (!entry.skipped) {
                parsedEntries.add(entry);
            }
        }

        // 过滤 skipped 后，检测同实验冲突：
        // 1. 同 experimentId + assignment_unit 的 vid 必须一致
        // 2. 同 vid 的实验元数据必须一致
        Map<String, List<ConfigEntry>> vidEntries = new HashMap<>();
        Map<String, List<ConfigEntry>> expEntries = new HashMap<>();
        for (ConfigEntry entry : parsedEntries) {
            if (entry.meta == null) continue;
            String productKey = entry.meta.vid;
            // vidEntries groups entries by vid, and expEntries groups them by experiment id and
            // assignment unit joined with a separator character.
            vidEntries.computeIfAbsent(productKey, k -> new ArrayList<>()).add(entry);

            // 同 experimentId 检测（按 assignment_unit 分组）
            String expKey = entry.meta.experimentId + "\u001F" + entry.meta.assignmentUnit;
            expEntries.computeIfAbsent(expKey, k -> new ArrayList<>()).add(entry);
        }

        Set<ConfigEntry> skipSet = new HashSet<>();
        // 同 vid：实验元数据必须一致
        for (List<ConfigEntry> sameVid : vidEntries.values()) {
            // Any mismatch puts the whole group into skipSet; for example, two keys that share a
            // vid but whose metadata equalsWithoutRequest reports as different both land there.
            ExperimentKey refMeta = sameVid.get(0).meta;
            for (ConfigEntry entry : sameVid) {
                if (!refMeta.equalsWithoutRequest(entry.meta)) {
                    skipSet.addAll(sameVid);
                    break;
                }
            }
        }
        // 同 experimentId：vid 必须一致
        for (List<ConfigEntry> sameExp : expEntries.values()) {
            // Example: keys in the same experiment and unit with vids 1 and 2 both go into
            // skipSet.
            String refVariant = sameExp.get(0).meta.vid;
            for (ConfigEntry entry : sameExp) {
                if (!refVariant.equals(entry.meta.vid)) {
                    skipSet.addAll(sameExp);
                    break;
                }
            }
        }
        // Any conflict rejects the batch, and the reported count is the number of conflicting
        // keys.
        if (!skipSet.isEmpty()) {
            int skippedKeyCount = skipSet.size();
            return new ParseResult(ConfigSnapshot.EMPTY,
                    Collections.<String, String>emptyMap(), skippedKeyCount, false);
        }

        LinkedHashMap<String, String> normalizedExtras = new LinkedHashMap<>();
        Map<String, String> extras = new LinkedHashMap<>();
        // settings starts from the defaults and merges the settings of each experiment entry one
        // at a time.
        AdSettings settings = AdSettings.DEFAULT;
        int skippedKeys = 0;
        int cacheByteSize = 0;
        int extrasByteSize = 0;

        for (ConfigEntry entry : parsedEntries) {
            if (skipSet.contains(entry)) {
                skippedKeys++;
                continue;
            }

            int keyByteLen = StringMapHolder.utf8Length(entry.key);
            int valueByteLen = StringMapHolder.utf8Length(entry.value);
            int rawValueByteLen = StringMapHolder.utf8Length(entry.rawValue);

            // The budgets are in UTF-8 bytes: a key of at most 256, a value and a raw value of at
            // most 8192 each, at most 64 entries, and at most 16384 in total for each of the
            // normalized and raw views; for example, with 16,000 bytes counted, a 200-byte key and
            // a 200-byte value reach 16,400 and reject the batch.
            if (keyByteLen > 256
                    || valueByteLen > 8192
                    || rawValueByteLen > 8192
                    || normalizedExtras.size() >= 64
                    || cacheByteSize + keyByteLen + valueByteLen > 16384
                    || extrasByteSize + keyByteLen + rawValueByteLen > 16384) {
                // 单 key 长度/总条目数/单一 view 字节预算任一超限：fail-fast 拒绝整批数据
                skippedKeys++;
                return new ParseResult(ConfigSnapshot.EMPTY,
                        Collections.<String, String>emptyMap(), skippedKeys, false);
            }

            ExperimentKey exp = entry.meta;
            if (exp != null) {
                AdSettings parsed = AdSettings.fromExperiments(Collections.singletonList(exp));
                // Validity is checked after every merge, so the first experiment that makes the
                // combined settings invalid rejects the batch.
                settings = settings.merge(parsed);
                // global 校验失败：fail-fast 拒绝整批数据
                if (!settings.valid) {
                    skippedKeys++;
                    return new ParseResult(ConfigSnapshot.EMPTY,
                            Collections.<String, String>emptyMap(), skippedKeys, false);
                }
            }
            // normalizedExtras holds the unwrapped values for the snapshot, while extras keeps the
            // raw text that is returned to the caller.
            normalizedExtras.put(entry.key, entry.value);
            extras.put(entry.key, entry.rawValue);
            cacheByteSize += keyByteLen + valueByteLen;
            extrasByteSize += keyByteLen + rawValueByteLen;
        }

        StringMapHolder normalized;
        // The normalized map is checked again with the same per-key and total limits, and any
        // failure marks it uncacheable, which rejects the batch below.
        if (!normalizedExtras.isEmpty()) {
            Map<String, String> validated = new LinkedHashMap<>();
            int totalBytes = 0;
            boolean valid = true;
            for (Map.Entry<String, String> rawEntry : normalizedExtras.entrySet()) {
                String key = rawEntry.getKey();
                String value = rawEntry.getValue();
                if (key == null || value == null || key.trim().isEmpty()) {
                    valid = false;
                    break;
                }
                int keyBytes = StringMapHolder.utf8Length(key);
                int valueBytes = StringMapHolder.utf8Length(value);
                if (keyBytes > 256 || valueBytes > 8192) {
                    valid = false;
                    break;
                }
                totalBytes += keyBytes + valueBytes;
                // The total is added before this check, while the count check comes before
                // insertion, which matches the limits applied in the earlier loop.
                if (validated.size() >= 64 || totalBytes > 16384) {
                    valid = false;
                    break;
                }
                validated.put(key, value);
            }
            if (!valid) {
                // 校验失败：标记为不可缓存
                normalized = StringMapHolder.EMPTY_UNCACHEABLE;
            } else if (!validated.isEmpty()) {
                normalized = new StringMapHolder(Collections.unmodifiableMap(validated), true);
            } else {
                normalized = StringMapHolder.EMPTY_CACHEABLE;
            }
        } else {
            normalized = StringMapHolder.EMPTY_CACHEABLE;
        }

        if (!normalized.cacheable) {
            // The reported count adds every normalized key to those already skipped.
            int skippedKeyCount = normalizedExtras.size() + skippedKeys;
            return new ParseResult(ConfigSnapshot.EMPTY,
                    Collections.<String, String>emptyMap(), skippedKeyCount, false);
        }

        ConfigSnapshot snapshot = ConfigSnapshot.of(settings, normalized);
        // A successful result carries the merged settings, the normalized map and the raw extras.
        return new ParseResult(snapshot, extras, skippedKeys, true);
    }

    /**
     * One parsed config key: value is what the snapshot stores, rawValue is the original text for
     * extras, and meta is the experiment data or null for plain entries.
     */
    public static final class ConfigEntry {
        public final String key;
        public final String value;
        public final String rawValue;
        public final ExperimentKey meta;
        public final boolean skipped;

        /** Skipped entry */
        public ConfigEntry() {
            // The no-argument form marks an entry to drop, using empty strings so that its fields
            // are never null.
            this.key = "";
            this.value = "";
            this.rawValue = "";
            this.meta = null;
            this.skipped = true;
        }

        public ConfigEntry(String key, String value, String rawValue, ExperimentKey meta) {
            this.key = key;
            this.value = value;
            this.rawValue = rawValue;
            this.meta = meta;
            this.skipped = false;
        }
    }
}
