/*
 * Bottom-anchored, non-cancelable dialog that starts a web download for the given info as soon as
 * it is created, shows the download's progress, and lets the user pause, resume or close it.
 * onCreate starts the download through the shared AdDownloadManager and stores the task id that
 * the state icon later uses to pause or restart. The inner listener updates the progress bar and,
 * on completion, opens the file and dismisses. Each show, action and dismissal is reported to
 * AdTracker with a session id and the time elapsed since onCreate. The closeReason set before a
 * dismiss is the reason the dismiss report carries.
 */
package com.tapsdk.tapad;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.ArrayList;

public final class DownloadBottomDialog extends Dialog {
    public final WebDownloadInfo adInfo;
    /**
     * Null until a download has been started; while it is null, taps on the state icon do nothing.
     */
    public String downloadTaskId = null;

    // 进度条，下载进度
    public ProgressBar progressBar;

    /**
     * The dialog's own copy of the constructor's extras, handed to DownloadUtils.openFile when the
     * download completes.
     */
    public final ArrayList extras = new ArrayList<>();

    public final DownloadListener listener = new DownloadListener();
    /**
     * Inner class, so its callbacks can reach the dialog's views and fields; start and pause
     * callbacks are ignored.
     */
    final class DownloadListener extends DownloadCallback {
        @Override
        public final void onStart() {

        }

        @Override
        public final void onProgress(int percent) {
            if (progressBar != null) {
                progressBar.setProgress(percent);
            }
        }

        @Override
        public final void onComplete(File file) {
            // Marked programmatic so the dismiss report doesn't record this as a user close.
            DownloadBottomDialog.this.closeReason = "programmatic";
            final DownloadListener self = this;
            // new Handler() binds to the calling thread's looper, so this callback must arrive on
            // a thread that has one. The dismissal runs 300 ms later, after openFile below has
            // already run.
            final Handler handler = new Handler();
            handler.postDelayed(() -> {
                self.dismissDialog();
            }, 300);

            // A null info gives an empty URL here instead of throwing.
            String url = adInfo != null ? adInfo.downloadUrl : "";
            
            DownloadUtils.openFile(url, file, extras, adInfo, getContext());
        }

        private void dismissDialog() {
            dismiss();
        }

        @Override
        public final void onPause() {

        }

        @Override
        public final void onCancel() {
            // Same programmatic close reason as on completion.
            DownloadBottomDialog.this.closeReason = "programmatic";
            dismiss(); 
        }
    }


    // 关闭按钮，用户手动关闭
    public ImageView closeIcon;

    // 标题文字，应用名
    public TextView fileNameText;

    // 标题下方文字，文件大小
    public TextView fileSizeText;

    // 暂停/恢复按钮
    public ImageView stateIcon;

    /**
     * A null extras list leaves the dialog's copy empty.
     */
    public DownloadBottomDialog(@NonNull Context context, WebDownloadInfo adInfo, ArrayList extras) {
        super(context, R.style.TapAD_Dialog);
        this.adInfo = adInfo;
        if (extras != null) {
            this.extras.addAll(extras);
        }
    }

    /**
     * Slot and creative ids are used only as fields in the show, action and close tracking
     * reports.
     */
    public DownloadBottomDialog(@NonNull Context context, WebDownloadInfo adInfo, ArrayList extras,
                                String adSlotId, String creativeId) {
        this(context, adInfo, extras);
        
        this.adSlotId = adSlotId;
        this.creativeId = creativeId;
    }

    // 埋点字段
    public String adSlotId;
    public String creativeId;
    public String sessionId;
    public long startTime;
    /**
     * Set before each dismiss; reportDismiss falls back to "close" when it is null.
     */
    public String closeReason;  

    /**
     * Called when dialog is dismissed
     */
    private void reportDismiss(DialogInterface dialog) {
        // Duration is measured from the startTime set in onCreate.
        long durationMs = System.currentTimeMillis() - startTime;
        
        AdTracker.getInstance().trackPopupClose(
                this.adSlotId,                          // 广告位 ID
                this.creativeId,                        // 创意 ID
                "download_bottom_sheet",                // 弹窗类型
                this.sessionId,                         // 弹窗会话 ID
                this.closeReason != null ? this.closeReason : "close",  
                durationMs,                             // 停留时长（毫秒）
                null);                                  // extObj
    }

    /**
     * Pauses or resumes the download and tracks the state icon click
     */
    private void onStateIconClick(View v) {
        if (downloadTaskId != null) {
            // The download manager decides the branch: a running task is paused and its icon
            // swapped; otherwise the same info is started again and the new task id replaces the
            // old one.
            if (AdDownloadUtils.isDownloading(getContext(), downloadTaskId)) {
                // 停止下载
                AdDownloadUtils.pauseDownload(getContext(), downloadTaskId);
                stateIcon.setImageResource(R.drawable.tapad_webview_downloading_pause_icon);
                
                long durationMs = System.currentTimeMillis() - startTime;
                AdTracker.getInstance().trackPopupAction(
                        adSlotId, creativeId,
                        "download_bottom_sheet",
                        sessionId,
                        "pause",          
                        "pause_icon",       
                        null,               
                        durationMs,
                        null);
            } else {
                // 开始下载
                Context applicationContext = getContext().getApplicationContext();
                // Same double-checked lazy creation as in onCreate. The application context is
                // used so the shared manager doesn't hold this dialog's context.
                if (AdDownloadManager.instance == null) {
                    synchronized (AdDownloadManager.class) {
                        if (AdDownloadManager.instance == null) {
                            AdDownloadManager.instance = new AdDownloadManager(applicationContext);
                        }
                    }
                }
                // The listener is passed again so progress and completion keep reaching this
                // dialog after a restart.
                downloadTaskId = AdDownloadUtils.startWebDownload(getContext(), adInfo, AdDownloadManager.instance, listener);
                stateIcon.setImageResource(R.drawable.tapad_webview_downloading_icon);
                
                long durationMs = System.currentTimeMillis() - startTime;
                AdTracker.getInstance().trackPopupAction(
                        adSlotId, creativeId,
                        "download_bottom_sheet",
                        sessionId,
                        "resume",          
                        "resume_icon",     
                        null,               
                        durationMs,
                        null);
            }
        }

    }

    /**
     * Tracking for close icon click
     */
    private void onCloseClick(View v) {
        // Elapsed time since the sheet was shown is sent with the action report.
        long durationMs = System.currentTimeMillis() - startTime;
        AdTracker.getInstance().trackPopupAction(
                adSlotId, creativeId,
                "download_bottom_sheet",
                sessionId,
                "close",           
                "close_icon",    
                null,               
                durationMs,
                null);
        
        // Set after the action report, so the following dismiss report records a user close.
        this.closeReason = "close";  
        dismiss();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without info there is nothing to download, so the dialog closes before inflating. The
        // dismiss listener isn't set yet, so this close is not reported.
        if (adInfo == null) {
            dismiss();
            return;
        }

        setContentView(R.layout.tapad_webview_bottom_downloading);
        
        // 父容器设置为底部
        Window dialogWindow = getWindow();
        if (dialogWindow != null) {
            // Full-width, content-height window pinned to the bottom edge.
            WindowManager.LayoutParams lp=dialogWindow.getAttributes();
            lp.gravity = Gravity.BOTTOM;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialogWindow.setAttributes(lp);
        }

        setCanceledOnTouchOutside(false);
        // Neither outside taps nor back close the sheet, so closing goes through the close icon or
        // the download callbacks, which set closeReason.
        setCancelable(false);
        
        // 跟踪
        this.startTime = System.currentTimeMillis();
        // The session id is the prefix plus the show time in milliseconds; it ties the show,
        // action and close reports together.
        this.sessionId = "bottom_downloading_" + startTime; 
        AdTracker.getInstance().trackPopupShow(
                this.adSlotId,
                this.creativeId,
                "download_bottom_sheet",
                this.sessionId,
                "download_initiated",  
                false,
                null);
        

        this.progressBar = findViewById(R.id.download_progress);
        this.closeIcon = findViewById(R.id.download_close_icon);
        this.fileNameText = findViewById(R.id.download_file_name_text);
        this.fileSizeText = findViewById(R.id.download_file_size_text);

        this.stateIcon = findViewById(R.id.download_state_icon);

        // Views are looked up by id and any of them may be null, so each use is guarded.
        if (fileNameText != null) {
            fileNameText.setText(adInfo.appName);
        }
        if (fileSizeText != null) {
            // The size is shown unformatted with a B suffix; for example, 2048 shows as 2048B.
            fileSizeText.setText(adInfo.fileSize + "B");
        }

        if (closeIcon != null) {
            closeIcon.setOnClickListener(v -> onCloseClick(v));
        }

        if (stateIcon != null) {
            stateIcon.setOnClickListener(v -> onStateIconClick(v));
        }
 
        // Lazy creation of the shared manager, the same as in the resume path.
        Context applicationContext = getContext().getApplicationContext();
        if (AdDownloadManager.instance == null) {
            synchronized (AdDownloadManager.class) {
                if (AdDownloadManager.instance == null) {
                    AdDownloadManager.instance = new AdDownloadManager(applicationContext);
                }
            }
        }
        // The download starts as soon as the sheet is created; the returned id enables the
        // pause/resume icon.
        downloadTaskId = AdDownloadUtils.startWebDownload(getContext(), adInfo, AdDownloadManager.instance, listener);
        // Registered last, so the early dismiss for missing info is never reported.
        setOnDismissListener(dialog -> reportDismiss(dialog));
    }
}
