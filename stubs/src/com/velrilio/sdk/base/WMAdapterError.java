package com.velrilio.sdk.base;

/** Stand-in for the error a WindMill custom adapter reports. */
public class WMAdapterError {
    private final int errorCode;
    private final String message;

    public WMAdapterError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public WMAdapterError(int errorCode, String extraCode, String message) {
        this(errorCode, message);
    }

    public int getErrorCode() { return errorCode; }
    public String getMessage() { return message; }
}
