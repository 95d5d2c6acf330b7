package com.tapsdk.tapad;

import android.content.Context;

import java.io.File;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs downloads by key on its own pool: block downloads (DownloadTask) in runningTasks, single
 * connection ones (StreamDownloadTask) in streamTasks, queued ones in pendingTasks. Every change
 * is posted to EventBus as a DownloadResult with the key as its message.
 */
public final class DownloadManager {
    private static volatile DownloadManager instance;
    public final Context context;
    public final Map<String, DownloadTask> runningTasks = new ConcurrentHashMap<>();
    public final Map<String, DownloadStats> pendingTasks = new ConcurrentHashMap<>();
    public final Map<String, StreamDownloadTask> streamTasks = new ConcurrentHashMap<>();
    private final ExecutorService executor;

    /** Downloads by id (enqueue / startDownload): their requests and completion listeners. */
    public final AtomicInteger nextTaskId = new AtomicInteger(0);
    public final Map<Integer, DownloadRequest> requests = new ConcurrentHashMap<>();
    public final Map<Integer, FileDownloadedListener> fileListeners = new ConcurrentHashMap<>();
    public volatile SdkEventBus.Listener statusListener;
    /** With notificationsEnabled, each id's events also drive its notification. */
    public DownloadNotifier notifier;
    public volatile boolean notificationsEnabled;

    public interface FileDownloadedListener {
        void onDownloaded(File file);
    }

    public static final class Config {
        public int maxConcurrent = 3;
    }

    public static Config defaultConfig() {
        return new Config();
    }

    public DownloadManager(Context context) {
        this(context, defaultConfig());
    }

    public DownloadManager(Context context, Config config) {
        this.context = context.getApplicationContext();
        this.executor = Executors.newFixedThreadPool(config.maxConcurrent, new DownloadThreadFactory());
        this.downloadDir = new File(this.context.getCacheDir(), "downloads");
    }

    public static DownloadManager getInstance(Context context) {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) instance = new DownloadManager(context);
            }
        }
        return instance;
    }

    /** Starts (or restarts) the download under key into dir. */
    public void enqueue(String key, DownloadRequest request, File dir) {
        stop(key);
        if (request.fileName != null && request.overwrite) new File(dir, request.fileName).delete();
        if (request.blockCount <= 1) {
            StreamDownloadTask stream = new StreamDownloadTask(key, request, dir);
            stream.listener = new Poster(key);
            streamTasks.put(key, stream);
            executor.execute(() -> {
                stream.run();
                streamTasks.remove(key, stream);
            });
            return;
        }
        DownloadTask task = new DownloadTask(key, request);
        task.initFiles(dir);
        task.listener = new Poster(key);
        pendingTasks.put(key, task.progressInfo);
        executor.execute(() -> {
            if (pendingTasks.remove(key) == null) return;
            if (task.progressInfo.pauseRequested) {
                task.listener.onPaused(task.progressInfo);
                return;
            }
            runningTasks.put(key, task);
            try {
                task.run();
            } finally {
                runningTasks.remove(key, task);
            }
        });
    }

    /** Stops the download under key and reports it canceled. */
    public void cancel(String key) {
        if (stop(key)) post(new DownloadResult.DownloadResultBuilder(9, key));
    }

    private boolean stop(String key) {
        boolean found = pendingTasks.remove(key) != null;
        DownloadTask task = runningTasks.remove(key);
        if (task != null) {
            task.cancelled.set(true);
            task.status = 6;
            found = true;
        }
        StreamDownloadTask stream = streamTasks.remove(key);
        if (stream != null) {
            synchronized (stream.lock) {
                stream.canceled.set(true);
                stream.status = 6;
            }
            found = true;
        }
        return found;
    }

    /** Starts request under a new id (into request.saveDir, or the cache's downloads folder). */
    public int enqueue(DownloadRequest request) {
        int id = nextTaskId.incrementAndGet();
        start(id, request);
        return id;
    }

    /** Like enqueue under the caller's id, registered with the notifier; listener gets the file. */
    public int startDownload(DownloadRequest request, int id, String title, String packageName, String iconUrl, FileDownloadedListener listener) {
        if (notifier != null) notifier.registerDownload(id, title, packageName, iconUrl);
        if (listener != null) fileListeners.put(id, listener);
        start(id, request);
        return id;
    }

    private String key(int id) {
        return "download-" + Integer.toHexString(System.identityHashCode(this)) + "-" + id;
    }

    private void start(int id, DownloadRequest request) {
        String key = key(id);
        if (requests.put(id, request) == null) EventBus.getInstance().subscribe(key, r -> onResult(id, r));
        File dir = request.saveDir != null ? new File(request.saveDir) : new File(context.getCacheDir(), "downloads");
        dir.mkdirs();
        enqueue(key, request, dir);
    }

    /** Stops a running download, keeping its breakpoint (.bp/.tmp) for resume. */
    public void pause(int id) {
        pause(key(id));
    }

    /** Stops the running download under key, keeping its breakpoint (.bp/.tmp) for resume. */
    public void pause(String key) {
        DownloadTask task = runningTasks.get(key);
        StreamDownloadTask stream = streamTasks.remove(key);
        DownloadStats pending = pendingTasks.get(key);
        if (task != null && task.status == 2) {
            task.paused.set(true);
            task.status = 3;
            task.saveBreakpoint();
            task.listener.onPaused(task.progressInfo);
        } else if (stream != null) {
            synchronized (stream.lock) {
                stream.canceled.set(true);
                stream.status = 3;
            }
            stream.listener.onPaused(stream.progressInfo);
        } else if (pending != null) {
            pending.pause();
        }
    }

    /** Starts a paused or failed download again from where it stopped. */
    public void resume(int id) {
        DownloadRequest request = requests.get(id);
        if (request == null) return;
        post(new DownloadResult.DownloadResultBuilder(4, key(id)));
        start(id, request);
    }

    public void cancel(int id) {
        cancel(key(id));
    }

    /** The finished file of request, if present and verified. */
    public File findCompletedFile(DownloadRequest request) {
        if (!request.useCache || request.saveDir == null) return null;
        String name = request.fileName == null || request.fileName.isEmpty() ? Md5Utils.md5(request.getUrl()) : request.fileName;
        File file = new File(request.saveDir, name);
        return file.isFile() && verifyFile(request, file) == 0 ? file : null;
    }

    /** 0 when file matches request (size and MD5 where given), 1 when missing, 2 size, 3 MD5. */
    public int verifyFile(DownloadRequest request, File file) {
        if (file == null || !file.isFile()) return 1;
        if (request.fileSize > 0 && file.length() != request.fileSize) return 2;
        if (request.checkMode != 1 && request.md5 != null && !request.md5.isEmpty() && !Md5Utils.verify(file, request.md5)) return 3;
        return 0;
    }

    public void setStatusListener(SdkEventBus.Listener listener) {
        statusListener = listener;
    }

    /** Stops every download of this manager and its pool. */
    public void shutdown() {
        for (Integer id : requests.keySet()) stop(key(id));
        executor.shutdownNow();
        synchronized (DownloadManager.class) {
            if (instance == this) instance = null;
        }
    }

    /** Turns a result of id into its SdkEvent (the code's DownloadStateNames state) for the notifier and listeners. */
    private void onResult(int id, DownloadResult r) {
        SdkEvent e = new SdkEvent(r.code <= 6 ? r.code : r.code - 1, id);
        e.totalBytes = r.totalBytes;
        e.downloadedBytes = r.downloadedBytes;
        e.progress = r.totalBytes > 0 ? (float) r.downloadedBytes / r.totalBytes : 0;
        e.speed = r.durationMs > 0 ? r.downloadedBytes * 1000 / r.durationMs : 0;
        e.message = r.errorMessage;
        e.filePath = r.file != null ? r.file.getAbsolutePath() : null;
        AdTrackingInfo tracking = e.state == 1 ? trackings.get(id) : null;
        if (tracking != null) tracking.callback.onDownloadStarted();
        DownloadNotifier n = notificationsEnabled ? notifier : null;
        int percent = (int) (e.progress * 100);
        if (n != null) {
            DownloadNotifier.DownloadInfo info = n.downloadInfos.get(id);
            if (e.state == 1) n.showPreparingNotification(id, info != null ? info.title : requests.get(id).fileName);
            else if (e.state == 2) n.showDownloadingNotification(id, percent, e.downloadedBytes, e.totalBytes, e.speed);
            else if (e.state == 3) n.showPausedNotification(id, percent);
            else if (e.state == 6) n.showCompleteNotification(id, e.filePath);
            else if (e.state == 7) n.showErrorNotification(id);
            else if (e.state == 8) n.removeNotification(id);
        }
        if (e.state == 6 || e.state == 8) {
            FileDownloadedListener l = fileListeners.remove(id);
            if (l != null && r.file != null) l.onDownloaded(r.file);
        }
        SdkEventBus.getInstance().dispatch(e);
        SdkEventBus.Listener s = statusListener;
        if (s != null) s.onEvent(e);
    }

    static void post(DownloadResult.DownloadResultBuilder builder) {
        EventBus.getInstance().post(new DownloadResult(builder));
    }

    /** Turns a task's reports into DownloadResults for its key. */
    static final class Poster implements DownloadStats.DownloadListener {
        final String key;
        final long started = System.currentTimeMillis();

        Poster(String key) {
            this.key = key;
        }

        @Override public void onStart() { post(new DownloadResult.DownloadResultBuilder(1, key)); }

        @Override public void onProgress(DownloadStats stats) {
            DownloadResult.DownloadResultBuilder b = new DownloadResult.DownloadResultBuilder(2, key);
            b.totalBytes = stats.contentLength();
            b.downloadedBytes = stats.downloadedBytes();
            b.durationMs = System.currentTimeMillis() - started;
            // A progress result carries its percentage in retryCount, as AdDownloadManager reads it.
            b.retryCount = (int) (stats.progress() * 100);
            post(b);
        }

        @Override public void onError(int code, String message) {
            post(new DownloadResult.DownloadResultBuilder(8, key).setError(null, code, message));
        }

        @Override public void onComplete(DownloadStats stats, File file) {
            DownloadResult.DownloadResultBuilder b = new DownloadResult.DownloadResultBuilder(6, key);
            b.file = file;
            b.totalBytes = stats.contentLength();
            b.downloadedBytes = stats.downloadedBytes();
            b.durationMs = System.currentTimeMillis() - started;
            post(b);
        }

        @Override public void onPaused(DownloadStats stats) {
            DownloadResult.DownloadResultBuilder b = new DownloadResult.DownloadResultBuilder(3, key);
            b.totalBytes = stats.contentLength();
            b.downloadedBytes = stats.downloadedBytes();
            post(b);
        }

        @Override public void onCanceled(DownloadStats stats) { post(new DownloadResult.DownloadResultBuilder(9, key)); }
    }

    // The ad runtime's download calls (HostAPIImpl.download / downloadStartAdvanced).
    /** The folder a request without its own saveDir goes to (start()). */
    public final File downloadDir;
    /** Set by the ad runtime's host (HostAPIImpl.HostDownloadDelegate); nothing reads it. */
    public volatile Object hostDelegate;
    public final Map<Integer, AdTrackingInfo> trackings = new ConcurrentHashMap<>();

    /** enqueue under the caller's id; the task id and the last two arguments are not used. */
    public int enqueue(DownloadRequest request, int id, int taskId, Object unusedListener, Object unusedTracking) {
        start(id, request);
        return id;
    }

    /** startDownload that also reports the ad's download start (tracking may be null). */
    public int startDownload(DownloadRequest request, int id, String title, String packageName, String iconUrl,
                             FileDownloadedListener listener, AdTrackingInfo tracking) {
        if (tracking != null) trackings.put(id, tracking);
        return startDownload(request, id, title, packageName, iconUrl, listener);
    }

    public void release() {
        shutdown();
    }
}
