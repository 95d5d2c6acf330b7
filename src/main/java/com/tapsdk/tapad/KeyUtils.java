package com.tapsdk.tapad;

/** Cache keys of the SDK: the kind, then the MD5 of the id. */
public final class KeyUtils {
    public static String buildKey(String id, String kind) {
        return kind + "_" + HashUtils.md5(id);
    }
}
