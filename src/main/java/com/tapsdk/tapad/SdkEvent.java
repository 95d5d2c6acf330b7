package com.tapsdk.tapad;

/**
 * A download event of an id-keyed download (DownloadManager.enqueue / startDownload), dispatched
 * through SdkEventBus. type and state are one code (DownloadStateNames): 1 started, 2 progress,
 * 3 paused, 4 resumed, 5 retrying, 6 completed, 7 failed, 8 canceled.
 */
public final class SdkEvent {
    public final int type;
    public final int state;
    public final int downloadId;
    public final int taskId;
    public final int adSlotId;
    public float progress;
    public long downloadedBytes;
    public long totalBytes;
    public long speed;
    public String message;
    public String filePath;

    public SdkEvent(int state, int downloadId) {
        this.type = state;
        this.state = state;
        this.downloadId = downloadId;
        this.taskId = downloadId;
        this.adSlotId = downloadId;
    }
}
