package com.tapsdk.tapad;

/** A file the web-download sheet fetches (its callers also call it AdInfo2): URL, file and app name, size. */
public final class WebDownloadInfo {
    public final String downloadUrl;
    public final String fileName;
    public final String appName;
    public final long fileSize;

    public WebDownloadInfo(String downloadUrl, String fileName, String appName, long fileSize) {
        this.downloadUrl = downloadUrl;
        this.fileName = fileName;
        this.appName = appName;
        this.fileSize = fileSize;
    }
}
