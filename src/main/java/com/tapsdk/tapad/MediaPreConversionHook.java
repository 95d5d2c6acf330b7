package com.tapsdk.tapad;

/** The media's hook set through TapAdSdk.preJump: the NavigationHandler the SDK consults. */
public interface MediaPreConversionHook extends NavigationHandler {
}
