/*
 * Generic two-outcome callback: it receives one value on success, or the exception on failure.
 */
package com.tapsdk.tapad;

public interface ResultCallback<T> {
  void onSuccess(T result);

  void onFail(Exception error);
}
