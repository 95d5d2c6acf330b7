package com.tapsdk.tapad.stub.activity;

/** The playable reward video (played as its video: the playable runtime is not in this build) screen, portrait (TapAdNativeImpl picks it by the ad's material and orientation). */
public final class Stub_Playable_Portrait_Activity extends AdScreenActivity {
}
