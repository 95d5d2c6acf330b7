/*
 * Hands out MediaPlayers, reusing idle ones before creating new ones, and tracks which are in use
 * along with created and reused counts. acquire and releasePlayer change the sets under lock but
 * do player work outside it. releasePlayer detaches listeners and surfaces and then releases the
 * player; it does not return the player to the idle queue.
 */
package com.tapsdk.tapad;

import android.media.MediaPlayer;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * Idle MediaPlayers kept for reuse (VideoPlaybackManager warms and refills it) and the players handed
 * out. {@link #idlePlayers} and {@link #activePlayers} are guarded by {@link #lock}.
 */
public final class MediaPlayerPool {
    private static final MediaPlayerPool INSTANCE = new MediaPlayerPool();

    public final Object lock = new Object();
    public final Deque<MediaPlayer> idlePlayers = new ArrayDeque<>();
    public final Set<MediaPlayer> activePlayers = new HashSet<>();
    public int created;
    public int reused;

    public static MediaPlayerPool getInstance() {
        return INSTANCE;
    }

    /** An idle player, or a new one; null if none can be made. The player counts as in use. */
    public MediaPlayer acquire() {
        MediaPlayer player;
        synchronized (lock) {
            // poll returns null on an empty queue, which sends acquire on to create a fresh
            // player.
            player = idlePlayers.poll();
            if (player != null) reused++;
        }
        if (player == null) {
            // Construction runs outside the lock, so other callers are not held while a player is
            // made; a failed construction returns null and changes no counts.
            try {
                player = new MediaPlayer();
            } catch (Exception e) {
                return null;
            }
            synchronized (lock) {
                created++;
            }
        }
        synchronized (lock) {
            activePlayers.add(player);
        }
        return player;
    }

    public void releasePlayer(MediaPlayer player) {
        if (player == null) return;
        synchronized (lock) {
            activePlayers.remove(player);
            // Removing the player from both sets means acquire cannot hand out a released player
            // again.
            idlePlayers.remove(player);
        }
        // Listeners and surfaces are cleared before release, so no old callback or view stays
        // attached to the native player.
        clearListeners(player);
        clearSurface(player);
        player.release();
    }

    /**
     * Swallows any Throwable from releasePlayer, so cleanup paths keep going.
     */
    public void releaseQuietly(MediaPlayer player) {
        try {
            releasePlayer(player);
        } catch (Throwable ignored) {
        }
    }

    public String getStats() {
        synchronized (lock) {
            // Reads all four figures under one lock hold, so they are consistent with each other,
            // for example "idle=0 active=2 created=2 reused=0".
            return "idle=" + idlePlayers.size() + " active=" + activePlayers.size()
                    + " created=" + created + " reused=" + reused;
        }
    }

    public static void clearListeners(MediaPlayer player) {
        player.setOnPreparedListener(null);
        player.setOnCompletionListener(null);
        player.setOnErrorListener(null);
        player.setOnInfoListener(null);
        player.setOnVideoSizeChangedListener(null);
        player.setOnBufferingUpdateListener(null);
        player.setOnSeekCompleteListener(null);
    }

    /**
     * Each detach is tried on its own, so a failure while clearing the display still lets the
     * surface be cleared.
     */
    public static void clearSurface(MediaPlayer player) {
        try {
            player.setDisplay(null);
        } catch (Throwable ignored) {
        }
        try {
            player.setSurface(null);
        } catch (Throwable ignored) {
        }
    }
}
