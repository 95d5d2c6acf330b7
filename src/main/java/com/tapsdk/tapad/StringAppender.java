/*
 * Appends two strings to a builder and returns its whole content, keeping any earlier text: a
 * builder holding a, given b and c, returns abc.
 */
package com.tapsdk.tapad;

public final class StringAppender {
    public static String appendTwo(StringBuilder stringbuilder, String s, String s1) {
        stringbuilder.append(s);
        stringbuilder.append(s1);
        return stringbuilder.toString();
    }
}
