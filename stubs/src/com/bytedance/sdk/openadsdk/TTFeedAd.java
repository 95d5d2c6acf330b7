package com.bytedance.sdk.openadsdk;

/** Stand-in for a loaded CSJ native feed ad, valid for an hour. */
public class TTFeedAd {
    private final long expiration = System.currentTimeMillis() + 3600_000L;

    public long getExpirationTimestamp() {
        return expiration;
    }
}
