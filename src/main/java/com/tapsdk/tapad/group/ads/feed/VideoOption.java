package com.tapsdk.tapad.group.ads.feed;

/** How a feed ad's video plays. */
public class VideoOption {
    public enum AutoPlayPolicy { WIFI, ALWAYS, NEVER }

    public AutoPlayPolicy autoPlayPolicy = AutoPlayPolicy.WIFI;
}
