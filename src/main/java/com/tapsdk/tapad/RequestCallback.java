/*
 * Ad request callback that ignores errors and, on success, only casts the result to AdResponse.
 */
package com.tapsdk.tapad;

public final class RequestCallback implements AsyncUtils.ResultCallback<Object> {
  @Override
  public final void onError(Exception error) {
  }

  @Override
  public final void onSuccess(Object result) {
    AdResponse _ar = (AdResponse) result;
  }
}
