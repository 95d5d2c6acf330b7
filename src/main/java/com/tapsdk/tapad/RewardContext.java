package com.tapsdk.tapad;

/** What a reward load carries besides its request; Extras go with the loaded RewardVideoAd (null when the media gave none). */
public final class RewardContext {
    public static final class Extras {
    }
}
