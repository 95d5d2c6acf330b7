package com.tapsdk.tapad.stub.activity;

/** The reward video screen, portrait (TapAdNativeImpl picks it by the ad's material and orientation). */
public final class Stub_Standard_Portrait_Activity extends AdScreenActivity {
}
