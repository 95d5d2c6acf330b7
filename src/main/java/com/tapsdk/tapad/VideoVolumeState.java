package com.tapsdk.tapad;

/**
 * The feed video volume shared by the feed ads of one TapAdNative: 1 open, 0 muted (the start). TapFeedAdImpl
 * keeps the chosen value under "settings_volume_state" in the cache.
 */
public final class VideoVolumeState {
    public int value;
}
