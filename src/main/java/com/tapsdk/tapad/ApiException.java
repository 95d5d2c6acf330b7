package com.tapsdk.tapad;

import com.tapsdk.tapad.model.entities.TrackBackData;

/**
 * A failed call to the ad server: statusCode is the HTTP status (non-2xx), the server's own code, or
 * the SDK's (102001 network, 102006 error message, 9999 other); debugMessage is the text to show.
 */
public class ApiException extends RuntimeException {
    public final int statusCode;
    public final String debugMessage;
    public final TrackBackData trackBackData;

    public ApiException(int statusCode, String message, String debugMessage, TrackBackData trackBackData) {
        super(message);
        this.statusCode = statusCode;
        this.debugMessage = debugMessage;
        this.trackBackData = trackBackData;
    }
}
