package com.tapsdk.tapad.stub.activity;

/** The interstitial screen, landscape (TapAdNativeImpl picks it by the ad's material and orientation). */
public final class Stub_Landscape_Activity extends AdScreenActivity {
}
