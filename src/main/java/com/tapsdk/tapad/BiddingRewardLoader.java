package com.tapsdk.tapad;

/** The reward load of a bidding round (TapAdNativeImpl.loadRewardVideoWithBid): its result goes to a reward listener. */
public final class BiddingRewardLoader {
    public static final class LoadTask {
        public interface ResultListener extends TapAdNative.RewardVideoAdListener {
        }
    }
}
