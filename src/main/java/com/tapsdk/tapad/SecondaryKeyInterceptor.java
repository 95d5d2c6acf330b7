package com.tapsdk.tapad;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Opens each successful reply marked "Content-Encoding: tap_cryptor" with the second half of the
 * media key (SessionToken.decodeResponse); other replies pass unchanged. A reply that cannot be
 * opened fails the call with an IOException.
 */
public final class SecondaryKeyInterceptor implements Interceptor {
    public final SessionToken token;

    public SecondaryKeyInterceptor(SessionToken token) {
        this.token = token;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        ResponseBody body = response.body();
        if (!response.isSuccessful() || body == null || !"tap_cryptor".equals(response.header("Content-Encoding"))) {
            return response;
        }
        String sealed = body.string();
        byte[] plain;
        try {
            plain = token.decodeResponse(sealed);
        } catch (Exception e) {
            throw new IOException("response envelope: " + e.getMessage(), e);
        }
        if (plain == null) {
            throw new IOException("response envelope could not be opened");
        }
        return response.newBuilder()
                .removeHeader("Content-Encoding")
                .body(ResponseBody.create(plain, body.contentType()))
                .build();
    }
}
