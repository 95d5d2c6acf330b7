package com.tapsdk.tapad;

/** A message body that ends before the field being read. */
public final class MessageFormatException extends Exception {
    public MessageFormatException(String message) {
        super(message);
    }
}
