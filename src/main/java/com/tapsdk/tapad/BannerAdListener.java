/*
 * Relays banner ad host events to the ad's install controller and to the app's interaction
 * listener. Show and hide events send resume and pause download events to the controller, then
 * reset and refresh the holder. Clicks are reported first, then routed either to plain click
 * handling or, for download buttons, through a dispatcher keyed by the button's current state. The
 * app listener hears of each click last. Closing detaches the banner view from its parent.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.tapsdk.tapad.model.entities.AdInfo;

public final class BannerAdListener implements AdHost.Listener {
    public final Activity activity;
    public final AdHolder adHolder;
    public final TapBannerAd.BannerInteractionListener listener;
    /**
     * Only the first element is read, in onAdClosed; when it is null, closing only notifies the
     * listener.
     */
    public final View[] views;

    @Override
    public void onAdShown() {
        // Everything here is skipped when the holder has no controller, including the refresh and
        // the delayed host task.
        if (adHolder.controller != null) {
            adHolder.controller.handleEvent(new InstallAdController.AdResumeDownloadEvent());
            adHolder.reset();
            if (adHolder.refresher != null) {
                adHolder.refresher.refresh();
            }
            final AdHost adHost = adHolder.adHost;
            if (adHost != null) {
                final View adView = adHost.adView;
                // The host task is posted 100 ms later, and only when the ad view is visible at
                // this moment.
                if (adView != null && adView.getVisibility() == View.VISIBLE) {
                    adHost.adView.postDelayed(new AdHostDelayedTask(adHost), 100L);
                }
            }
        }
    }

    @Override
    public void onAdHidden() {
        if (adHolder.controller != null) {
            adHolder.controller.handleEvent(new InstallAdController.AdPauseDownloadEvent());
            adHolder.reset();
            if (adHolder.refresher != null) {
                adHolder.refresher.refresh();
            }
        }
    }

    @Override
    public void handleAdClick(@NonNull final AdInfo adInfo) {
        // The click is reported before any routing, so it is recorded whichever branch runs.
        AdClickUtils.reportClick(adInfo, 0);
        final Activity activityRef = activity;
        final InstallAdController controller = adHolder.controller;

        if (!AdClickUtils.isDownloadButton(adInfo)) {
            // Not a download button -> regular click handling
            AdActionHandler.handleClick(activityRef, false, adInfo, controller);
        } else {
            // Download button -> use action dispatcher with state-based routing
            final AdButtonHelper buttonHelper = new AdButtonHelper(activityRef, controller, adInfo);
            final AdActionDispatcher dispatcher = new AdActionDispatcher(activityRef, buttonHelper, controller, adInfo);
            int buttonState = DownloadStateChecker.resolveActionType(buttonHelper.getButtonState());
            int action;
            // Map the button state to the dispatcher's action code
            switch (buttonState) {
                case 0:
                    action = 1;
                    break;
                case 1:
                case 5:
                    action = 2;
                    break;
                case 3:
                    action = 3;
                    break;
                case 4:
                    action = 4;
                    break;
                case 6:
                    action = 6;
                    break;
                default:
                    action = 7;
                    break;
            }
            dispatcher.handleAction(action);
        }

        // The listener is told only after the controller work has been started, and not at all
        // when it is null.
        if (listener != null) {
            listener.onAdClick();
        }
    }

    @Override
    public void onAdDownloadClick(@NonNull final AdInfo adInfo) {
        AdClickUtils.handleButtonClick(activity, adInfo, adHolder.controller, 1, true, false, null);
        if (listener != null) {
            listener.onAdClick();
        }
    }

    public BannerAdListener(
            Activity activity,
            AdHolder adHolder,
            TapBannerAd.BannerInteractionListener listener,
            View[] views) {
        this.activity = activity;
        this.adHolder = adHolder;
        this.listener = listener;
        this.views = views;
    }

    @Override
    public void onAdClosed() {
        // An unattached or null banner view is left alone.
        if (views[0] != null && views[0].getParent() != null) {
            ((ViewGroup) views[0].getParent()).removeView(views[0]);
        }
        if (listener != null) {
            listener.onAdClose();
        }
    }
}
