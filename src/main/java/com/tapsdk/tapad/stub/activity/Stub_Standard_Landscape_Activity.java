package com.tapsdk.tapad.stub.activity;

/** The reward video screen, landscape (TapAdNativeImpl picks it by the ad's material and orientation). */
public final class Stub_Standard_Landscape_Activity extends AdScreenActivity {
}
