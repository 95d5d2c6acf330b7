/*
 * Relays download and install state changes into a NewRewardCompleteBannerView: every callback
 * refreshes the banner, and most also set the avatar's visibility and a progress fraction.
 * Progress arrives as a percentage and is divided by 100f, so 50 becomes 0.5. onDownloadComplete
 * leaves the avatar alone and instead feeds an AdInstalledEvent to the banner's InstallController.
 */
package com.tapsdk.tapad;

import android.view.View;

import com.tapsdk.tapad.internal.ui.views.banner.NewRewardCompleteBannerView;
import com.tapsdk.tapad.internal.ui.views.video.AvatarSurfaceView;
import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * Banner状态监听器
 */
public final class BannerPlayerListener implements InstallController.ResumableListener {
  public final NewRewardCompleteBannerView mBannerView;
  public final AdInfo mAdInfo;

  public BannerPlayerListener(NewRewardCompleteBannerView bannerView, AdInfo adInfo) {
    this.mBannerView = bannerView;
    this.mAdInfo = adInfo;
  }

  @Override
  public void onDownloadComplete() {
    mBannerView.refresh();
    mBannerView.installController.handleEvent(new InstallController.AdInstalledEvent(mAdInfo));
  }

  @Override
  public void onInstalled() {
    mBannerView.refresh();
    AvatarSurfaceView avatar = mBannerView.mTbNewRewardCompleteAvatar;
    if (null != avatar) {
      avatar.updateState(View.GONE, 1f, false, 0);
    }
  }

  @Override
  public void onDownloadFailed() {
    mBannerView.refresh();
    AvatarSurfaceView avatar = mBannerView.mTbNewRewardCompleteAvatar;
    if (null != avatar) {
      // -1f is used here and in onInstallFailed, unlike the 0f of onCanceled and the 1f of
      // onInstalled.
      avatar.updateState(View.GONE, -1f, false, 0);
    }
  }

  @Override
  public void onProgress(int progress) {
    if (null != mBannerView.mTbNewRewardCompleteAvatar) {
      // The third argument is true only while the install controller reports status 3.
      mBannerView.mTbNewRewardCompleteAvatar.updateState(
          View.VISIBLE,
          progress / 100f,
          mBannerView.installController.getInstallStatus() == 3,
          0);
    }
    mBannerView.refresh();
  }

  @Override
  public void onInstallFailed() {
    mBannerView.refresh();
    AvatarSurfaceView avatar = mBannerView.mTbNewRewardCompleteAvatar;
    if (null != avatar) {
      avatar.updateState(View.GONE, -1f, false, 0);
    }
  }

  @Override
  public void onIdle() {
    mBannerView.refresh();
    AvatarSurfaceView avatar = mBannerView.mTbNewRewardCompleteAvatar;
    if (null != avatar) {
      avatar.updateState(View.VISIBLE, 0f, false, 0);
    }
  }

  @Override
  public void onCanceled() {
    mBannerView.refresh();
    AvatarSurfaceView avatar = mBannerView.mTbNewRewardCompleteAvatar;
    if (null != avatar) {
      avatar.updateState(View.GONE, 0f, false, 0);
    }
  }

  @Override
  public void onStart() {
    mBannerView.refresh();
    if (null != mBannerView.mTbNewRewardCompleteAvatar) {
      InstallController installController = mBannerView.installController;
      if (null != installController) {
        // onStart has no progress argument, so the controller's stored progress is used; the
        // update is skipped when the banner has no controller.
        mBannerView.mTbNewRewardCompleteAvatar.updateState(View.VISIBLE, installController.getProgress() / 100f, true, 0);
      }
    }
  }
}
