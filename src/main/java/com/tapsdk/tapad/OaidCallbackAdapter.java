/*
 * Bridges a TaskExecutors.ResultCallback to an OaidClient.ResultCallback: onSuccess casts the data
 * to OaidResult and passes it on, and onError swaps the exception for the client's error result
 * with code 1004.
 */
package com.tapsdk.tapad;

/**
 * OaidClient 回調適配器
 *
 * <p>把異步結果轉交給 {@link OaidClient.ResultCallback}；出錯時回傳錯誤結果。
 */
public final class OaidCallbackAdapter implements TaskExecutors.ResultCallback {

    public final OaidClient oaidClient;
    public final OaidClient.ResultCallback callback;

    public OaidCallbackAdapter(OaidClient oaidClient, OaidClient.ResultCallback callback) {
        this.oaidClient = oaidClient;
        this.callback = callback;
    }

    @Override
    public void onSuccess(Object data) {
        OaidResult result = (OaidResult) data;
        callback.onResult(result);
    }

    @Override
    public void onError(Exception error) {
        error.getMessage();
        callback.onResult(oaidClient.error(1004, "OAID client init interrupted"));
    }
}
