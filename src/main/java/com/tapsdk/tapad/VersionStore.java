/*
 * Persists per-bundle version state in one private SharedPreferences file, with keys prefixed by
 * the bundle name: an active version, a floor, an optional staged version, and a set of failed
 * versions with failure timestamps. stageVersion and activateVersion move a version forward, and
 * markFailed records a failure. checkVersion decides whether a candidate bundle may be taken,
 * returning a reason string or null. The Clock supplies the time used for failure records.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

public final class VersionStore {

    private static final String BUNDLE_PREFS = "dirichlet_bundle";
    public final SharedPreferences prefs;
    public final Clock clock;

    /**
     * Created lazily with double-checked locking; volatile makes the published instance visible to
     * other threads.
     */
    public static volatile VersionStore instance;

    /**
     * 单例方法，用于获取实例
     *
     * @return 单例实例
     */
    public static VersionStore getInstance(Context context) {
        if (instance == null) {
            synchronized (VersionStore.class) {
                if (instance == null) {
                    instance = new VersionStore(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public VersionStore(Context context) {
        this(context, System::currentTimeMillis);
    }

    public VersionStore(Context context, Clock clock) {
        this.prefs = context.getSharedPreferences(BUNDLE_PREFS, Context.MODE_PRIVATE);
        this.clock = clock;
    }

    /** 激活指定版本的 bundle 配置 */
    public void activateVersion(long version, String bundleName) {
        // Activating clears the staged version only if it is not newer, so activating 5 keeps
        // staged 7 but drops staged 4; the floor only ever rises.
        if (version <= 0) return;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(bundleName + ".active_version", version);
        long stagedVersion = getStagedVersion(bundleName);
        if (stagedVersion > 0 && stagedVersion <= version) {
            editor.remove(bundleName + ".staged_version");
        }
        // 更新下限值
        if (version > getFloor(bundleName)) {
            editor.putLong(bundleName + ".floor", version);
        }

        editor.apply();
    }

    /**
     * 检查 bundle 配置版本，返回不采用原因。
     *
     */
    public String checkVersion(BundleEntry bundle) {
        if (TextUtils.isEmpty(bundle.url)) {
            return "missing_url";
        }
        // 检查版本是否比当前版本更新
        long version = bundle.version;
        // A candidate must beat both active and staged: with active 3 and staged 5, version 5 is
        // rejected as not_newer and 6 passes this check.
        long current = Math.max(getActiveVersion(bundle.name), getStagedVersion(bundle.name));
        if (version <= current) {
            return "not_newer";
        }
        // 检查版本是否满足版本下限
        long floor = getFloor(bundle.name);
        // After activating 10 then 5, active is 5 but the floor stays 10, so version 7 passes the
        // newer check but fails here.
        if (version < floor) {
            getFloor(bundle.name);
            return "below_floor";
        }
        // 检查版本是否失败，避免频繁重试
        synchronized (this) {
            if (version > 0) {
                String versionStr = Long.toString(version);
                Set<String> failedVersions = prefs.getStringSet(bundle.name + ".failed_versions", null);
                // The stored set is copied before editing, because SharedPreferences does not
                // allow changing the set it returns.
                Set<String> failedVersionsCopy = failedVersions != null ? new HashSet<>(failedVersions) : new HashSet<>();
                if (failedVersionsCopy.contains(versionStr)) {
                    long failedAt = prefs.getLong(bundle.name + ".failed_at." + version, 0);
                    long now = clock.now();
                    // A failure blocks the version for 24 hours (86,400,000 ms); a missing
                    // timestamp or one in the future counts as expired.
                    if (failedAt > 0 && now >= failedAt && now - failedAt < 24 * 60 * 60 * 1000) {
                        return "recent_failed";
                    }
                    // 清理过期的失败记录
                    failedVersionsCopy.remove(versionStr);
                    SharedPreferences.Editor editor = prefs
                            .edit()
                            .remove(bundle.name + ".failed_at." + version);
                    if (failedVersionsCopy.isEmpty()) {
                        editor.remove(bundle.name + ".failed_versions");
                    } else {
                        editor.putStringSet(bundle.name + ".failed_versions", failedVersionsCopy);
                    }
                    editor.apply();
                }
            }
            return null;
        }

    }

    public long getActiveVersion(String bundleName) {
        // 获取指定 bundle 的激活版本号
        long selected = prefs.getLong(bundleName + ".active_version", 0);
        if (selected > 0) {
            return selected;
        }
        // With no active version the floor stands in, so a bundle whose floor is 8 reports active
        // 8.
        return prefs.getLong(bundleName + ".floor", 0);
    }

    public long getFloor(String bundleName) {
        return prefs.getLong(bundleName + ".floor", 0);
    }

    /**
     * Locks the same monitor as the failure check in checkVersion, so the read-modify-write of the
     * set does not interleave; the timestamp is refreshed even if the version was already listed.
     */
    public synchronized void markFailed(long version, String bundleName) {
        // 标记指定 bundle 的失败版本
        if (version <= 0) return;

        // 添加到失败版本集合
        Set<String> failedVersions = prefs.getStringSet(bundleName + ".failed_versions", null);
        Set<String> failedVersionsCopy = failedVersions != null ? new HashSet<>(failedVersions) : new HashSet<>();
        SharedPreferences.Editor editor = prefs.edit();
        if (failedVersionsCopy.add(Long.toString(version))) {
            editor.putStringSet(bundleName + ".failed_versions", failedVersionsCopy);
        }

        editor.putLong(bundleName + ".failed_at." + version, clock.now());

        // 如果是当前 staged 版本，清理 staged 版本
        if (version == getStagedVersion(bundleName)) {
            editor.remove(bundleName + ".staged_version");
        }

        editor.apply();
    }

    public void clearStagedVersion(String bundleName) {
        // 移除 staged 版本设置
        prefs.edit().remove(bundleName + ".staged_version").apply();
    }

    public long getStagedVersion(String bundleName) {
        // 获取指定 bundle 的待激活版本号
        return prefs.getLong(bundleName + ".staged_version", 0);
    }

    public void stageVersion(long version, String bundleName) {
        // 标记指定 bundle 的待激活版本号
        if (version <= 0) return;
        // Versions not above both active and staged are ignored, so staging never moves backwards.
        long activeVersion = Math.max(getActiveVersion(bundleName), getStagedVersion(bundleName));
        if (version <= activeVersion) {
            return;
        }
        prefs.edit().putLong(bundleName + ".staged_version", version).apply();
    }

    public interface Clock {
        long now();
    }
}
