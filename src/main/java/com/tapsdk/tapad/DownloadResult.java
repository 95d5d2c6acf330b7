/*
 * Immutable result of one download attempt. It is filled from a DownloadResultBuilder whose code
 * and message are fixed at construction. Callers set the other public builder fields directly, and
 * the error fields through setError, then pass the builder to the DownloadResult constructor.
 */
package com.tapsdk.tapad;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

public final class DownloadResult {

    /**
     * 操作结果代码（状态码）
     */
    @NonNull
    public final int code;

    /**
     * 操作结果描述信息
     */
    @NonNull
    public final String message;

    // ==================== 文件信息 ====================
    /**
     * 下载文件
     */
    @Nullable
    public final File file;

    /**
     * 文件总大小（字节）
     */
    public final long totalBytes;

    /**
     * 已下载大小（字节）
     */
    public final long downloadedBytes;

    // ==================== 执行信息 ====================
    /**
     * 重试次数
     */
    public final int retryCount;

    /**
     * 耗时（毫秒）
     */
    public final long durationMs;

    // ==================== 错误信息（失败时） ====================
    /**
     * 错误码（失败时有效）
     */
    public final int errorCode;

    /**
     * 错误详细信息（失败时有效）
     */
    @Nullable
    public final String errorMessage;

    /**
     * 异常对象（失败时有效）
     */
    @Nullable
    public final Exception exception;


    /**
     * Every field is copied at construction, so changing the builder afterwards does not alter
     * this result.
     */
    public DownloadResult(DownloadResultBuilder downloadResultBuilder) {
        this.code = downloadResultBuilder.code;
        this.message = downloadResultBuilder.message;
        this.retryCount = downloadResultBuilder.retryCount;
        this.totalBytes = downloadResultBuilder.totalBytes;
        this.downloadedBytes = downloadResultBuilder.downloadedBytes;
        this.durationMs = downloadResultBuilder.durationMs;
        this.file = downloadResultBuilder.file;

        this.errorCode = downloadResultBuilder.errorCode;
        this.errorMessage = downloadResultBuilder.errorMessage;
        this.exception = downloadResultBuilder.exception;

        System.currentTimeMillis();
    }

    /**
     * Fields left unset keep Java defaults: 0 for numbers and null for file, error message and
     * exception.
     */
    public static final class DownloadResultBuilder {

        public final int code;
        public final String message;
        public int retryCount;
        public long totalBytes;
        public long downloadedBytes;
        public long durationMs;
        public File file;
        public int errorCode;
        public String errorMessage;
        public Exception exception;

        /**
         * code and message are final, so each builder produces results for exactly one outcome.
         */
        public DownloadResultBuilder(@NonNull int code, @NonNull String message) {
            this.code = code;
            this.message = message;
        }

        /**
         * Sets all three error fields together and returns the same builder for chaining.
         */
        public final DownloadResultBuilder setError(Exception ex, int errorCode, String errorMsg) {
            this.errorCode = errorCode;
            this.errorMessage = errorMsg;
            this.exception = ex;
            return this;
        }
    }
}
