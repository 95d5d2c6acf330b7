/*
 * Drives the portrait playable ad screen from a countdown. Each tick updates the remaining-seconds
 * text and the close button, finishing reports the reward to the activity's listener, and
 * dismissal swaps the playable for the end card. Every view and listener it changes lives on the
 * activity passed in, which it reads and writes directly.
 */
package com.tapsdk.tapad;

import android.annotation.SuppressLint;
import android.view.View;

import com.tapsdk.tapad.internal.ui.views.video.AvatarSurfaceView;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.stub.activity.Stub_Playable_Portrait_Activity;

/**
 * 竖屏Playable Ad回调处理器
 * 负责处理Playable广告的倒计时、完成和关闭事件
 */
public final class PlayablePortraitCallback implements PlayableCountdown.Listener {

    public final Stub_Playable_Portrait_Activity activity;
    public final AdRequest request;
    public final AdInfo info;

    @Override
    public void onFinish() {
        // 通知奖励发放
        if (activity.rewardListener != null) {
            // Amount and name come from the ad request, not from the ad info.
            activity.rewardListener.onRewardVerify(request.rewardAmount, request.rewardName);
        }
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onTick(long l) {
        if (l > 0) {
            activity.countdownLayout.setVisibility(View.VISIBLE);
            // l is in milliseconds and rounded up, so 1500 shows 2 seconds and 1000 shows 1.
            String content = "试玩 " + (int) Math.ceil(l / 1000d) + " 秒后可获得奖励";
            activity.countdownText.setText(content);
        } else {
            activity.countdownText.setText("奖励已获得");
            // At zero the close controls appear unless countdown.state is 3.
            if (activity.countdown != null && activity.countdown.state != 3) {
                activity.closeLayout.setVisibility(View.VISIBLE);
                activity.closeButton.setVisibility(View.VISIBLE);
                activity.rewardTipLayout.setVisibility(View.GONE);
            }

        }
        // The button reads skip while countdown.state is 2 and close otherwise, re-evaluated on
        // every tick.
        if (activity.countdown != null && activity.countdown.state == 2) {
            activity.closeButton.setText(R.string.tapad_btn_skip);
        } else {
            activity.closeButton.setText(R.string.tapad_btn_close);
        }
    }

    public PlayablePortraitCallback(Stub_Playable_Portrait_Activity activity, AdRequest request, AdInfo info) {
        this.activity = activity;
        this.request = request;
        this.info = info;
    }

    @Override
    public void onDismiss() {
        activity.endCardView.bind(activity, info, activity.requestParams, activity.clickListener);
        activity.endCardView.setVisibility(View.VISIBLE);
        activity.closeLayout.setVisibility(View.GONE);
        activity.endCardClose.setVisibility(View.VISIBLE);
        activity.playableLayout.setVisibility(View.GONE);
        if (activity.webView != null) {
            activity.webView.setVisibility(View.GONE);
        }
        activity.videoView.setVisibility(View.GONE);
        AvatarSurfaceView avatarSurfaceView = activity.videoView.surfaceView;
        if (avatarSurfaceView != null) {
            avatarSurfaceView.release();
        }
        // After the WebView is stopped, cleared and destroyed, the field is nulled so later null
        // checks skip it.
        if (activity.webView != null) {
            activity.webView.stopLoading();
            activity.webView.release();
            activity.webView.clearHistory();
            activity.webView.removeAllViews();
            activity.webView.destroy();
            activity.webView = null;
        }
    }
}
