package com.tapsdk.tapad;

/** A device-id reader that is unsupported or failed. */
public class OaidException extends RuntimeException {
    public OaidException(String message) {
        super(message);
    }

    public OaidException(Throwable cause) {
        super(cause);
    }
}
