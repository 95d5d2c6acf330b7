/*
 * Builds the SDK's in-memory ad from one ad of a bid reply and the request it came from. The
 * constructor copies ids, prices and expiry, then converts the app info, the two interaction infos
 * and each monitor's URLs with their headers. It then creates the tracker and finally fills
 * material, render styles, logo, app details and the bid_price extra. Parceling writes the raw
 * reply bytes plus ids and experiment context. The reader rebuilds through the same constructor
 * and must read those values in the order they were written.
 */
package com.tapsdk.tapad.model.entities;

import com.tapsdk.tapad.AdSettings;
import com.tapsdk.tapad.ConfigSnapshot;
import com.tapsdk.tapad.ExperimentKey;
import com.tapsdk.tapad.StringMapHolder;
import com.tapsdk.tapad.internal.tracker.TapADTrackerObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** One ad as the SDK holds it after a bid reply: what it shows, what a click does and where events are pinged. */
public class AdInfo implements android.os.Parcelable {
    public String trackId;
    public TrackBackData trackBackData;
    public long spaceId;
    public long mediaId;
    public long minaId;
    public long bidPrice;
    public AppInfo appInfo;
    public InteractionInfo btnInteractionInfo;
    public InteractionInfo viewInteractionInfo;
    public TapADTrackerObject tapADTrackerObject;
    public List<String> clickMonitorUrls = new ArrayList<>();
    public List<String> downloadStartMonitorUrls = new ArrayList<>();
    public List<String> installStartMonitorUrls = new ArrayList<>();
    public List<String> installedMonitorUrls = new ArrayList<>();
    public List<String> downloadFinishUrls = new ArrayList<>();
    public List<DynamicHeader> downloadFinishHeaders = new ArrayList<>();
    public List<String> viewMonitorUrls = new ArrayList<>();
    public List<String> winNoticeUrls = new ArrayList<>();
    public List<DynamicHeader> viewMonitorHeaders = new ArrayList<>();
    /** Seconds since the epoch after which the ad may not be shown. */
    public long expireTime;
    public String btnName;
    public List<DynamicHeader> clickMonitorHeaders = new ArrayList<>();
    public List<DynamicHeader> downloadStartMonitorHeaders = new ArrayList<>();
    public List<DynamicHeader> installStartMonitorHeaders = new ArrayList<>();
    public List<DynamicHeader> installedMonitorHeaders = new ArrayList<>();
    /** The SDK's own id of the load that brought this ad (not the server's request id). */
    public String originLoadRequestId;
    /**
     * It starts as EMPTY, so the getter and addExperimentTelemetryFields have a context to use
     * before bindExperimentRequestContext runs.
     */
    private ExperimentRequestContext experimentRequestContext = ExperimentRequestContext.EMPTY;

    public AdInfo() {
    }

    /** The ad as the bid reply carries it, belonging to the request of trackBackData. */
    public AdInfo(TapAdResp.AdObject ad, TrackBackData trackBackData) {
        // The raw reply ad is kept because writeToParcel serializes it again.
        this.adObject = ad;
        this.trackBackData = trackBackData;
        this.trackId = ad.getTrackId();
        this.incentiveTime = ad.getIncentiveTime();
        // These lists are declared further down, but Java runs all field initializers before this
        // body, so they already exist here.
        videoViewMonitorUrls.addAll(ad.getVideoViewMonitor().getUrlsList());
        videoViewMonitorHeaders.addAll(headers(ad.getVideoViewMonitor()));
        this.expireTime = ad.getExpireTime();
        // The ad's own space id wins when positive. Otherwise the request's id is used, or 0
        // without trackBackData; for example an ad space id of 0 with trackBackData.spaceId 123
        // gives 123.
        this.spaceId = ad.getSpaceId() > 0 ? ad.getSpaceId() : trackBackData == null ? 0 : trackBackData.spaceId;
        this.bidPrice = ad.getBidPrice();
        this.btnName = ad.getBtnName();
        // appInfo stays null when the reply has no app info; material() relies on that to decide
        // whether to add the icon, score and developer details.
        if (ad.hasAppInfo()) {
            TapAdResp.AppInfo a = ad.getAppInfo();
            appInfo = new AppInfo();
            appInfo.packageName = a.getPackageName();
            appInfo.appName = a.getAppName();
            appInfo.versionName = a.getVersionName();
            appInfo.appId = a.getAppId();
            appInfo.apkSize = a.getApkSize();
            appInfo.fileSize = a.getFileSize();
            appInfo.appSize = a.getAppSize();
            appInfo.apkFileKey = a.getApkFileKey();
            appInfo.downloadType = a.getDownloadType();
            appInfo.sourceType = a.getSourceType();
            appInfo.downloadUrl = a.getDownloadUrl();
            // Each APK URL keeps its own expire time.
            for (TapAdResp.ApkUrl u : a.getApkUrlsList()) appInfo.apkUrls.add(new ApkUrlInfo(u.getUrl(), u.getExpireTime()));
            // The app's download info is its APK URL list; an app without one has nothing to download.
            if (!appInfo.apkUrls.isEmpty()) appInfo.downloadInfo = appInfo.apkUrls;
        }
        // An absent interaction info leaves the field null rather than an empty object.
        btnInteractionInfo = ad.hasBtnInteractionInfo() ? interaction(ad.getBtnInteractionInfo()) : null;
        viewInteractionInfo = ad.hasViewInteractionInfo() ? interaction(ad.getViewInteractionInfo()) : null;
        // Each monitor adds its URLs and its headers to parallel lists; the header getters further
        // down return these same live lists.
        clickMonitorUrls.addAll(ad.getClickMonitor().getUrlsList());
        clickMonitorHeaders.addAll(headers(ad.getClickMonitor()));
        viewMonitorUrls.addAll(ad.getViewMonitor().getUrlsList());
        viewMonitorHeaders.addAll(headers(ad.getViewMonitor()));
        downloadStartMonitorUrls.addAll(ad.getDownloadStartMonitor().getUrlsList());
        downloadStartMonitorHeaders.addAll(headers(ad.getDownloadStartMonitor()));
        downloadFinishUrls.addAll(ad.getDownloadFinishMonitor().getUrlsList());
        downloadFinishHeaders.addAll(headers(ad.getDownloadFinishMonitor()));
        installStartMonitorUrls.addAll(ad.getInstallStartMonitor().getUrlsList());
        installStartMonitorHeaders.addAll(headers(ad.getInstallStartMonitor()));
        installedMonitorUrls.addAll(ad.getInstalledMonitor().getUrlsList());
        installedMonitorHeaders.addAll(headers(ad.getInstalledMonitor()));
        winNoticeUrls.addAll(ad.getWinNoticeUrlsList());
        showApkOpenDialog = ad.getShowApkOpenDialog();
        reminderActivationMonitorUrls.addAll(ad.getReminderActivationMonitor().getUrlsList());
        // The tracker receives this AdInfo before material() runs, so at that moment materialInfo,
        // renderStyles, logoInfo and the bid_price extra are not yet set.
        this.tapADTrackerObject = new TapADTrackerObject(this);
        material(ad);
    }

    private static InteractionInfo interaction(TapAdResp.InteractionInfo i) {
        InteractionInfo info = new InteractionInfo();
        info.interactionType = i.getInteractionType();
        info.deepLink = i.getDeepLink();
        info.targetUrl = i.getTargetUrl();
        info.downloadDialogType = i.getDownloadDialogType();
        return info;
    }

    private static List<DynamicHeader> headers(TapAdResp.MonitorUrls m) {
        List<DynamicHeader> out = new ArrayList<>();
        // Each header's values are copied into a fresh list.
        for (TapAdResp.Header h : m.getHeadersList()) out.add(new DynamicHeader(h.getMode(), h.getName(), new ArrayList<>(h.getValuesList())));
        return out;
    }

    public String getOriginLoadRequestId() {
        // The SDK's load id wins. Without one, the request id of trackBackData is used, and null
        // comes back when neither exists.
        return originLoadRequestId != null ? originLoadRequestId : trackBackData == null ? null : trackBackData.requestId;
    }

    public ExperimentRequestContext getExperimentRequestContext() {
        return experimentRequestContext;
    }

    public void bindExperimentRequestContext(ConfigSnapshot snapshot, String requestId, long spaceId, String sdkRequestId) {
        // Binding sets the origin load id and the experiment context from the same requestId, so
        // getOriginLoadRequestId then returns it.
        this.originLoadRequestId = requestId;
        this.experimentRequestContext = new ExperimentRequestContext(snapshot, requestId, spaceId, sdkRequestId);
    }

    public void addExperimentTelemetryFields(Map params) {
        experimentRequestContext.addTelemetryFields(params);
    }

    public List<DynamicHeader> getClickMonitorHeaderListWrapper() { return clickMonitorHeaders; }

    public List<DynamicHeader> getViewMonitorHeaderListWrapper() { return viewMonitorHeaders; }

    public List<DynamicHeader> getDownloadStartMonitorHeaderListWrapper() { return downloadStartMonitorHeaders; }
    public List<DynamicHeader> getDownloadFinishMonitorHeaderListWrapper() { return downloadFinishHeaders; }

    public List<DynamicHeader> getInstallStartMonitorHeaderListWrapper() { return installStartMonitorHeaders; }

    public List<DynamicHeader> getInstalledMonitorHeaderListWrapper() { return installedMonitorHeaders; }

    // What the ad shows and how (formats): material, layout, ad mark; the media's extra info (bid_price).
    public MaterialInfo materialInfo;
    public RenderStyles renderStyles;
    public LogoInfo logoInfo;
    public Map<String, Object> mediaExtraInfoMap = new java.util.HashMap<>();
    private boolean overlayShown;
    private int defaultOpenWebMode;

    private void material(TapAdResp.AdObject ad) {
        if (ad.hasMaterialInfo()) materialInfo = new MaterialInfo(ad.getMaterialInfo());
        if (ad.hasRenderStyles()) {
            renderStyles = new RenderStyles();
            renderStyles.orientation = ad.getRenderStyles().getOrientation();
            renderStyles.styleType = ad.getRenderStyles().getStyleType();
            renderStyles.renderType = ad.getRenderStyles().getRenderType();
            renderStyles.feedStyle = ad.getRenderStyles().getFeedStyle();
        }
        if (ad.hasLogoInfo()) {
            logoInfo = new LogoInfo();
            logoInfo.type = ad.getLogoInfo().getType();
            logoInfo.text = ad.getLogoInfo().getText();
            logoInfo.imageInfo = ad.getLogoInfo().hasImage() ? new ImageInfo(ad.getLogoInfo().getImage()) : null;
        }
        if (appInfo != null) {
            TapAdResp.AppInfo a = ad.getAppInfo();
            appInfo.iconInfo = new ImageInfo();
            appInfo.iconInfo.imageUrl = a.getIconUrl();
            appInfo.score = a.getScore();
            appInfo.developerName = a.getDeveloperName();
            appInfo.privacyUrl = a.getPrivacyUrl();
            appInfo.permissionUrl = a.getPermissionUrl();
            appInfo.functionDescUrl = a.getFunctionDescUrl();
        }
        // bid_price is stored boxed as a Long of bidPrice, so a reader of this map that accepts
        // any Number gets the bid price.
        mediaExtraInfoMap.put("bid_price", bidPrice);
    }

    /** The feed template's name from the render styles; "" picks the default template. */
    public String getExpressFeedAdStyle() {
        return renderStyles == null || renderStyles.feedStyle == null ? "" : renderStyles.feedStyle;
    }

    public boolean isOverlayShown() {
        return overlayShown;
    }

    public void setOverlayShown(boolean shown) {
        this.overlayShown = shown;
    }

    public int getDefaultOpenWebMode() {
        return defaultOpenWebMode;
    }

    /** The bid reply's ad this was read from; an AdInfo travels to the ad screens as it (and its request ids and experiment context). */
    public TapAdResp.AdObject adObject;
    /** Reward ads: seconds to watch before the reward. */
    public int incentiveTime;
    /** Reward ads: pinged with the watched duration as the video plays. */
    public List<String> videoViewMonitorUrls = new ArrayList<>();
    public List<DynamicHeader> videoViewMonitorHeaders = new ArrayList<>();

    public List<DynamicHeader> getVideoViewMonitorHeaderListWrapper() { return videoViewMonitorHeaders; }

    /** 1: after a download, remind the user to install (or open) the app (ApkActionDialogManager). */
    public int showApkOpenDialog;
    /** Pinged as the reminder is shown (action 1) and dismissed (action 3). */
    public List<String> reminderActivationMonitorUrls = new ArrayList<>();

    public int getShowApkOpenDialog() { return showApkOpenDialog; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel out, int flags) {
        // A missing reply ad is written as an empty byte array. The reader parses that into a
        // protobuf default ad and still runs the full constructor on it.
        out.writeByteArray(adObject == null ? new byte[0] : adObject.toByteArray());
        // The reader rebuilds TrackBackData from this id and the two request strings. With no
        // trackBackData the ad's own spaceId stands in, so the id survives the trip.
        out.writeLong(trackBackData == null ? spaceId : trackBackData.spaceId);
        out.writeString(trackBackData == null ? null : trackBackData.requestId);
        out.writeString(trackBackData == null ? null : trackBackData.requestUuid);
        out.writeLong(mediaId);
        out.writeLong(minaId);
        out.writeString(originLoadRequestId);
        ConfigSnapshot snapshot = experimentRequestContext.snapshot;
        // The key count comes first and then one five-string array per key, in field order; the
        // reader counts down from this number and rebuilds each key from indexes 0 to 4.
        out.writeInt(snapshot.adSettings.experimentKeys.size());
        for (ExperimentKey key : snapshot.adSettings.experimentKeys) {
            out.writeStringArray(new String[]{key.experimentId, key.vid, key.assignmentUnit, key.product, key.requestId});
        }
        // The validity flags and the map are written in the same order in which the reader passes
        // them to AdSettings, StringMapHolder and ConfigSnapshot.
        out.writeInt(snapshot.adSettings.valid ? 1 : 0);
        out.writeMap(snapshot.extras.keyValues);
        out.writeInt(snapshot.extras.cacheable ? 1 : 0);
        out.writeInt(snapshot.valid ? 1 : 0);
        out.writeString(experimentRequestContext.requestId);
        out.writeLong(experimentRequestContext.spaceId);
        out.writeString(experimentRequestContext.sdkRequestId);
    }

    public static final Creator<AdInfo> CREATOR = new Creator<AdInfo>() {
        @Override
        public AdInfo createFromParcel(android.os.Parcel in) {
            try {
                // Rebuilding through the constructor recreates all derived lists, the app info,
                // the tracker and the material from the reply bytes. overlayShown and
                // defaultOpenWebMode are not written, so they come back false and 0.
                AdInfo info = new AdInfo(TapAdResp.AdObject.parseFrom(in.createByteArray()), new TrackBackData(in.readLong(), in.readString(), in.readString()));
                info.mediaId = in.readLong();
                info.minaId = in.readLong();
                info.originLoadRequestId = in.readString();
                List<ExperimentKey> keys = new ArrayList<>();
                // The loop runs as many times as the written key count; with 0 keys it is skipped
                // and the settings get an empty list.
                for (int i = in.readInt(); i > 0; i--) {
                    String[] key = in.createStringArray();
                    keys.add(new ExperimentKey(key[0], key[1], key[2], key[3], key[4]));
                }
                AdSettings settings = new AdSettings(keys, in.readInt() == 1);
                Map<String, String> extras = new java.util.HashMap<>();
                // The map is read with no class loader, which suits the string keys and values it
                // holds.
                in.readMap(extras, null);
                StringMapHolder holder = new StringMapHolder(extras, in.readInt() == 1);
                ConfigSnapshot snapshot = new ConfigSnapshot(settings, holder, in.readInt() == 1);
                info.experimentRequestContext = new ExperimentRequestContext(snapshot, in.readString(), in.readLong(), in.readString());
                return info;
            } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                // Bytes that do not parse as a reply ad surface as an IllegalArgumentException
                // instead of the checked protobuf exception.
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public AdInfo[] newArray(int size) {
            return new AdInfo[size];
        }
    };
}
