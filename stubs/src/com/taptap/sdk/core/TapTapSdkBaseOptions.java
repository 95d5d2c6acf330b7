package com.taptap.sdk.core;

/** Stand-in for the TapTap SDK core's marker for a module's options. */
public interface TapTapSdkBaseOptions {
}
