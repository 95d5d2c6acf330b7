/*
 * Rewrites the body of each outgoing request that has one. The body is serialised into an okio
 * `Buffer`, parsed back as a `MediaConfigRequest` protobuf, and given to the `CryptoStrategy`
 * supplied at construction. The String it returns becomes the new body, sent with a protobuf
 * content type and a custom `Content-Encoding`. Requests without a body go through untouched. A
 * null strategy, or any failure while serialising, parsing or encrypting, throws an `IOException`,
 * and a request with a body is then not forwarded with its original bytes.
 */
package com.tapsdk.tapad.group.http;

import androidx.annotation.NonNull;

import com.tapsdk.tapad.group.entities.DirichletSdk;
import com.tapsdk.tapad.group.utils.CryptoStrategy;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

public class MediaConfigEncryptionInterceptor implements Interceptor {

    private final CryptoStrategy mEncryptionStrategy;

    /**
     * A null strategy is accepted here and only rejected inside `intercept`, so the failure shows
     * up per request rather than at construction.
     */
    public MediaConfigEncryptionInterceptor(CryptoStrategy encrypts) {
        mEncryptionStrategy = encrypts;
    }


    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain)
            throws IOException {
        String msg;
        Request request = chain.request();
        RequestBody requestBody = request.body();
        // Bodyless requests skip the strategy check entirely, so they still go through even when
        // the strategy is null.
        if (requestBody == null) {
            return chain.proceed(request);
        }

        MediaType mediaType = MediaType.parse("application/x-protobuf");
        Buffer buffer = null;
        String base64EncodedPb;
        if (mEncryptionStrategy != null) {
            try {
                buffer = new Buffer();
                requestBody.writeTo(buffer);
                // If the bytes are not a valid `MediaConfigRequest`, `parseFrom` throws. That
                // exception is caught below and rethrown as "encrypt fail:".
                DirichletSdk.MediaConfigRequest mediaConfig = DirichletSdk.MediaConfigRequest.parseFrom(buffer.inputStream());
                base64EncodedPb = mEncryptionStrategy.encrypt(mediaConfig);
            } catch (Exception e) {
                // Builds the detail text from the cause, then the message, joined by a space. For
                // example, cause "X" and message "Y" give "encrypt fail:X Y"; with neither, only
                // "encrypt fail:". The original exception is not attached to the new one.
                msg = "";
                if (e.getCause() != null) {
                    msg = msg + e.getCause();
                }
                if (e.getMessage() != null) {
                    if (msg.length() > 0) msg = msg + " ";
                    msg = msg + e.getMessage();
                }
                // This is an IOException, so it arrives through a Callback's
                // onFailure(IOException).
                throw new IOException("encrypt fail:" + msg);
            } finally {
                // Runs on both success and failure, dropping the copied body bytes held in the
                // buffer.
                if (buffer != null) {
                    buffer.clear();
                }
            }
        } else {
            throw new IOException("No encryption strategy");
        }

        // The media type carries no charset, so OkHttp encodes the encrypted String as UTF-8.
        RequestBody result = RequestBody.create(mediaType, base64EncodedPb);
        Request.Builder mRequestBuilder = request.newBuilder();
        mRequestBuilder.header("Content-Type", "application/x-protobuf");
        mRequestBuilder.header("Content-Encoding", "tap_cryptor");
        // Keeps the original HTTP method but swaps in the new body. `Content-Length` is taken from
        // the replacement body.
        mRequestBuilder.method(request.method(), result);
        return chain.proceed(mRequestBuilder.build());
    }

}
