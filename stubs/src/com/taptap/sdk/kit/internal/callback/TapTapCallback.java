package com.taptap.sdk.kit.internal.callback;

import com.taptap.sdk.kit.internal.exception.TapTapException;

/** Stand-in for the TapTap SDK kit's result callback. */
public interface TapTapCallback<T> {
    void onSuccess(T result);

    default void onCancel() {
    }

    void onFail(TapTapException exception);
}
