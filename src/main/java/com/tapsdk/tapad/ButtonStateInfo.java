package com.tapsdk.tapad;

/** The download state an ad's action button shows. */
public final class ButtonStateInfo {
    public AdDownloadManager.TimerState state;

    public ButtonStateInfo(AdDownloadManager.TimerState state) {
        this.state = state;
    }
}
