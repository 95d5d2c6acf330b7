package com.tapsdk.tapad;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;

/**
 * Seals each request body in the envelope of the first half of the media key
 * (SessionToken.encodeRequest: Base64 of "mediaId.signature.AES(body)"), marked
 * "Content-Encoding: tap_cryptor". Requests without a body pass unchanged.
 */
public final class PrimaryKeyInterceptor implements Interceptor {
    public final SessionToken token;

    public PrimaryKeyInterceptor(SessionToken token) {
        this.token = token;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        RequestBody body = request.body();
        if (body == null) {
            return chain.proceed(request);
        }
        Buffer buffer = new Buffer();
        body.writeTo(buffer);
        String sealed = token.encodeRequest(buffer.readByteArray());
        MediaType type = body.contentType() != null ? body.contentType() : MediaTypes.PROTOBUF_TYPE;
        return chain.proceed(request.newBuilder()
                .header("Content-Encoding", "tap_cryptor")
                .method(request.method(), RequestBody.create(sealed, type))
                .build());
    }
}
