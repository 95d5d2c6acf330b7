package com.tapsdk.tapad;

/** One message as MessageDecoder cuts it from its 8-byte header: the type and the body. */
public final class Frame {
    public final int type;
    public final byte[] body;

    public Frame(int type, byte[] body) {
        this.type = type;
        this.body = body;
    }
}
