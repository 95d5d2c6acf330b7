/*
 * Handles an API request result; onSuccess casts the response to ApiResponse, so any other type
 * throws ClassCastException.
 */
package com.tapsdk.tapad;

public final class ResponseCallback implements ApiRequest.ResultCallback {



  @Override
  public void onSuccess(Object response) {
    ApiResponse result = (ApiResponse) response;
  }

  @Override
  public void onError(Exception exception) {

  }
}
