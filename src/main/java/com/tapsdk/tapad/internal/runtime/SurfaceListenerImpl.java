/*
 * Binds one playback session to its container view: when a new Surface is ready it is given to the
 * session's player and playback resumes, but only while isPlayerCurrent confirms the surface's
 * generation still matches the session.
 */
package com.tapsdk.tapad.internal.runtime;

import android.view.Surface;

public final class SurfaceListenerImpl implements VideoContainerView.SurfaceListener {

    public final VideoPlaybackManager controller;
    public final VideoPlaybackManager.PlayerState session;
    public final int sessionId;

    public SurfaceListenerImpl(final int sessionId, final VideoPlaybackManager.PlayerState session, final VideoPlaybackManager controller) {

        this.controller = controller;
        this.session = session;
        this.sessionId = sessionId;
    }

    public final void applySurface(final int surfaceGeneration, final Surface surface) {
        if (VideoPlaybackManager.isPlayerCurrent(session, surfaceGeneration)) {
            session.player.setSurface(surface);
            VideoPlaybackManager.resumePlayer(sessionId, session, controller);
        }
    }
}
