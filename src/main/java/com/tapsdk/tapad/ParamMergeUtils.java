/*
 * Merges extra request parameters into a target map, with a fixed set of reserved keys handled
 * apart from ordinary ones. Both merge methods skip null keys and judge emptiness through
 * isNotBlank, where null and whitespace-only text count as blank. Only params is written to.
 */
package com.tapsdk.tapad;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 通用参数合并工具类。
 *
 */
public final class ParamMergeUtils {

    /**
     * 保留字段：合并时按单独的规则处理。
     */
    public static final Set<String> reservedParamKeys = Collections.unmodifiableSet(
            new HashSet<String>(Arrays.asList(
                    "adn_did",
                    "oaid",
                    "drm_id",
                    "idfa",
                    "device_id",
                    "session_id",
                    "sdk_version",
                    "sdk_version_code",
                    "os_type",
                    "media_id",
                    "app_package",
                    "app_version",
                    "device_brand",
                    "device_manufacturer",
                    "device_model",
                    "os_version"
            ))
    );

    /**
     * 合并来自 {@code extraParams} 的参数到目标 {@code params} 中。
     *
     * <p><b>合并规则：</b>
     * <ul>
     *     <li>普通字段：仅在目标 map 中为空值或不存在时，才将新值写入</li>
     *     <li>保留字段（reserved）：新值非空时覆盖已有值</li>
     * </ul>
     *
     * @param params      目标请求参数
     * @param extraParams 额外参数（HashMap 类型，直接 entrySet 遍历）
     */
    public static void mergeParams(Map params, HashMap extraParams) {
        // An empty map returns before any entry is visited, so params is left unchanged.
        if (extraParams.isEmpty()) {
            return;
        }
        Set<Map.Entry> extraParamSet = extraParams.entrySet();
        for (Map.Entry entry : extraParamSet) {
            String key = (String) entry.getKey();
            if (key == null) {
                continue;
            }
            Object value = entry.getValue();
            // Example: target {os_type:"1"} and extra {os_type:"2", foo:"x"}. os_type is reserved
            // and "2" is not blank, so it overwrites "1". foo is written only because the target
            // holds no non-blank foo.
            boolean isReserved = reservedParamKeys.contains(key);
            // 普通字段仅在目标中为空时设置；保留字段在新值非空时覆盖
            boolean shouldSet = isReserved ? isNotBlank(value) : !isNotBlank(params.get(key));

            if (shouldSet) {
                params.put(key, value);
            }
        }
    }

    /**
     * 合并参数：普通字段在新值非空或目标为空时写入；
     * 保留字段仅在目标为空且新值非空时写入。
     *
     * @param params      目标参数 Map
     * @param extraParams 额外参数
     */
    public static void mergeParamsFiltered(Map<String, Object> params, Map<String, ?> extraParams) {
        if (params == null || extraParams == null || extraParams.isEmpty()) {
            return;
        }
        for (Map.Entry<String, ?> entry : extraParams.entrySet()) {
            String key = entry.getKey();
            if (key == null) {
                continue;
            }
            Object value = entry.getValue();
            // Example: target {device_id:"a", foo:""} and extra {device_id:"b", foo:null}.
            // device_id is skipped because the reserved target value is non-blank. foo is written
            // as null because both values are blank, so a blank value can replace a blank or
            // absent one.
            boolean isBlankValue = !isNotBlank(value);
            // 空的新值不覆盖已有非空值；保留字段不覆盖已有非空值，也不写入空值
            if ((isBlankValue && isNotBlank(params.get(key)))
                    || (reservedParamKeys.contains(key) && (isNotBlank(params.get(key)) || isBlankValue))) {
                continue;
            }
            params.put(key, value);
        }
    }

    /**
     * 判断值是否非空（null 或空白字符串视为空）
     */
    public static boolean isNotBlank(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof CharSequence) {
            // Text such as "  " trims to length 0 and counts as blank. Any non-text object, even
            // zero or an empty collection, counts as not blank.
            return value.toString().trim().length() > 0;
        }
        return true;
    }
}
