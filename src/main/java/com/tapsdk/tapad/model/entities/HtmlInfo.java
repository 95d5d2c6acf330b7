package com.tapsdk.tapad.model.entities;

/** An html material of an ad. expireTime is in seconds; -1 means no expiry. */
public class HtmlInfo {
    public long expireTime = -1L;
}
