/*
 * Declares what the media can do with a feed ad: bind its own views for interaction or render one
 * through a FeedOption, read the creative's text, images, price and compliance details, drive
 * video playback and volume, answer the download confirmation, and send bidding notices. Each
 * registerViewForInteraction and render pair differs only in whether an Activity is passed. The
 * nested listener interfaces carry interaction, volume, express-render and passive-click callbacks
 * back to the media.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.tapsdk.tapad.feed.FeedOption;
import com.tapsdk.tapad.feed.VideoOption;
import com.tapsdk.tapad.model.entities.ImageInfo;

import java.util.List;
import java.util.Map;

/** A feed ad as TapAdNative.FeedAdListener hands it to the media: bind views, or render a template view. */
public interface TapFeedAd {

    /**
     * The view lists split the media's views by role (clickable, creative, function description,
     * privacy, permission), and the listener receives the show and click callbacks for them.
     */
    void registerViewForInteraction(Activity activity, ViewGroup view, List<View> clickableViews, List<View> creativeViews, List<View> functionDescViews, List<View> privacyViews, List<View> permissionViews, AdInteractionListener listener);

    void registerViewForInteraction(ViewGroup view, List<View> clickableViews, List<View> creativeViews, List<View> functionDescViews, List<View> privacyViews, List<View> permissionViews, AdInteractionListener listener);

    void render(Activity activity, FeedOption feedOption);

    void render(FeedOption feedOption);

    void closeDownloadFloatingDialog();

    void confirmDownload();

    void cancelDownload();

    ComplianceInfo getComplianceInfo();

    AdClickPassiveListener getAdClickPassiveListener();

    /**
     * The download size comes in two forms: a display String here and a byte count from
     * getApkSizeBytes.
     */
    String getApkSize();

    long getApkSizeBytes();

    View getAdView();

    String getDescription();

    String getIconUrl();

    List<ImageInfo> getImageInfoList();

    int getImageMode();

    int getInteractionType();

    Map<String, Object> getMediaExtraInfo();

    long getPrice();

    float getScore();

    String getTitle();

    boolean isValid();

    void openVideoVolume();

    void closeVideoVolume();

    void setVideoAdListener(VideoAdListener listener);

    void setVideoOption(VideoOption videoOption);

    void setVideoPlaySelfController(boolean selfController);

    void setVolumeVisible(boolean visible);

    void startVideoPlay();

    void stopVideoPlay();

    void sendWinNotification(Map<String, Object> map);

    void sendLossNotification(Map<String, Object> map);

    void setDownloadListener(TapAppDownloadListener listener);

    void setExpressRenderListener(ExpressRenderListener listener);

    void setIsSelfDoubleWindow(boolean selfDoubleWindow);

    void dispose();

    interface AdInteractionListener {
        void onAdShow(TapFeedAd ad);

        void onDistinctAdShow(TapFeedAd ad);

        void onAdValidView(TapFeedAd ad);

        void onAdClicked(View view, TapFeedAd ad);

        void onAdCreativeClick(View view, TapFeedAd ad);

        void onDownloadWindowConfirm(TapFeedAd ad);
    }

    interface VideoAdListener {
        void onVideoVolumeOpen(TapFeedAd ad);

        void onVideoVolumeClose(TapFeedAd ad);
    }

    interface ExpressRenderListener {
        void onRenderSuccess(View view);

        void onRenderFail(View view, TapFeedAd ad, int code, String message);
    }

    /**
     * App and developer details plus the URLs behind the function-description, privacy and
     * permission views that registerViewForInteraction takes.
     */
    interface ComplianceInfo {
        String getAdLogIconUrl();

        String getAppName();

        String getAppVersion();

        String getDeveloperName();

        String getFunctionDescUrl();

        String getPermissionUrl();

        String getPrivacyUrl();
    }

    interface AdClickPassiveListener {
        void adCreativePassiveClick();

        void adPassiveShow();
    }
}
