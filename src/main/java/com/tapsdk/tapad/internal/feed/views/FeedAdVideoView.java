/*
 * Stacks a center-cropped cover image under a small volume label and plays the ad's first video
 * through one player made on first use. bindAd must run before play, since play reads the bound
 * ad. The playing flag records the latest request, so a player still preparing starts only if no
 * pause came after play. inUserController turns the exposure calls into no-ops and leaves play and
 * pause to the host. destroy releases the player, so a later play builds a new one.
 */
package com.tapsdk.tapad.internal.feed.views;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tapsdk.tapad.ExposureMonitor;
import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.TapFeedAdImpl;
import com.tapsdk.tapad.VideoPlayer;
import com.tapsdk.tapad.VideoVolumeState;
import com.tapsdk.tapad.feed.VideoOption;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.VideoInfo;

/**
 * The media view of a feed ad (TapFeedAd.getAdView): its cover image, and for a video ad the video, played
 * when the feed's exposure pass starts it (startPlay/stopPlay) or, under the host's control, when the host
 * asks (play/pause). The volume follows the VideoVolumeState the ads of one TapAdNative share.
 */
public class FeedAdVideoView extends FrameLayout {
    /**
     * Made on the first play that finds a video and released by destroy; null in between.
     */
    public VideoPlayer player;
    public MediaPlayer.OnPreparedListener playerListener;
    public VideoVolumeState videoVolumeState;
    /**
     * Taken from videoVolumeState on bind and passed to MediaPlayer.setVolume for both channels,
     * so 1 is full volume and 0 is silence.
     */
    public int volume;
    public TapFeedAd.VideoAdListener videoAdListener;
    public TapFeedAdImpl currentAd;
    public VideoOption videoOption;
    public ExposureMonitor exposureHandler;
    private boolean inUserController;
    /**
     * Only stored and exposed here; play does not check it.
     */
    private boolean forbiddenPlay;
    /**
     * Set by play and cleared by pause; the prepared listener reads it to decide whether to start.
     */
    private boolean playing;
    private final ImageView coverView;
    private final TextView volumeView;

    public FeedAdVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        coverView = new ImageView(context);
        coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(coverView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        volumeView = new TextView(context);
        volumeView.setTextColor(Color.WHITE);
        volumeView.setBackgroundColor(0x80000000);
        volumeView.setVisibility(View.GONE);
        addView(volumeView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.BOTTOM));
    }

    public void setVideoAdListener(TapFeedAd.VideoAdListener listener) {
        this.videoAdListener = listener;
    }

    public void setVideoOption(VideoOption option) {
        this.videoOption = option;
    }

    public void setExposureHandler(ExposureMonitor monitor) {
        this.exposureHandler = monitor;
    }

    /** Shows the ad's cover: the video's cover, else its first image. */
    public void bindAd(TapFeedAdImpl ad) {
        this.currentAd = ad;
        AdInfo info = ad.adInfo;
        String cover = null;
        if (info.materialInfo != null) {
            // The video's cover wins over the first image even when both exist; an ad with neither
            // leaves the cover view unchanged.
            if (!info.materialInfo.videoInfoList.isEmpty() && info.materialInfo.videoInfoList.get(0).coverImage != null) {
                cover = info.materialInfo.videoInfoList.get(0).coverImage.imageUrl;
            } else if (!info.materialInfo.imageInfoList.isEmpty()) {
                cover = info.materialInfo.imageInfoList.get(0).imageUrl;
            }
        }
        if (cover != null) Glide.with(getContext()).load(cover).into(coverView);
        // Without a shared state, the volume from before stays.
        if (videoVolumeState != null) volume = videoVolumeState.value;
        updateVolumeIcon();
    }

    public boolean getInUserController() {
        return inUserController;
    }

    public void setInUserController(boolean inUserController) {
        this.inUserController = inUserController;
    }

    public boolean getForbiddenPlay() {
        return forbiddenPlay;
    }

    public void setFobiddenPlay(boolean forbidden) {
        this.forbiddenPlay = forbidden;
    }

    /** The exposure pass: plays unless the host holds the controls. */
    public void startPlay() {
        if (!inUserController) play();
    }

    public void stopPlay() {
        if (!inUserController) pause();
    }

    public void play() {
        // Only the first video of the bound ad is played; no bound ad, no material or no video
        // makes play return without touching the playing flag.
        VideoInfo video = currentAd == null || currentAd.adInfo.materialInfo == null || currentAd.adInfo.materialInfo.videoInfoList.isEmpty()
                ? null : currentAd.adInfo.materialInfo.videoInfoList.get(0);
        if (video == null || video.videoUrl == null) return;
        // Set before the player is made so that the prepared listener sees it.
        playing = true;
        if (player == null) {
            // Applies the volume once prepared, since applyVolume does nothing before then; a
            // pause that came in the meantime leaves the player prepared but stopped.
            playerListener = mp -> {
                applyVolume();
                if (playing) mp.start();
            };
            player = new VideoPlayer(video.videoUrl, playerListener);
        } else if (player.prepared) {
            player.player.start();
        }
    }

    public void pause() {
        playing = false;
        // Pausing is skipped before preparation and when the player is not playing.
        if (player != null && player.prepared && player.player.isPlaying()) player.player.pause();
    }

    public void pausePlay() {
        pause();
    }

    public void destroy() {
        // pause clears playing first, so the prepared listener no longer starts playback.
        pause();
        if (player != null) {
            player.release();
            player = null;
            // Dropping both references makes the next play build a new player and listener.
            playerListener = null;
        }
    }

    public void applyVolume() {
        // The volume is only set once prepared; a change made earlier takes effect through the
        // prepared listener.
        if (player != null && player.prepared) player.player.setVolume(volume, volume);
    }

    public void updateVolumeIcon() {
        // Any volume other than 1 shows the second icon.
        volumeView.setText(volume == 1 ? "\uD83D\uDD0A" : "\uD83D\uDD07");
    }

    public void setVolumeVisible(boolean visible) {
        volumeView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
