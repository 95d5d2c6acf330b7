package com.tapsdk.tapad.group.ads;

import android.view.ViewGroup;

/** A loaded splash ad, shown in the media's container. */
public interface DirichletSplashAd {
    interface AdInteractionListener {
        void onAdShow();

        void onAdClick();

        void onAdClose();
    }

    void setSplashInteractionListener(AdInteractionListener listener);

    void show(ViewGroup container);

    void destroy();
}
