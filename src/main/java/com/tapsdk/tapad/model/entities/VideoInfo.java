package com.tapsdk.tapad.model.entities;

/** The video of an ad's material. expireTime is in seconds; -1, as the bid reply gives no other, means no expiry. */
public class VideoInfo {
    public String videoUrl;
    public int duration;
    public int width;
    public int height;
    public ImageInfo coverImage;
    public long expireTime = -1L;
}
