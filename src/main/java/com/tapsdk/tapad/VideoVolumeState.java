package com.tapsdk.tapad;

/**
 * The feed video volume shared by the feed ads of one TapAdNative: 1 open, 0 muted. TapFeedAdImpl keeps the
 * chosen value under "settings_volume_state" in the cache, which seeds a new state.
 */
public final class VideoVolumeState {
    public int value;

    public VideoVolumeState() {
        Object saved = CacheManager.getInstance().get("settings_volume_state", String.class, 2);
        value = "1".equals(saved) ? 1 : 0;
    }
}
