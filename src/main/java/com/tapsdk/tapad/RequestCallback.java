package com.tapsdk.tapad;

/**
 * Both outcomes are ignored apart from casting a success result to AdResponse.
 */
public final class RequestCallback implements TaskExecutors.TaskCallback {
  @Override
  public final void onError(Exception error) {
  }

  @Override
  public final void onSuccess(Object result) {
    AdResponse _ar = (AdResponse) result;
  }
}
