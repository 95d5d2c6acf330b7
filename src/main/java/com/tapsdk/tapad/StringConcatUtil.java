/*
 * Joins two strings with +, so a null argument appears as the text "null".
 */
package com.tapsdk.tapad;

public final class StringConcatUtil {

    public static String concat(String a, String b) {
        return a + b;
    }
}
