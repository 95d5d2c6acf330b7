/*
 * Binds one loaded feed ad into whichever views the inflated template has, looking each up by id
 * and skipping the ones the style lacks. bindAd must run first: it stores the ad that
 * setClickViews registers, and it caches the progress bar that hideProgressBar hides.
 */
package com.tapsdk.tapad.feed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tapsdk.tapad.ContextUtil;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.TapFeedAdImpl;
import com.tapsdk.tapad.internal.feed.views.FeedAdVideoView;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.util.List;

/**
 * The template view of a rendered feed ad (TapFeedAd.render, one R.layout.tapad_feed_ad_view_* each style):
 * title, description, image or video, score, button and download progress, whichever the style's layout has.
 */
public class TapFeedAdView extends LinearLayout {
    /**
     * Set only by bindAd; setClickViews casts it back to TapFeedAdImpl.
     */
    public TapFeedAd feedAd;
    public ProgressBar progressBar;

    public TapFeedAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Fills the template from the ad; the video view plays a video ad and hides otherwise. */
    public void bindAd(TapFeedAdImpl ad, FeedOption option, TapFeedAd.ExpressRenderListener renderListener, TapFeedAd.VideoAdListener videoListener) {
        this.feedAd = ad;
        AdInfo info = ad.adInfo;
        setText(R.id.tapad_feed_title, ad.getTitle());
        setText(R.id.tapad_feed_desc, ad.getDescription());
        // The score is set only when the ad carries app info; otherwise the score view keeps
        // whatever text it had.
        if (info.appInfo != null) setText(R.id.tapad_feed_score, String.valueOf(info.appInfo.score));
        setText(R.id.tapad_feed_btn, info.btnName);
        progressBar = findViewById(R.id.tapad_feed_progress);
        // The progress bar starts hidden at every bind.
        hideProgressBar();
        ImageView image = getAdImageView();
        FeedAdVideoView video = getAdVideoView();
        // Image mode 2 marks a video ad, and any other mode shows the image instead. For example,
        // mode 2 shows the video view and hides the image, while mode 1 does the reverse.
        boolean isVideo = ad.getImageMode() == 2;
        if (image != null) {
            image.setVisibility(isVideo ? View.GONE : View.VISIBLE);
            // Only the first image of the list is loaded, through Glide. An empty list leaves the
            // image view visible but unloaded.
            if (!isVideo && !ad.getImageInfoList().isEmpty()) {
                Glide.with(getContext()).load(ad.getImageInfoList().get(0).imageUrl).into(image);
            }
        }
        if (video != null) {
            video.setVisibility(isVideo ? View.VISIBLE : View.GONE);
            video.setVideoAdListener(videoListener);
            video.videoVolumeState = ad.videoVolumeState;
            // Without an option, the video view keeps the video option it already had.
            if (option != null) video.setVideoOption(option.videoOption);
            // The video view is bound even for an image ad, while it stays hidden.
            video.bindAd(ad);
        }
    }

    private void setText(int id, String text) {
        TextView view = findViewById(id);
        // A null text is shown as an empty string, and a view missing from the template is
        // skipped.
        if (view != null) view.setText(text == null ? "" : text);
    }

    public ImageView getAdImageView() {
        return findViewById(R.id.tapad_feed_image);
    }

    public FeedAdVideoView getAdVideoView() {
        return findViewById(R.id.tapad_feedAdVideoContainerView);
    }

    public Button getBtnInteraction() {
        return findViewById(R.id.tapad_feed_btn);
    }

    public ProgressBar getProgressBar() {
        // Looks the bar up again by id instead of returning the field cached by bindAd.
        return findViewById(R.id.tapad_feed_progress);
    }

    public void setVolumeImageVisible(int visibility) {
        FeedAdVideoView video = getAdVideoView();
        // Only VISIBLE shows the volume control; INVISIBLE and GONE both hide it.
        if (video != null) video.setVolumeVisible(visibility == View.VISIBLE);
    }

    public void hideProgressBar() {
        if (progressBar != null) progressBar.setVisibility(View.GONE);
    }

    /** The views whose click runs the ad's action: bound to the ad with this view as its container. */
    public void setClickViews(List<View> views) {
        // The list is changed in place, so the caller must pass a mutable list. Nulls are dropped
        // before registration.
        views.removeIf(v -> v == null);
        TapFeedAdImpl ad = (TapFeedAdImpl) feedAd;
        // The same list is passed twice, with this view as the container and the activity found
        // from this view's context.
        ad.registerViewForInteraction(ContextUtil.findActivity(getContext()), this, views, views, null, null, null, ad.adInteractionListener);
    }
}
