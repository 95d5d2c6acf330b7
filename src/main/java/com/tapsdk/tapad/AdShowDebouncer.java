/*
 * Rate-limits ad shows by ad type and by ad key through static, process-wide timestamp maps. It is
 * active only while the ad_show_debounce_switch flag from ExperimentFlags is true. allowShow and
 * allowKeyedShow keep separate key maps, so neither affects the other. Only allowed shows write a
 * timestamp, so each window runs from the last allowed show, not from a blocked attempt.
 */
package com.tapsdk.tapad;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 广告展示防抖器
 *
 * <p>防抖：在 N 毫秒内，只允许第一次展示执行，后续调用被拦截。
 *
 * <p>实验开关（ad_show_debounce_switch=true）开启时：
 * 1. 按 key 维度防抖：相同 key 在 N 毫秒内只允许一次
 * 2. 按类型兜底防抖：没有 key 时，同类型需间隔 N 毫秒
 */
public final class AdShowDebouncer {

    // 按类型的 key 维度最小展示间隔
    public static final ConcurrentHashMap<AdType, Long> typeIntervalMillis = new ConcurrentHashMap<>();

    // 类型 → 上次展示时间戳
    public static final ConcurrentHashMap<AdType, Long> lastShowByType = new ConcurrentHashMap<>();

    // 组合 key → 上次展示时间戳
    public static final ConcurrentHashMap<String, Long> lastShowByKey = new ConcurrentHashMap<>();
    /**
     * Window for allowShow, read by both its keyed and key-less branches; a type missing here
     * falls back to 500 ms.
     */
    public static final ConcurrentHashMap<AdType, Long> keyIntervalMillis = new ConcurrentHashMap<>();
    static {
        // All three types start at 500 ms in both interval maps; changing one map leaves the other
        // method's window unchanged.
        keyIntervalMillis.put(AdType.InterstitialAd,  500L);
        keyIntervalMillis.put(AdType.RewardedAd,  500L);
        keyIntervalMillis.put(AdType.SplashAd,  500L);

        typeIntervalMillis.put(AdType.InterstitialAd,  500L);
        typeIntervalMillis.put(AdType.RewardedAd,  500L);
        typeIntervalMillis.put(AdType.SplashAd,  500L);
    }

    /**
     * Maps a composite key to its last allowed time for allowKeyedShow only, kept apart from
     * lastShowByKey.
     */
    public static final ConcurrentHashMap<String, Long> keyShowTimes = new ConcurrentHashMap<>();

    /**
     * 检查是否允许展示（仅实验开关开启时生效）
     *
     * <p>有 key 时按 key 维度判定（相同 key 在间隔内只允许一次），并记录类型维度的展示时间；
     * 无 key 时按类型维度兜底判定（同类型在间隔内只允许一次）。
     * 实验未开启时始终返回 true。
     *
     * @param adType 广告类型
     * @param adKey  广告唯一标识，为空时仅做类型兜底防抖
     * @return true-允许展示；false-静默拦截
     */
    public static boolean allowShow(AdType adType, String adKey) {
        // 实验关闭：全部直接放行，不做任何防抖处理
        boolean enabled = ExperimentFlags.putFlag("ad_show_debounce_switch", false);
        if (!enabled) return true;

        long now = System.currentTimeMillis();

        if (adKey != null && !adKey.isEmpty()) {
            // Prefixing the type keeps equal keys of different types apart, e.g. SplashAd_abc and
            // RewardedAd_abc.
            String compositeKey = adType.name() + "_" + adKey;
            Long lastKeyTime  = lastShowByKey.get(compositeKey);
            if (lastKeyTime != null){
                Long interval = keyIntervalMillis.get(adType);
                long  k_interval = interval  != null ? interval  : 500L;
                // Example with 500 ms: last allowed at 1000, a call at 1300 gives 300 < 500 and is
                // blocked without touching the stamp; a call at 1500 gives 500, is allowed and
                // moves the stamp to 1500.
                if (now - lastKeyTime < k_interval){
                    adType.name();
                    return false;
                }
            }
            lastShowByKey.put(compositeKey, now);
            // Recording the type time here lets the key-less branch block a same-type show without
            // a key inside the window.
            lastShowByType.put(adType, now);
            return true;
        } else {
            Long lastTypeTime = lastShowByType.get(adType);
            if (lastTypeTime != null){
                Long interval = keyIntervalMillis.get(adType);
                long k_interval = interval != null ? interval : 500L;
                if (now - lastTypeTime < k_interval){
                    adType.name();
                    return false;
                }
            }
            lastShowByType.put(adType, now);
            return true;
        }

    }

    /**
     * 检查是否允许展示（按 key 维度防抖，仅实验开关开启时生效）
     *
     * <p>适用于同一 key 需要重复展示、但相邻展示不能过近的场景。
     * key 为空或实验未开启时始终返回 true。
     *
     * @param adType 广告类型
     * @param adKey  广告唯一标识
     * @return true-允许展示；false-静默拦截
     */
    public static boolean allowKeyedShow(AdType adType, String adKey) {
        // A null or empty key returns true before the flag is read, so no timestamp is kept for
        // it.
        if (adKey == null || adKey.isEmpty()) {
            return true;
        }

        boolean enabled = ExperimentFlags.putFlag("ad_show_debounce_switch", false);
        if (!enabled) return true;

        long now = System.currentTimeMillis();
        String compositeKey = adType.name() + "_" + adKey;

        Long lastTime = keyShowTimes.get(compositeKey);
        if (lastTime != null) {
            Long interval = typeIntervalMillis.get(adType);
            long intervalMillis = interval != null ? interval : 500L;
            if (now - lastTime < intervalMillis) {
                adType.name();
                return false;
            }
        }

        keyShowTimes.put(compositeKey, now);
        return true;
    }

}
