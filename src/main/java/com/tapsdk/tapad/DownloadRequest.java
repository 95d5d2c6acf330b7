package com.tapsdk.tapad;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** What to download (URL valid until expireTime, seconds), where to, and how (blocks, resume, MD5 check). */
public final class DownloadRequest {
    public final String url;
    public final long expireTime;
    public final String fileName;
    public final String saveDir;
    public final int connectTimeout;
    public final int readTimeout;
    public final Map<String, List<String>> headers;
    public final long fileSize;
    public final String md5;
    public final int blockCount;
    public final int minBlockSize;
    public final boolean resumable;
    public final boolean overwrite;
    /** A finished file already in saveDir is taken instead of downloading (findCompletedFile). */
    public final boolean useCache;
    /** 1 skips the MD5 check. */
    public final int checkMode;

    DownloadRequest(Builder b) {
        url = b.url;
        expireTime = b.expireTime;
        fileName = b.fileName;
        saveDir = b.saveDir;
        connectTimeout = b.timeoutMillis;
        readTimeout = b.timeoutMillis;
        headers = b.headers;
        fileSize = b.fileSize;
        md5 = b.md5;
        blockCount = b.blockCount;
        minBlockSize = b.minBlockSize;
        resumable = b.resumable;
        overwrite = b.overwrite;
        useCache = b.useCache;
        checkMode = b.checkMode;
    }

    public String getUrl() {
        return url;
    }

    public static final class Builder {
        String url;
        long expireTime;
        public String fileName;
        public String saveDir;
        public int timeoutMillis = 15000;
        public final Map<String, List<String>> headers = new LinkedHashMap<>();
        public long fileSize;
        public String md5;
        public int blockCount = 3;
        public int minBlockSize = 1024 * 1024;
        public boolean resumable;
        public boolean overwrite;
        public boolean useCache;
        /** Asked by the web-download sheet; the engine itself does not retry (ApkDownloadController switches URLs). */
        public boolean retryOnFailure;
        public int checkMode;

        public Builder setUrl(long expireTime, String url) {
            this.expireTime = expireTime;
            this.url = url;
            return this;
        }

        public Builder addHeader(String name, String value) {
            if (name != null && value != null && !value.isEmpty()) {
                headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            }
            return this;
        }

        /** Set by the ad runtime (HostAPIImpl); the download engine does not act on them. */
        public boolean wifiRequired;
        public int maxRetries;

        public DownloadRequest build() {
            if (url == null || url.isEmpty()) throw new IllegalArgumentException("download url required");
            return new DownloadRequest(this);
        }
    }
}
