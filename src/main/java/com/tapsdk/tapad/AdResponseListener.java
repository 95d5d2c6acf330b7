/*
 * Forwards a reward request's outcome to an Object-typed callback: the AdResponse passes through
 * unchanged on success and the exception as it is on error, on the caller's thread.
 */
package com.tapsdk.tapad;

/** Hands a reward request's outcome to its callback. */
public final class AdResponseListener implements AsyncUtils.ResultCallback<AdResponse> {
    public final AsyncUtils.ResultCallback<Object> callback;

    public AdResponseListener(AsyncUtils.ResultCallback<Object> callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(AdResponse result) {
        callback.onSuccess(result);
    }

    @Override
    public void onError(Exception error) {
        callback.onError(error);
    }
}
