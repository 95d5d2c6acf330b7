/*
 * Translates between the group-layer types (DirichletAdConfig and the group feed and video
 * options) and the Tap SDK's own types, so the adapter can drive the Tap SDK and hand its results
 * back. Config and options go toward the Tap SDK as newly built objects. Compliance info, image
 * info and feed ads come back as group-layer types. Every method is static and the class keeps no
 * state, so calls can be made in any order.
 */
package com.tapsdk.tapad.adapter;

import androidx.annotation.NonNull;

import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdCustomController;
import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.feed.FeedOption;
import com.tapsdk.tapad.feed.VideoOption;
import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.DirichletAdCustomController;
import com.tapsdk.tapad.group.ads.DirichletNativeFeedAd;
import com.tapsdk.tapad.group.ads.entities.ComplianceInfo;
import com.tapsdk.tapad.group.ads.entities.ImageInfo;

import java.util.ArrayList;
import java.util.List;

public class TapADNDataConverter {

    /**
     * Copies the media, debug, channel, data and shake settings across unchanged. It wraps the
     * group controller in a TapAdCustomController so the Tap SDK can query the privacy switches
     * through its own type.
     */
    public static TapAdConfig convertAdConfig(@NonNull DirichletAdConfig config) {
        // Captured in a final local so the anonymous controller can use it. Because it is read
        // only once here, assigning a new mCustomController to config after this call does not
        // reach the built TapAdConfig.
        final DirichletAdCustomController controller = config.mCustomController;
        return new TapAdConfig.Builder()
                .withMediaId(config.mMediaId)
                .withMediaName(config.mMediaName)
                .withMediaKey(config.mMediaKey)
                .enableDebug(config.mIsDebug)
                .withMediaVersion(config.mMediaVersion)
                .withTapClientId(config.mTapClientId)
                .withCustomController(new TapAdCustomController() {
                    @Override
                    public boolean alist() {
                        // Every override follows the same rule: when there is no group controller,
                        // the TapAdCustomController default answers; otherwise the group
                        // controller decides.
                        return controller == null ? super.alist() : controller.alist();
                    }

                    @Override
                    public boolean isCanUseLocation() {
                        return controller == null ? super.isCanUseLocation() : controller.isCanUseLocation();
                    }

                    @Override
                    public boolean isCanUsePhoneState() {
                        return controller == null ? super.isCanUsePhoneState() : controller.isCanUsePhoneState();
                    }

                    @Override
                    public boolean isCanUseWriteExternal() {
                        return controller == null ? super.isCanUseWriteExternal() : controller.isCanUseWriteExternal();
                    }

                    @Override
                    public boolean isCanUseAndroidId() {
                        return controller == null ? super.isCanUseAndroidId() : controller.isCanUseAndroidId();
                    }

                    @Override
                    public boolean isCanUseWifiState() {
                        return controller == null ? super.isCanUseWifiState() : controller.isCanUseWifiState();
                    }
                })
                .withGameChannel(config.gameChannel)
                .withAggregationChannel(config.aggregationChannel)
                .withData(config.data)
                .shakeEnabled(config.shakeEnabled)
                .build();
    }

    /**
     * Returns a live view rather than a copy, because each getter reads originComplianceInfo on
     * every call. A null origin is accepted and makes every getter return null instead of
     * throwing.
     */
    public static ComplianceInfo convertComplianceInfo(final com.tapsdk.tapad.ComplianceInfo originComplianceInfo) {
        return new ComplianceInfo() {

            public String getAdLogIconUrl() {
                return originComplianceInfo == null ? null : originComplianceInfo.getAdLogIconUrl();
            }

            public String getAppName() {
                return originComplianceInfo == null ? null : originComplianceInfo.getAppName();
            }

            public String getAppVersion() {
                return originComplianceInfo == null ? null : originComplianceInfo.getAppVersion();
            }

            public String getDeveloperName() {
                return originComplianceInfo == null ? null : originComplianceInfo.getDeveloperName();
            }

            public String getFunctionDescUrl() {
                return originComplianceInfo == null ? null : originComplianceInfo.getFunctionDescUrl();
            }

            public String getPermissionUrl() {
                return originComplianceInfo == null ? null : originComplianceInfo.getPermissionUrl();
            }

            public String getPrivacyUrl() {
                return originComplianceInfo == null ? null : originComplianceInfo.getPrivacyUrl();
            }
        };
    }

    /**
     * Wraps the Tap feed ad in TapNativeFeedAdImpl, which is returned as a DirichletNativeFeedAd.
     */
    public static DirichletNativeFeedAd convertFeedAd(TapFeedAd ad) {
        return new TapNativeFeedAdImpl(ad);
    }

    /**
     * Both option and its videoOption must be non-null: option is dereferenced here and
     * videoOption inside convertVideoOption. The express width and height pass through unchanged.
     */
    public static FeedOption convertFeedOption(com.tapsdk.tapad.group.ads.feed.FeedOption option) {
        FeedOption.Builder builder = new FeedOption.Builder();
        builder.videoOption(convertVideoOption(option.videoOption));
        builder.expressHeight(option.expressHeight);
        builder.expressWidth(option.expressWidth);
        return builder.build();
    }

    /**
     * Copies the fields one by one into a new group ImageInfo; info must be non-null.
     */
    public static ImageInfo convertImageInfo(com.tapsdk.tapad.model.entities.ImageInfo info) {
        ImageInfo result = new ImageInfo();
        result.width = info.width;
        result.height = info.height;
        result.imageUrl = info.imageUrl;
        return result;
    }

    /**
     * Keeps size and order, so three Tap images yield three group images in the same positions. An
     * empty list yields a new empty ArrayList, and a null list or a null element throws.
     */
    public static List<ImageInfo> convertImageInfoList(List<com.tapsdk.tapad.model.entities.ImageInfo> list) {
        List<ImageInfo> result = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            result.add(convertImageInfo(list.get(i)));
        }
        return result;
    }

    public static VideoOption convertVideoOption(com.tapsdk.tapad.group.ads.feed.VideoOption option) {
        VideoOption.Builder builder = new VideoOption.Builder();
        // Only ALWAYS carries over as ALWAYS; every other policy value, including null, becomes
        // WIFI.
        builder.autoPlayPolicy(option.autoPlayPolicy == com.tapsdk.tapad.group.ads.feed.VideoOption.AutoPlayPolicy.ALWAYS ? VideoOption.AutoPlayPolicy.ALWAYS : VideoOption.AutoPlayPolicy.WIFI);
        return builder.build();
    }

}
