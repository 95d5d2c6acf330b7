/*
 * Holds a single compile-time boolean constant set to true.
 */
package com.tapsdk.tapad;

public final class AssertionsOff {
    static final boolean assertionsOff = true;
}
