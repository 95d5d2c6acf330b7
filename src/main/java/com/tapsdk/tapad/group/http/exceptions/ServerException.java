package com.tapsdk.tapad.group.http.exceptions;

/** A config server answer that is no usable reply: its HTTP code and message, and the server's detail. */
public class ServerException extends Exception {
    public final int code;
    public final String detail;

    public ServerException(int code, String message, String detail) {
        super(code + " " + message);
        this.code = code;
        this.detail = detail;
    }
}
