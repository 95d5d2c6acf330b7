package com.tapsdk.tapad.group.ads;

import android.app.Activity;

/** A loaded reward video: a network's reward ad hands its events to the listener set here. */
public interface DirichletRewardVideoAd {
    interface RewardAdInteractionListener {
        void onAdShow();

        void onAdClick();

        void onAdClose();

        void onRewardVerify(boolean verified, int amount, String name, int code, String msg);

        void onVideoError(int code, String msg);
    }

    void setRewardAdInteractionListener(RewardAdInteractionListener listener);

    void show(Activity activity);
}
