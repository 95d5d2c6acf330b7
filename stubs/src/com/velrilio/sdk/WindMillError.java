package com.velrilio.sdk;

/** Stand-in for WindMill's error: a code and a message. */
public class WindMillError {
    public static final WindMillError ERROR_AD_NO_FILL = new WindMillError(500422, "no ad fill");
    public static final WindMillError ERROR_AD_ADAPTER_LOAD = new WindMillError(600100, "adapter load error");
    private final int errorCode;
    private final String message;

    public WindMillError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
