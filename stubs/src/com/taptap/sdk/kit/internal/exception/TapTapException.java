package com.taptap.sdk.kit.internal.exception;

/** Stand-in for the TapTap SDK kit's error: a code (an HTTP status for server errors) and a message. */
public class TapTapException extends Exception {
    public final int code;

    public TapTapException(int code, String message) {
        super(message);
        this.code = code;
    }
}
