/*
 * Re-encodes a video into the app cache's compressed folder with Media3 Transformer, scaling it to
 * 720 pixels high with H.264 video and AAC audio. The output name is checked first; then the edit
 * and the transformer are built and export starts. A main-looper Runnable polls progress, and
 * completion and export errors arrive through the Transformer listener, which forwards them to the
 * caller's CompressCallback.
 */
package sdk.util;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.effect.Presentation;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;

public abstract class VideoCompressor {

    public static void compressVideo(
            Context context,
            Uri videoUri,
            String outputFileName,
            CompressCallback callback
    ) {
        // 1. 准备输出路径
        File cacheDir = new File(context.getCacheDir(), "compressed");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        final File outputFile = new File(cacheDir, outputFileName);
        try {
            // Canonical paths resolve "..", so a name such as "../x.mp4" that leaves the
            // compressed folder is rejected through onError before any export starts.
            String basePath = cacheDir.getCanonicalPath() + File.separator;
            if (!outputFile.getCanonicalPath().startsWith(basePath)) {
                callback.onError(new IllegalArgumentException("Invalid output file name: " + outputFileName));
                return;
            }
        } catch (IOException e) {
            callback.onError(e);
            return;
        }

        // 2. 配置输出视频参数
        Presentation presentation = Presentation.createForHeight(720);
        // The first list holds audio processors and stays empty; the Presentation in the video
        // list keeps the aspect ratio, e.g. 1920x1080 becomes 1280x720.
        Effects  effects = new Effects(ImmutableList.of(), ImmutableList.of(presentation));

        MediaItem mediaItem = MediaItem.fromUri(videoUri);

        EditedMediaItem editedMediaItem = new EditedMediaItem.Builder(mediaItem)
                .setRemoveAudio(false) // 保留音频
                .setFlattenForSlowMotion(true) // 展平慢动作视频
                .setEffects(effects)
                .build();

        // 4. 构建 Transformer
        final Transformer transformer = new Transformer.Builder(context)
                .setVideoMimeType(MimeTypes.VIDEO_H264)
                .setAudioMimeType(MimeTypes.AUDIO_AAC)
                .build();

        transformer.addListener(new Transformer.Listener() {
            @Override
            public void onCompleted(Composition composition, ExportResult exportResult) {
                // Reports the precomputed output file; exportResult is not passed on.
                callback.onCompleted(outputFile);
            }

            @Override
            public void onError(
                    Composition composition,
                    ExportResult exportResult,
                    ExportException exportException
            ) {
                // Export failures arrive as ExportException, which the callback receives as a
                // plain Exception.
                callback.onError(exportException);
            }
        });

        // 5. 启动压缩
        transformer.start(
                editedMediaItem,
                outputFile.getAbsolutePath()
        );

        // Polls every 200 ms on the main looper. Polling ends on the not-started state, which
        // getProgress also reports after completion or error.
        final android.os.Handler mainHandler = new Handler(Looper.getMainLooper());
        // One holder is reused across polls; getProgress writes into it only when progress is
        // available.
        ProgressHolder holder = new ProgressHolder();

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                int state = transformer.getProgress(holder);

                // Once this returns without reposting, polling stops for good.
                if (state == Transformer.PROGRESS_STATE_NOT_STARTED) return;

                // holder.progress: 0 ~ 100
                callback.onProgress(holder.progress);

                // While waiting for availability, holder.progress may still be its initial 0, so
                // onProgress can report 0 before real values arrive; both branches repost after
                // 200 ms.
                if (state == Transformer.PROGRESS_STATE_WAITING_FOR_AVAILABILITY) {
                    mainHandler.postDelayed(this, 200);
                    return;
                }

                // 继续轮询
                mainHandler.postDelayed(this, 200);
            }
        });
    }

    /**
     * onCompleted gets the output file; onError gets bad names, path failures and export errors.
     */
    public interface CompressCallback {

        void onProgress(int progress);

        void onCompleted(File outputFile);

        void onError(Exception e);
    }

}
