package com.tapsdk.tapad;

/** The SDK's error codes as load listeners receive them, each with its default text. */
public enum ErrorCode {
    UNKNOWN_ERROR(100001, "unknown error"),
    PARAM_ERROR(100002, "invalid ad request"),
    NOT_INITIALIZED(100004, "SDK not initialized"),
    MEDIA_KEY_INVALID(101003, "media key invalid"),
    NETWORK_ERROR(102001, "network error"),
    SERVER_ERROR(102006, "server error"),
    NO_AD(103001, "failed to get ad"),
    NO_FILL(103002, "no ad filled"),
    SHOW_THROTTLED(103004, "requested too often"),
    LOAD_ERROR(104001, "failed to load ad material");

    public final int code;
    public final String message;

    ErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /** The entry of that code; UNKNOWN_ERROR for codes the SDK does not define. */
    public static ErrorCode fromCode(int code) {
        for (ErrorCode e : values()) {
            if (e.code == code) return e;
        }
        return UNKNOWN_ERROR;
    }
}
