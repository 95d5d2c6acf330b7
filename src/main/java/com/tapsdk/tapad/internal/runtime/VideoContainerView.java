/*
 * Hosts a single video rendering view, texture-backed or surface-backed as chosen at construction,
 * and forwards its surface lifecycle to the playback session through SurfaceListenerImpl. A
 * generation counter tags every rendering view; callbacks carry the generation they were created
 * with and act only when isPlayerCurrent accepts it, so callbacks from a view replaced by
 * rebuildView cannot touch the player. Window attach, detach and visibility changes pause the
 * player or ask the controller to schedule a progress update. rebuildView needs the view attached
 * and is otherwise deferred until onAttachedToWindow.
 */
package com.tapsdk.tapad.internal.runtime;

import android.content.Context;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public final class VideoContainerView extends FrameLayout {

    public interface SurfaceListener {

    }

    public SurfaceCallback surfaceCallback;

    public View contentView;

    /**
     * Every use casts this to SurfaceListenerImpl, so it must be of that type.
     */
    public SurfaceListener surfaceListener;

    /**
     * Starts at 1 and only grows, by one per rebuildView; each rendering view and SurfaceCallback
     * captures the value current when it was made.
     */
    public int generation = 1;

    /**
     * Video size pushed to the rendering view by updateVideoLayout; while either side is 0 no
     * fixed size or gravity change is applied.
     */
    public int videoWidth;

    public int videoHeight;

    public final boolean useTextureView;

    /**
     * While true, view creation, rebuilding and every surface and window callback here do nothing.
     */
    public boolean released;

    /**
     * Set when rebuildView runs while detached; onAttachedToWindow then posts the rebuild.
     */
    public boolean pendingAttach;

    public VideoContainerView(Context context, boolean useTextureView) {
        super(context);
        this.useTextureView = useTextureView;
        // Children are not clipped, so a rendering view larger than the container still draws past
        // its edges.
        setClipChildren(false);
        setClipToPadding(false);
        createVideoView();
    }

    /**
     * Does nothing while a view exists, so a caller must remove the old view first. The lambda and
     * SurfaceCallback capture currentGeneration instead of reading generation later, so a surface
     * from an old view reports its own, now stale, generation.
     */
    public final void createVideoView() {
        if (released || contentView != null) {
            return;
        }
        final View newView;
        final int currentGeneration = generation;
        if (useTextureView) {
            VideoTextureView vtv = new VideoTextureView(getContext());
            vtv.setSurfaceReadyCallback(s -> {
                if (surfaceListener instanceof SurfaceListenerImpl) ((SurfaceListenerImpl) surfaceListener).applySurface(currentGeneration, s);
            });
            newView = vtv;
        } else {
            VideoSurfaceView vsv = new VideoSurfaceView(getContext());
            surfaceCallback = new SurfaceCallback(currentGeneration);
            vsv.getHolder().addCallback(surfaceCallback);
            newView = vsv;
        }
        contentView = newView;
        contentView.setClickable(false);
        // Runs before addView, while the new view has no layout params, so only the surface's
        // fixed size and the cached dimensions change here; gravity comes from the centred params
        // below.
        updateVideoLayout(contentView);
        LayoutParams lp = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        addView(contentView, lp);
    }

    /**
     * Replaces the surface-backed view with a fresh one under the next generation. Removing the
     * old holder callback before removeView keeps its surfaceDestroyed from pausing the session,
     * and the generation bump makes any late callback from the old view stale.
     */
    public final void rebuildView() {
        if (released || useTextureView) return;
        if (!isAttachedToWindow()) {
            pendingAttach = true;
            return;
        }
        pendingAttach = false;
        View oldView = contentView;
        if (oldView != null) {
            if (oldView instanceof VideoSurfaceView && surfaceCallback != null) {
                ((VideoSurfaceView) oldView).getHolder().removeCallback(surfaceCallback);
            } else if (oldView instanceof VideoTextureView) {
                VideoTextureView vtv = (VideoTextureView) oldView;
                vtv.setSurfaceReadyCallback(null);
                vtv.setSurfaceTextureListener(null);
                vtv.release();
            }
            surfaceCallback = null;
            removeView(oldView);
            contentView = null;
        }
        generation++;
        createVideoView();
    }

    public int getGeneration() {
        return generation;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (released) return;
        if (contentView == null) {
            createVideoView();
        }
        SurfaceListener sl = surfaceListener;
        if (sl != null) {
            final int currentGeneration = generation;
            SurfaceListenerImpl impl = (SurfaceListenerImpl) sl;
            // Restarts setup only for a current session that still has pending work and is not yet
            // ready to start; attachRetries goes back to 0 before the controller schedules the
            // update.
            if (VideoPlaybackManager.isPlayerCurrent(impl.session, currentGeneration)
                    && VideoPlaybackManager.hasPendingWork(impl.controller, impl.session)
                    && !impl.session.readyToStart) {
                impl.session.attachRetries = 0;
                impl.controller.scheduleProgressUpdate(impl.session, impl.sessionId, currentGeneration);
            }
        }
        // Posted rather than run inline, so the rebuild happens after this attach callback has
        // finished.
        if (pendingAttach) {
            post(this::rebuildView);
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        // Before the view leaves the window, a playing session is paused, pauseRequested is set,
        // playing is cleared and the progress thread is interrupted; pause errors are ignored so
        // this state still changes. readyToStart is cleared, and a progress update is scheduled
        // even when nothing was playing.
        SurfaceListener sl = surfaceListener;
        if (sl != null && !released) {
            final int currentGeneration = generation;
            SurfaceListenerImpl impl = (SurfaceListenerImpl) sl;
            if (VideoPlaybackManager.isPlayerCurrent(impl.session, currentGeneration)) {
                final VideoPlaybackManager.PlayerState session = impl.session;
                if (session.readyToStart || session.playing) {
                    session.readyToStart = false;
                    if (session.playing) {
                        try {
                            session.player.pause();
                        } catch (Exception ignored) {}
                        session.pauseRequested = true;
                        session.playing = false;
                        VideoPlaybackManager.interruptProgressThread(session);
                    }
                }
                impl.controller.scheduleProgressUpdate(session, impl.sessionId, currentGeneration);
            }
        }
        // super runs last, so the detach handling above sees the view while it still reports being
        // attached.
        super.onDetachedFromWindow();
    }

    @Override
    public final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Both the reported visibility and the window's current visibility must be VISIBLE and the
        // view attached; then the same restart check as in onAttachedToWindow runs.
        if (visibility != VISIBLE || released) return;
        if (!isAttachedToWindow() || getWindowVisibility() != VISIBLE) return;
    final SurfaceListener sl = surfaceListener;
    if (sl == null) return;
    final int currentGeneration = generation;
    SurfaceListenerImpl impl = (SurfaceListenerImpl) sl;
    if (VideoPlaybackManager.isPlayerCurrent(impl.session, currentGeneration)
            && VideoPlaybackManager.hasPendingWork(impl.controller, impl.session)
            && !impl.session.readyToStart) {
        impl.session.attachRetries = 0;
        impl.controller.scheduleProgressUpdate(impl.session, impl.sessionId, currentGeneration);
    }
}

    public void setSurfaceListener(SurfaceListener listener) {
        this.surfaceListener = listener;
    }

    /**
     * Skips all work when the view already holds these dimensions. A 720x1280 video pins the
     * texture view to the top centre because its height exceeds its width, while 1280x720 stays
     * centred; the surface view always centres.
     */
    public final void updateVideoLayout(View cv) {
        if (cv instanceof VideoSurfaceView) {
            VideoSurfaceView vsv = (VideoSurfaceView) cv;
            final int newWidth = videoWidth;
            final int newHeight = videoHeight;
            if (vsv.videoWidth == newWidth && vsv.videoHeight == newHeight) {
                return;
            }
            vsv.videoWidth = newWidth;
            vsv.videoHeight = newHeight;
            if (newWidth > 0 && newHeight > 0) {
                // Makes the surface buffer match the video size instead of the view's size.
                vsv.getHolder().setFixedSize(newWidth, newHeight);
                ViewGroup.LayoutParams lp = vsv.getLayoutParams();
                if (lp instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;
                    flp.gravity = Gravity.CENTER;
                    vsv.setLayoutParams(flp);
                }
            }
            vsv.requestLayout();
        } else if (cv instanceof VideoTextureView) {
            VideoTextureView vtv = (VideoTextureView) cv;
            final int newWidth = videoWidth;
            final int newHeight = videoHeight;
            if (vtv.videoWidth == newWidth && vtv.videoHeight == newHeight) {
                return;
            }
            vtv.videoWidth = newWidth;
            vtv.videoHeight = newHeight;
            if (newWidth > 0 && newHeight > 0) {
                ViewGroup.LayoutParams lp = vtv.getLayoutParams();
                if (lp instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;
                    flp.gravity = vtv.videoHeight > vtv.videoWidth ? Gravity.TOP | Gravity.CENTER_HORIZONTAL : Gravity.CENTER;
                    vtv.setLayoutParams(flp);
                }
            }
            vtv.requestLayout();
        }
    }

    /**
     * Bound to one generation; once rebuildView bumps the container's generation, this callback's
     * events return early.
     */
    private final class SurfaceCallback implements SurfaceHolder.Callback {

        private final int surfaceGeneration;

        SurfaceCallback(int generation) {
            this.surfaceGeneration = generation;
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            SurfaceListener sl = surfaceListener;
            if (sl == null || released || surfaceGeneration != generation) {
                return;
            }
            SurfaceListenerImpl impl = (SurfaceListenerImpl) sl;
            if (VideoPlaybackManager.isPlayerCurrent(impl.session, surfaceGeneration)) {
                // The display goes only to the current player; resumePlayer then continues
                // playback on the new surface.
                impl.session.player.setDisplay(holder);
                VideoPlaybackManager.resumePlayer(impl.sessionId, impl.session, impl.controller);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            SurfaceListener sl = surfaceListener;
            if (sl == null || released || surfaceGeneration != generation) {
                return;
            }
            SurfaceListenerImpl impl = (SurfaceListenerImpl) sl;
            if (VideoPlaybackManager.isPlayerCurrent(impl.session, surfaceGeneration)) {
                final VideoPlaybackManager.PlayerState session = impl.session;
                if (session.readyToStart || session.playing) {
                    session.readyToStart = false;
                    if (session.playing) {
                        try {
                            session.player.pause();
                        } catch (Exception ignored) {}
                        session.pauseRequested = true;
                        session.playing = false;
                        VideoPlaybackManager.interruptProgressThread(session);
                    }
                }
                impl.controller.scheduleProgressUpdate(session, impl.sessionId, surfaceGeneration);
            }
        }
    }
}
