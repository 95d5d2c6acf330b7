/*
 * Performs the same body rewrite as `MediaConfigEncryptionInterceptor`, but parses the body as a
 * `SpaceConfigRequest`. The body is copied into a `Buffer`, parsed, encrypted by the given
 * `CryptoStrategy`, and resent as a String with a protobuf content type and a custom
 * `Content-Encoding`. Bodyless requests pass through unchanged. Any failure becomes an
 * `IOException`, which stops the request before it is sent.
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

public class SpaceConfigEncryptionInterceptor implements Interceptor {

    private final CryptoStrategy mEncryptionStrategy;

    /**
     * A null strategy is only detected when a request with a body arrives.
     */
    public SpaceConfigEncryptionInterceptor(CryptoStrategy encrypts) {
        mEncryptionStrategy = encrypts;
    }


    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain)
            throws IOException {
        String msg;
        Request request = chain.request();
        RequestBody requestBody = request.body();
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
                // A body that is not a valid `SpaceConfigRequest` makes `parseFrom` throw, and the
                // catch below handles it.
                DirichletSdk.SpaceConfigRequest spaceConfigRequest = DirichletSdk.SpaceConfigRequest.parseFrom(buffer.inputStream());
                base64EncodedPb = mEncryptionStrategy.encrypt(spaceConfigRequest);
            } catch (Exception e) {
                // The message is the cause followed by the exception message, separated by a
                // space. For example, cause "X" and message "Y" give "encrypt fail:X Y". Here the
                // original exception is also kept as the cause of the new one.
                msg = "";
                if (e.getCause() != null) {
                    msg = msg + e.getCause();
                }
                if (e.getMessage() != null) {
                    if (msg.length() > 0) msg = msg + " ";
                    msg = msg + e.getMessage();
                }
                // This is an IOException, so Callback.onFailure(IOException) receives it.
                throw new IOException("encrypt fail:" + msg, e);
            } finally {
                // Clears the copied body bytes whether or not encryption succeeded.
                if (buffer != null) {
                    buffer.clear();
                }
            }
        } else {
            throw new IOException("No encryption strategy");
        }

        // With no charset on the media type, OkHttp writes the encrypted String as UTF-8.
        RequestBody result = RequestBody.create(mediaType, base64EncodedPb);
        Request.Builder mRequestBuilder = request.newBuilder();
        mRequestBuilder.header("Content-Type", "application/x-protobuf");
        mRequestBuilder.header("Content-Encoding", "tap_cryptor");
        // The original method is preserved, and only the body and the two headers above change.
        mRequestBuilder.method(request.method(), result);
        return chain.proceed(mRequestBuilder.build());
    }

}
