/*
 * Shows one ad full screen and reports its life to the callback found by id in CallbackRegistry.
 * onCreate reads the extras and builds one of two paths: a video with a countdown (only for a
 * reward-video callback with a video URL) or a still image. The flags shown, rewarded and closed
 * each guard a one-time report, so show, reward and close fire once however often resume, the
 * countdown or the buttons run. onResume and onPause start and pause the countdown, close stops
 * it, and the install controller is made on the first click of a download ad.
 */
package com.tapsdk.tapad.stub.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.tapsdk.tapad.AdBannerView;
import com.tapsdk.tapad.AdClickUtils;
import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.AdType;
import com.tapsdk.tapad.AppInfoView;
import com.tapsdk.tapad.CallbackRegistry;
import com.tapsdk.tapad.DefaultAdAction;
import com.tapsdk.tapad.InstallAdController;
import com.tapsdk.tapad.InteractionTracker;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.RewardCountdown;
import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * The SDK's ad screen, started by RewardVideoAd.showRewardVideoAd (reward video) and
 * TapAdNativeImpl.showInterstitialAd (interstitial) with the ad ("data"), its request ("request") and the id of
 * the callback it reports to ("c_id", in CallbackRegistry.screenCallbacks). A reward video plays the ad's video
 * while RewardCountdown counts the ad's incentive time down; when the count ends the reward the request names is
 * granted. The close button closes the screen at any time; closed before the reward, the video counts as skipped.
 * The action button runs the ad's click (landing page, app, download as AdClickUtils routes it). Over the foot of
 * the video, AppInfoView shows the ad's app-info row (version, developer, its links, the ad badge).
 */
public class AdScreenActivity extends Activity {
    public AdInfo adInfo;
    public AdRequest request;
    public Object callback;
    public RewardCountdown countdown;
    public boolean shown;
    public boolean rewarded;
    public boolean closed;
    public TextView countdownView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adInfo = getIntent().getParcelableExtra("data");
        request = getIntent().getParcelableExtra("request");
        // A missing c_id looks up Integer.MIN_VALUE, and callback may end up null; every report
        // below checks its type with instanceof, which is false for null.
        callback = CallbackRegistry.screenCallbacks.get(getIntent().getIntExtra("c_id", Integer.MIN_VALUE));
        // Without the ad or its request there is nothing to show or reward, so the screen finishes
        // before any view is built or any report is sent.
        if (adInfo == null || request == null) {
            finish();
            return;
        }
        setContentView(R.layout.tapad_activity_ad_screen);
        countdownView = findViewById(R.id.tapad_ad_screen_countdown);
        // The title prefers the app's name, then the material's title, else empty text; an ad with
        // an app but a blank appName shows the material title.
        String title = adInfo.appInfo != null && !TextUtils.isEmpty(adInfo.appInfo.appName) ? adInfo.appInfo.appName
                : adInfo.materialInfo != null ? adInfo.materialInfo.title : "";
        ((TextView) findViewById(R.id.tapad_ad_screen_title)).setText(title);
        ((TextView) findViewById(R.id.tapad_ad_screen_description)).setText(adInfo.materialInfo != null ? adInfo.materialInfo.description : "");
        Button action = findViewById(R.id.tapad_ad_screen_action);
        action.setText(TextUtils.isEmpty(adInfo.btnName) ? getString(R.string.tapad_ad_screen_action) : adInfo.btnName);
        action.setOnClickListener(v -> click());
        findViewById(R.id.tapad_ad_screen_close).setOnClickListener(v -> close());
        ((FrameLayout) findViewById(R.id.tapad_ad_screen_media)).addView(new AppInfoView(this, new AppInfoView.ViewStyle(), adInfo).container,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        if (adInfo.appInfo != null && adInfo.appInfo.iconInfo != null && !TextUtils.isEmpty(adInfo.appInfo.iconInfo.imageUrl)) {
            Glide.with(this).load(adInfo.appInfo.iconInfo.imageUrl).into((ImageView) findViewById(R.id.tapad_ad_screen_icon));
        }
        VideoView video = findViewById(R.id.tapad_ad_screen_video);
        // Only the first video of the material is played.
        String videoUrl = adInfo.materialInfo != null && !adInfo.materialInfo.videoInfoList.isEmpty() ? adInfo.materialInfo.videoInfoList.get(0).videoUrl : null;
        // The video path needs both a reward-video callback and a video URL. An interstitial, or a
        // reward video with no URL, takes the image path, where no countdown is made and nothing
        // here calls reward().
        if (callback instanceof CallbackRegistry.RewardVideoCallback && !TextUtils.isEmpty(videoUrl)) {
            video.setOnErrorListener((mp, what, extra) -> {
                ((CallbackRegistry.RewardVideoCallback) callback).onVideoError();
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own and the completion listener is not run.
                return true;
            });
            // countdown is assigned a few lines below; this listener only runs when playback ends,
            // after onCreate has returned.
            video.setOnCompletionListener(mp -> countdown.loadReward());
            video.setVideoURI(Uri.parse(videoUrl));
            video.start();
            // The count length is incentiveTime seconds in milliseconds; incentiveTime 30 gives
            // 30000 ms.
            countdown = new RewardCountdown(this, new RewardCountdown.CountdownListener() {
                @Override
                public void onFinished() {
                    reward();
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    // Rounds up to whole seconds so the label shows 1 until the count truly ends:
                    // 1500 ms gives (1500+999)/1000 = 2, 1 ms gives 1, and a negative remainder
                    // shows 0.
                    if (!rewarded) countdownView.setText(getString(R.string.tapad_ad_screen_countdown, (int) Math.max(0L, (millisUntilFinished + 999L) / 1000L)));
                }

                @Override
                public void onCancelled() {
                }

                @Override
                public void onReady() {
                }
            }, adInfo.incentiveTime * 1000L, request, adInfo, TapAdManager.get().tapAdConfig);
        } else {
            video.setVisibility(View.GONE);
            countdownView.setVisibility(View.GONE);
            ImageView image = findViewById(R.id.tapad_ad_screen_image);
            image.setVisibility(View.VISIBLE);
            if (adInfo.materialInfo != null && !adInfo.materialInfo.imageInfoList.isEmpty()) {
                Glide.with(this).load(adInfo.materialInfo.imageInfoList.get(0).imageUrl).into(image);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // shown makes the view pings and the show reports go out on the first resume only, not
        // again when the user leaves the screen and comes back.
        if (!shown) {
            shown = true;
            InteractionTracker.trackAll(adInfo.viewMonitorUrls, null, adInfo.viewMonitorHeaders);
            if (callback instanceof CallbackRegistry.RewardVideoCallback) {
                ((CallbackRegistry.RewardVideoCallback) callback).onAdShow();
                ((CallbackRegistry.RewardVideoCallback) callback).onAdValidShow();
            } else if (callback instanceof CallbackRegistry.InterstitialCallback) {
                ((CallbackRegistry.InterstitialCallback) callback).onAdShow();
                ((CallbackRegistry.InterstitialCallback) callback).onAdValidShow();
            }
        }
        // The first resume starts the count and later resumes restart it after a pause, until the
        // reward is granted.
        if (countdown != null && !rewarded) countdown.handleEvent(new RewardCountdown.StartEvent());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the count while the screen is hidden, so time spent away does not count toward
        // the reward.
        if (countdown != null) countdown.handleEvent(new RewardCountdown.PauseEvent());
    }

    /** The count reached the ad's incentive time: the reward the request names, once. */
    public void reward() {
        // closed keeps a late finish from rewarding a screen the user has left; rewarded keeps the
        // reward from being granted twice.
        if (rewarded || closed) return;
        rewarded = true;
        countdownView.setText(R.string.tapad_ad_screen_rewarded);
        // The countdown that calls this exists only on the reward-video path, so the cast fits the
        // callback; a null callback passes the cast and skips the reports.
        CallbackRegistry.RewardVideoCallback cb = (CallbackRegistry.RewardVideoCallback) callback;
        if (cb != null) {
            cb.onVideoComplete();
            // The reward's amount and name come from the request the screen was started with.
            cb.onRewardVerify(true, request.rewardAmount, request.rewardName, 0, "");
        }
    }

    private InstallAdController installController;

    public void click() {
        AdType type = callback instanceof CallbackRegistry.InterstitialCallback ? AdType.InterstitialAd : AdType.RewardedAd;
        // only a download ad's click goes through a controller (it downloads); other ads open their landing page
        if (installController == null && AdClickUtils.isDownloadButton(adInfo)) installController = new InstallAdController(this, new AdBannerView.SilentListener(), adInfo, type);
        // One controller is kept for the screen's life, so repeated clicks on a download ad reuse
        // it; for other ads installController stays null.
        AdClickUtils.handleButtonClick(this, adInfo, installController, 1, true, true, type);
        if (callback instanceof CallbackRegistry.RewardVideoCallback) ((CallbackRegistry.RewardVideoCallback) callback).onAdClick();
        else if (callback instanceof CallbackRegistry.InterstitialCallback) ((CallbackRegistry.InterstitialCallback) callback).onAdClick();
    }

    public void close() {
        // The close button and Back both come here; closed makes the stop, the reports and finish
        // happen once.
        if (closed) return;
        closed = true;
        if (countdown != null) countdown.handleEvent(new DefaultAdAction());
        if (callback instanceof CallbackRegistry.RewardVideoCallback) {
            // Closing before the reward counts as a skip: onSkippedVideo is sent before onAdClose.
            if (!rewarded) ((CallbackRegistry.RewardVideoCallback) callback).onSkippedVideo();
            ((CallbackRegistry.RewardVideoCallback) callback).onAdClose();
        } else if (callback instanceof CallbackRegistry.InterstitialCallback) {
            ((CallbackRegistry.InterstitialCallback) callback).onAdClose();
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back goes through close() rather than finishing directly, so the close reports still go
        // out.
        close();
    }
}
