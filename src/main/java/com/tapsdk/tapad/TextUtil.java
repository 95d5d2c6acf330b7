/*
 * Concatenates a string prefix with the decimal text of an int.
 */
package com.tapsdk.tapad;

public final class TextUtil {
    /**
     * 追加整数
     */
    public static String appendInt(String prefix, int value) {
        return new StringBuilder(prefix).append(value).toString();
    }
}
