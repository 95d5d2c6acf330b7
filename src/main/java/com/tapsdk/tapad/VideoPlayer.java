package com.tapsdk.tapad;

import android.media.MediaPlayer;

/** The media player of one feed video view: prepared on the video's URL, started, paused, released. */
public final class VideoPlayer {
    public final MediaPlayer player = new MediaPlayer();
    public boolean prepared;

    public VideoPlayer(String url, MediaPlayer.OnPreparedListener listener) {
        player.setOnPreparedListener(mp -> {
            prepared = true;
            if (listener != null) listener.onPrepared(mp);
        });
        try {
            player.setDataSource(url);
            player.prepareAsync();
        } catch (Exception ignored) {
        }
    }

    public void release() {
        prepared = false;
        player.release();
    }
}
