package com.tapsdk.tapad.model.entities;

import com.tapsdk.tapad.ConfigSnapshot;
import com.tapsdk.tapad.internal.tracker.TapADTrackerObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** One ad as the SDK holds it after a bid reply: what it shows, what a click does and where events are pinged. */
public class AdInfo {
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
    public List<DynamicHeader> clickMonitorHeaders = new ArrayList<>();
    public List<DynamicHeader> downloadStartMonitorHeaders = new ArrayList<>();
    public List<DynamicHeader> installStartMonitorHeaders = new ArrayList<>();
    public List<DynamicHeader> installedMonitorHeaders = new ArrayList<>();
    /** The SDK's own id of the load that brought this ad (not the server's request id). */
    public String originLoadRequestId;
    private ExperimentRequestContext experimentRequestContext = ExperimentRequestContext.EMPTY;

    public String getOriginLoadRequestId() {
        return originLoadRequestId != null ? originLoadRequestId : trackBackData == null ? null : trackBackData.requestId;
    }

    public ExperimentRequestContext getExperimentRequestContext() {
        return experimentRequestContext;
    }

    public void bindExperimentRequestContext(ConfigSnapshot snapshot, String requestId, long spaceId, String sdkRequestId) {
        this.originLoadRequestId = requestId;
        this.experimentRequestContext = new ExperimentRequestContext(snapshot, requestId, spaceId, sdkRequestId);
    }

    public void addExperimentTelemetryFields(Map params) {
        experimentRequestContext.addTelemetryFields(params);
    }

    public List<DynamicHeader> getClickMonitorHeaderListWrapper() { return clickMonitorHeaders; }

    public List<DynamicHeader> getDownloadStartMonitorHeaderListWrapper() { return downloadStartMonitorHeaders; }

    public List<DynamicHeader> getInstallStartMonitorHeaderListWrapper() { return installStartMonitorHeaders; }

    public List<DynamicHeader> getInstalledMonitorHeaderListWrapper() { return installedMonitorHeaders; }
}
