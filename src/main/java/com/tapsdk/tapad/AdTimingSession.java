/*
 * Holds the timing state of one ad request: identifiers fixed at construction, plus a timer state,
 * attempt counter and controller callback that other code sets directly. Time accumulates in
 * totalElapsed across runs, and a startTime of -1 marks a stopped timer.
 */
package com.tapsdk.tapad;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.tapsdk.tapad.model.entities.AdInfo;

public final class AdTimingSession {

    @NonNull
    public final String requestId;
    @NonNull
    public final AdInfo adInfo;
    @NonNull
    public final AdType adType;

    public AdDownloadManager.TimerState state = AdDownloadManager.TimerState.IDLE;
    public long totalElapsed = 0;
    public long startTime = -1;

    public ApkDownloadController callback;
    public int attempts = 0;

    public AdTimingSession(@NonNull AdType adType,
                           @NonNull AdInfo adInfo,
                           @NonNull String requestId) {
        this.requestId = requestId;
        this.adInfo = adInfo;
        this.adType = adType;
    }

    /**
     * Adds now minus startTime, for example 1,750 − 1,000 = 750 ms, then stops the timer; a second
     * call does nothing.
     */
    public final void pauseTimer() {
        if (startTime >= 0) {
            long elapsed = SystemClock.elapsedRealtime() - startTime;
            if (elapsed > 0) {
                totalElapsed += elapsed;
            }
            startTime = -1;
        }
    }
}
