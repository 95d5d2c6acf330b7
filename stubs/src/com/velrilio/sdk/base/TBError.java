package com.velrilio.sdk.base;

/** Stand-in for WindMill's error catalogue: an error with its code, extra code, message and internal details; copy() to adjust one. */
public class TBError {
    public static final TBError ERROR_ADN_INIT = new TBError(600101, "adn init error");
    public static final TBError ERROR_ADN_LOAD = new TBError(600102, "adn load error");

    private final int errorCode;
    private String message;
    private int internalCode;
    private String internalMsg;

    TBError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public TBError copy() {
        return new TBError(errorCode, message);
    }

    public int getErrorCode() { return errorCode; }
    public String getExtraErrorCode() { return String.valueOf(internalCode); }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public void setInternalCode(int code) { this.internalCode = code; }
    public void setInternalMsg(String msg) { this.internalMsg = msg; }
}
