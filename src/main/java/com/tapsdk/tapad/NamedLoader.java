/*
 * Contract for a loader with a key and a name; load takes a Context and an optional Callback that
 * receives a non-null name.
 */
package com.tapsdk.tapad;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface NamedLoader {
  interface Callback {
    void onResult(@NonNull String name);
  }

  void load(@NonNull Context context, @Nullable NamedLoader.Callback callback);

  @NonNull
  String getKey();

  @NonNull
  String getName();
}
