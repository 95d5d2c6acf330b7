/*
 * Holds the OkHttp media types for protobuf and UTF-8 plain-text request bodies, parsed once when
 * the class loads.
 */
package com.tapsdk.tapad;

import okhttp3.MediaType;

public final class MediaTypes {

    public static final MediaType PROTOBUF_TYPE = MediaType.parse("application/x-protobuf");
    public static final MediaType PLAIN_TEXT_TYPE = MediaType.parse("text/plain; charset=utf-8");

    static {
        MediaType.parse("application/json");
    }
}
