package com.tapsdk.tapad.stub.activity;

/** The interstitial screen, portrait (TapAdNativeImpl picks it by the ad's material and orientation). */
public final class Stub_Portrait_Activity extends AdScreenActivity {
}
