package com.tapsdk.tapad;

public final class AssertionsOff implements BinderCallback {
    /**
     * A compile-time constant, inlined wherever it is read.
     */
    static final boolean assertionsOff = true;
}
