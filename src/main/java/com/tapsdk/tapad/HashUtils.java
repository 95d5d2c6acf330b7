/*
 * Turns text into upper-case hex digests of its UTF-8 bytes. It returns empty text for null input
 * or an algorithm the platform lacks.
 */
package com.tapsdk.tapad;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** Hex digests of text ids. */
public final class HashUtils {
    public static String md5(String text) {
        return hash("MD5", text);
    }

    public static String hash(String algorithm, String text) {
        if (text == null) return "";
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // %02X writes each byte as two digits, so an MD5 result is 32 characters.
            for (byte b : digest) sb.append(String.format("%02X", b));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }
}
