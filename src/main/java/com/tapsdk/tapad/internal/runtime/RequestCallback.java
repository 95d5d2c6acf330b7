/*
 * Receives OkHttp's outcome for one request sent by HttpRequester.enqueue and forwards it to the
 * owner's main-thread posting methods, along with the request's RequestTiming. A completed HTTP
 * exchange goes to postResponse with its status and body text whatever the status code; transport
 * errors and body-read failures go to postFailure with a code from classifyError. Nothing is
 * reported when requestId is zero or below or when no listener is set.
 */
package com.tapsdk.tapad.internal.runtime;

import java.io.IOException;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public final class RequestCallback implements Callback {

    public final HttpRequester owner;
    public final Request request;
    public final int requestId;
    public final HttpRequester.RequestTiming timing;

    public RequestCallback(HttpRequester owner, Request request, int requestId, HttpRequester.RequestTiming timing) {
        this.owner = owner;
        this.request = request;
        this.requestId = requestId;
        this.timing = timing;
    }

    @Override
    public void onFailure(final Call call, final IOException ioe) {
        Objects.toString(request.url());
        final HttpRequester.ResponseListener listener = owner.responseListener;
        if (requestId > 0 && listener != null) {
            owner.postFailure(
                    listener,
                    requestId,
                    HttpRequester.classifyError(ioe),
                    ioe.getMessage(),
                    timing);
        }
    }

    @Override
    public void onResponse(final Call call, final Response response) {
        try {
            final int status = response.code();
            final HttpRequester.ResponseListener listener = owner.responseListener;
            if (requestId > 0 && listener != null) {
                final long readStartNanos = System.nanoTime();
                final String data = response.body() != null ? response.body().string() : "";
                timing.responseReadMs = HttpRequester.elapsedMillis(readStartNanos, System.nanoTime());
                owner.postResponse(listener, requestId, status, data, timing);
            }
        } catch (IOException error) {
            final HttpRequester.ResponseListener listener = owner.responseListener;
            if (requestId > 0 && listener != null) {
                owner.postFailure(
                        listener,
                        requestId,
                        HttpRequester.classifyError(error),
                        error.getMessage(),
                        timing);
            }
        } finally {
            response.close();
        }
    }
}
