/*
 * Holds two strings: first is the raw value and second is the distinct id passed to the
 * constructor.
 */
package com.tapsdk.tapad;

import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class TextPair {
    public final String first;
    public final String second;

    public TextPair(String rawValue, String superProps, String distinctId) {
        this.first = rawValue;
        this.second = distinctId;
    }
}
