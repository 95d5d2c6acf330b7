package com.tapsdk.tapad;

/** A failed ad load with the SDK's error code (ErrorCode) and the request it belongs to. */
public class AdRequestException extends RuntimeException {
    public final int errorCode;
    public final String errorMessage;
    public final String requestId;
    public String requestUuid;

    public AdRequestException(int errorCode, String errorMessage, String requestId) {
        super(errorMessage);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.requestId = requestId;
    }

    /** The server filled no ad. */
    public AdRequestException(String errorMessage, String requestId) {
        this(ErrorCode.NO_FILL.code, errorMessage, requestId);
    }
}
