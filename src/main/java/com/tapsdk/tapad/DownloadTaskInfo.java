package com.tapsdk.tapad;

import android.webkit.URLUtil;

/** A download the landing page's WebView handed over: its URL, headers' hints and the file name they give. */
public final class DownloadTaskInfo {
    public final String url;
    public final String userAgent;
    public final String mimeType;
    public final String fileName;
    public final long fileSize;

    public DownloadTaskInfo(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        this.url = url;
        this.userAgent = userAgent;
        this.mimeType = mimeType;
        this.fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        this.fileSize = contentLength;
    }

    public boolean isApkTask() {
        return "application/vnd.android.package-archive".equalsIgnoreCase(mimeType)
                || (fileName != null && fileName.toLowerCase(java.util.Locale.US).endsWith(".apk"));
    }
}
