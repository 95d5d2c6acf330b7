/*
 * Immutable wrapper around one String value, which may be null.
 */
package com.tapsdk.tapad;

public final class StringHolder {

    public final String value;

    public StringHolder(String value) {
        this.value = value;
    }
}
