/*
 * Unchecked exception that carries only a message, passed straight to RuntimeException.
 */
package com.tapsdk.tapad;

public final class SdkRuntimeException extends RuntimeException {
    public SdkRuntimeException(String message) {
        super(message);
    }
}
