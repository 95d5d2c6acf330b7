package com.tapsdk.tapad;

/** A click on a feed ad's overlay: runs the ad's click (TapFeedAdImpl.tryShowOverlay). */
public final class OverlayListener {
    public final TapFeedAdImpl presenter;

    public OverlayListener(TapFeedAdImpl presenter) {
        this.presenter = presenter;
    }

    public void onOverlayClick() {
        presenter.tryShowOverlay();
    }
}
