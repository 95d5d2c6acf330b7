package com.tapsdk.tapad;

import android.util.Base64;

/** Base64 without line breaks, as the request envelope (SessionToken, AesCipher) carries it. */
public final class Base64Codec {
    public static final class Holder {
        public static final Base64Codec INSTANCE = new Base64Codec();
    }

    public String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
