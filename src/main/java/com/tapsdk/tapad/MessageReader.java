/*
 * Walks a little-endian ByteBuffer over a message body. Each read consumes one length-prefixed
 * field and advances the position, so fields must be read in the order they were written.
 */
package com.tapsdk.tapad;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/** Reads a message body's fields in order, each a 4-byte little-endian length (like the header's) and that many bytes. */
public final class MessageReader {
    private final ByteBuffer buffer;

    public MessageReader(byte[] body) {
        buffer = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
    }

    public byte[] readBytes() throws MessageFormatException {
        try {
            int length = buffer.getInt();
            // A negative length, or one longer than the bytes left, is rejected before allocating.
            // For example, length 10 with 6 bytes left throws.
            if (length < 0 || length > buffer.remaining()) throw new MessageFormatException("field length " + length);
            byte[] bytes = new byte[length];
            buffer.get(bytes);
            return bytes;
        } catch (BufferUnderflowException e) {
            // Fewer than four bytes left for the length surfaces as the same checked exception.
            throw new MessageFormatException("body ends inside a field length");
        }
    }

    public String readString() throws MessageFormatException {
        return new String(readBytes(), StandardCharsets.UTF_8);
    }
}
