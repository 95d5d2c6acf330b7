/*
 * Drives Android MediaPlayer instances by integer player id, keeping each one's lifecycle flags in
 * a PlayerState stored in a SparseArray that the id-based methods lock on. Playback runs data
 * source, then prepareAsync, then handlePrepared, then startPlayer, and it starts only once the
 * state is both prepared and readyToStart. A start asked for earlier waits in pendingStart or
 * pendingResume and is replayed by handlePrepared or resumePlayer. A per-player progress thread
 * polls position and posts to the main-thread Handler, which also runs prepare timeouts, error
 * retries and view-attach retries. Audio focus changes pause, duck or resume players, and release
 * recycles each MediaPlayer into the shared MediaPlayerPool on one background thread.
 */
package com.tapsdk.tapad.internal.runtime;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.tapsdk.tapad.MediaPlayerPool;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class VideoPlaybackManager {

  public final Context context;
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Each listener field is copied into a local before it is called, so it can be replaced or
   * cleared at any time, and a null listener just skips that event.
   */
  public ProgressListener progressListener;
  public CompletionListener completionListener;
  /**
   * failureListener gets the terminal failure from reportError, after which the state is disposed;
   * retryListener gets onRetryableError each time an error or prepare timeout is about to be
   * retried.
   */
  public FailureListener failureListener;
  public ErrorListener retryListener;
  public PreparedListener preparedListener;
  public VideoSizeListener videoSizeListener;
  public FirstFrameListener firstFrameListener;
  /**
   * The id-based methods synchronize on this map; releaseAll empties it under the lock and then
   * releases the collected states outside it.
   */
  public final SparseArray<PlayerState> players = new SparseArray<PlayerState>();
  public final AtomicInteger playerIdGenerator = new AtomicInteger(1);

  public final AudioManager audioManager;
  public final AudioManager.OnAudioFocusChangeListener audioFocusListener;
  /**
   * True only after a granted focus request or an AUDIOFOCUS_GAIN callback; while it is set,
   * requestAudioFocus skips the system call entirely.
   */
  public boolean audioFocusHeld = false;

  /**
   * Static, so every manager shares it: one daemon thread recycles released players one at a time,
   * off the main thread, without keeping the process alive.
   */
  public static final ExecutorService releaseExecutor =
      Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "DirichletVideoRelease");
        t.setDaemon(true);
        return t;
      });

  public VideoPlaybackManager(Context context) {
    this.context = context;
    this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    // One listener object is kept so that abandonAudioFocus is given the same listener that
    // requestAudioFocus registered.
    this.audioFocusListener = focusChange -> onAudioFocusChanged(focusChange);
    // The pool is topped up one second after construction, on the main looper.
    mainHandler.postDelayed(VideoPlaybackManager::prewarmPlayerPool, 1000);
  }

  /**
   * Tops the shared idle queue up toward three MediaPlayers, creating at most two per call. The
   * count is read under the pool lock, the players are built outside it, and they are offered
   * under the lock again. Other threads may fill the queue in between, so any player that no
   * longer fits is released after the lock is dropped.
   */
  public static void prewarmPlayerPool() {
    MediaPlayerPool p = MediaPlayerPool.getInstance();
    int needed;
    synchronized (p.lock) {
      // Examples: 2 idle gives min(2, 1) = 1 new player, 0 idle gives min(2, 3) = 2, and 4 idle
      // gives -1, so the loop creates none.
      needed = Math.min(2, 3 - p.idlePlayers.size());
    }
    java.util.ArrayList<MediaPlayer> staging =
        new java.util.ArrayList<MediaPlayer>();
    int created = 0;
    while (created < needed) {
      MediaPlayer mp;
      try {
        mp = new MediaPlayer();
      } catch (Exception e) {
        break;
      }
      staging.add(mp);
      created++;
    }
    java.util.ArrayList<MediaPlayer> discard = new java.util.ArrayList<MediaPlayer>();
    synchronized (p.lock) {
      for (MediaPlayer mp : staging) {
        if (p.idlePlayers.size() < 3) {
          p.idlePlayers.offer(mp);
        } else {
          discard.add(mp);
        }
      }
    }
    for (MediaPlayer mp : discard) {
      p.releasePlayer(mp);
    }
  }

  public interface ProgressListener {
    void onProgress(int playerId, float currentSec, float durationSec);
  }

  public interface CompletionListener {
    void onCompletion(int playerId);
  }

  public interface FailureListener {
    void onFailed(int playerId, int errorCode, String desc);
  }

  public interface ErrorListener {
    void onRetryableError(int playerId, int errorCode, String desc);
  }

  public interface PreparedListener {
    void onPrepared(int playerId);
  }

  public interface VideoSizeListener {
    void onVideoSizeChanged(int playerId, int width, int height);
  }

  public interface FirstFrameListener {
    void onFirstFrame(int playerId);
  }

  /**
   * Clears both pending flags so a later prepare or attach cannot start the player again. Either
   * the stored playing flag or the player's own isPlaying is enough to pause, and an isPlaying
   * that throws counts as not playing.
   */
  public void pause(int playerId) {
    synchronized (players) {
      PlayerState state = players.get(playerId);
      if (state == null || state.released) return;
      state.pendingStart = false;
      state.pendingResume = false;
      boolean isPlaying = false;
      try {
        isPlaying = state.player.isPlaying();
      } catch (Exception ignored) {
      }
      if (state.playing || isPlaying) {
        try {
          state.player.pause();
        } catch (Exception ignored) {
        } finally {
          state.playing = false;
          interruptProgressThread(state);
        }
      }
    }
  }

  public void seek(float positionSec, int playerId) {
    synchronized (players) {
      PlayerState state = players.get(playerId);
      if (state == null || !state.prepared || state.released) return;
      // Seconds become milliseconds with the fraction truncated, so 2.5 gives 2500 and 1.0009
      // gives 1000.
      state.player.seekTo((int) (positionSec * 1000));
    }
  }

  public void stop(int playerId) {
    synchronized (players) {
      PlayerState state = players.get(playerId);
      if (state == null || state.released) return;
      try {
        // Cancels a queued error retry so it cannot reset this player after the stop.
        if (state.retryRunnable != null) {
          mainHandler.removeCallbacks(state.retryRunnable);
          state.retryRunnable = null;
        }
        // stop() leaves the player unprepared, and the following prepareAsync lets handlePrepared
        // mark it playable again; the errored flag is cleared first so handleError reacts to a
        // fresh failure.
        state.errored = false;
        state.pendingStart = false;
        state.pendingResume = false;
        state.player.stop();
        // A stopped player can seek or start only after it is prepared again; handlePrepared sets
        // the flag back, and a start asked for meanwhile waits in pendingStart.
        state.prepared = false;
        state.player.prepareAsync();
      } catch (Exception ignored) {
      } finally {
        state.playing = false;
        interruptProgressThread(state);
      }
    }
  }

  public void setLooping(int playerId, boolean looping) {
    synchronized (players) {
      PlayerState state = players.get(playerId);
      if (state == null || state.released) return;
      // Only stored; handleCompletion reads it and restarts from position 0 instead of reporting
      // completion.
      state.looping = looping;
    }
  }

  public void setVolume(float volume, int playerId) {
    synchronized (players) {
      PlayerState state = players.get(playerId);
      if (state == null || state.released) return;
      // The stored volume is a ceiling that ducking and setAllVolume never exceed.
      state.volume = volume;
      state.player.setVolume(volume, volume);
      // Focus is requested only for audible playback, so a muted or paused player never takes
      // focus.
      if (state.playing && volume > 0f) {
        requestAudioFocus();
      }
    }
  }

  public void releaseAll() {
    // States are collected under the lock and released outside it, so the per-state release work
    // never runs while the map is held.
    ArrayList<PlayerState> list = new ArrayList<PlayerState>();
    synchronized (players) {
      for (int i = 0; i < players.size(); i++) {
        PlayerState state = players.valueAt(i);
        if (state != null) list.add(state);
      }
      players.clear();
    }
    for (PlayerState s : list) releasePlayer(s);
    // Focus is given up once every player is released.
    if (audioFocusHeld) {
      audioManager.abandonAudioFocus(audioFocusListener);
      audioFocusHeld = false;
    }
    MediaPlayerPool.getInstance().getStats().toString();
  }

  public float getCurrentPositionSeconds(int playerId) {
    synchronized (players) {
      PlayerState state = players.get(playerId);
      // Returns 0 for an unknown, unprepared, errored or released player, and also when the query
      // throws; otherwise milliseconds become seconds, so 1500 gives 1.5.
      if (state == null || !state.prepared || state.errored
          || state.released) return 0f;
      try {
        return state.player.getCurrentPosition() / 1000f;
      } catch (Exception ignored) {
        return 0f;
      }
    }
  }

  public float getVideoWidth(int playerId) {
    synchronized (players) {
      PlayerState state = players.get(playerId);
      if (state == null || state.released) return 0f;
      // Holds the size from the last positive prepared or size-change callback, and 0 before any.
      return state.videoWidth;
    }
  }

  public float getVideoHeight(int playerId) {
    synchronized (players) {
      PlayerState state = players.get(playerId);
      if (state == null || state.released) return 0f;
      return state.videoHeight;
    }
  }

  /**
   * Per-player lifecycle flags. They are mostly written on the main thread; the fields marked
   * volatile are also read by the background progress loop.
   */
  public static final class PlayerState {
    public MediaPlayer player;
    public VideoContainerView container;
    public String dataSource;
    public boolean dataSourceSet;
    public boolean prepared;
    public boolean pendingStart;
    /**
     * Set by resumePlayer once the view is ready; startPlayer and handlePrepared only start
     * playback when it is true.
     */
    public boolean readyToStart;
    public boolean playing;
    /**
     * Set when focus returns while the view is not yet ready; resumePlayer then resumes at the
     * current position instead of doing a plain start.
     */
    public boolean pendingResume;
    /**
     * released is set by releasePlayer and disposed by reportError; either one makes every handler
     * and scheduled task return early.
     */
    public volatile boolean released;
    public volatile boolean disposed;
    public boolean detached;
    public boolean looping;
    public float volume = 1.0f;
    public int videoWidth;
    public int videoHeight;
    public Runnable progressRunnable;
    public volatile Thread progressThread;
    public volatile boolean progressThreadStopped;
    /**
     * Marks only the players paused by pausePlayers, so resumePendingPlayers restarts those and
     * leaves players paused by the app alone.
     */
    public boolean pauseRequested;
    public Runnable prepareTimeoutRunnable;
    public Runnable retryRunnable;
    public volatile boolean firstFrameShown;
    /**
     * Shared by error retries and prepare-timeout retries, with three allowed in total; a first
     * frame resets it to 0.
     */
    public int retryCount;
    /**
     * Counts view rebuilds in retryAttach, which stops after three; resumePlayer and
     * resumePendingPlayers reset it.
     */
    public int attachRetries;
    public boolean errored;
  }

  public static void interruptProgressThread(PlayerState state) {
    // The stop flag is set and the reference cleared before the interrupt, so the loop exits even
    // if it misses the interrupt. Progress it already posted is also dropped, because
    // progressThread no longer equals its thread.
    state.progressThreadStopped = true;
    Thread t = state.progressThread;
    state.progressThread = null;
    if (t != null) t.interrupt();
  }

  public void startPlayer(PlayerState state, int playerId) {
    if (state.released || state.disposed) return;
    // Before the view is ready the request waits in pendingStart; handlePrepared or resumePlayer
    // replays it later.
    if (!state.readyToStart) {
      state.pendingStart = true;
      return;
    }
    if (state.volume > 0f) requestAudioFocus();
    try {
      state.player.start();
      state.playing = true;
      startProgressThread(state, playerId);
    } catch (Exception e) {
      // A start failure goes to reportError, which disposes the state, so no later start happens.
      reportError(playerId, state, -1, "Failed to start playback", e);
    }
  }

  public void startProgressThread(PlayerState state, int playerId) {
    // Stopping the previous loop first keeps at most one live loop per state, since an old loop
    // exits once progressThread points elsewhere.
    interruptProgressThread(state);
    if (state.released || state.disposed) return;
    state.progressThreadStopped = false;
    state.progressThread = new Thread(() -> runProgressLoop(state, playerId));
    state.progressThread.start();
  }

  /**
   * Runs on the background thread. It reads position and duration every 250 ms, about four updates
   * a second, and posts them to the main thread. The loop ends when stopped, replaced, paused,
   * released or disposed.
   */
  private void runProgressLoop(PlayerState state, int playerId) {
    Thread self = Thread.currentThread();
    while (!state.progressThreadStopped && state.progressThread == self
        && state.playing && !state.released && !state.disposed) {
      try {
        float current = 0f, duration = 0f;
        boolean firstFrame = false;
        // Nothing is reported before preparation or after an error, but the loop keeps sleeping
        // until a stop condition holds.
        if (state.prepared && !state.errored) {
          current = state.player.getCurrentPosition() / 1000f;
          duration = state.player.getDuration() / 1000f;
          // First frame counts as shown once the position reaches 50 ms.
          // MEDIA_INFO_VIDEO_RENDERING_START in handleInfo can also mark it, and firstFrameShown keeps
          // the listener to one call.
          firstFrame = !state.firstFrameShown && current >= 0.05f;
          final float fc = current, fd = duration;
          final boolean ff = firstFrame;
          final int pid = playerId;
          mainHandler.post(() -> reportProgress(state, self, ff, pid, fc, fd));
        }
        Thread.sleep(250L);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        break;
      } catch (Exception e) {
        final Exception ex = e;
        final int pid = playerId;
        mainHandler.post(() -> reportProgressError(state, self, pid, ex));
        return;
      }
    }
  }

  private void reportProgress(PlayerState state, Thread self,
      boolean firstFrame, int playerId, float current, float duration) {
    // Rechecked on the main thread because the state may have changed since the post; results from
    // a replaced or stopped loop are dropped.
    if (state.released || state.disposed
        || state.progressThreadStopped || state.progressThread != self) return;
    if (firstFrame && !state.released && !state.firstFrameShown
        && !state.disposed && state.prepared && !state.errored) {
      state.firstFrameShown = true;
      // A shown frame proves playback works, so the shared retry budget starts over.
      state.retryCount = 0;
      FirstFrameListener flt = firstFrameListener;
      if (flt != null) flt.onFirstFrame(playerId);
    }
    ProgressListener ltn = progressListener;
    if (ltn != null) ltn.onProgress(playerId, current, duration);
  }

  private void reportProgressError(PlayerState state, Thread self,
      int playerId, Exception e) {
    // A query error that arrives after a pause, replacement or release is dropped rather than
    // failing the player.
    if (state.released || state.disposed
        || state.progressThreadStopped || !state.playing
        || state.progressThread != self) return;
    reportError(playerId, state, -1, "Failed to query playback progress", e);
  }

  /**
   * Sets the source, arms a 30-second timeout that runs retryPrepare, then prepares
   * asynchronously. handlePrepared and handleError cancel the timeout, and a failure here is
   * terminal through reportError.
   */
  public void prepareDataSource(PlayerState state, int playerId) {
    if (state.released || state.disposed) return;
    try {
      state.player.setDataSource(state.dataSource);
      state.dataSourceSet = true;
      state.prepareTimeoutRunnable = () -> retryPrepare(state, playerId);
      mainHandler.postDelayed(state.prepareTimeoutRunnable, 30000);
      state.player.prepareAsync();
    } catch (Exception e) {
      reportError(playerId, state, -1, "Failed to set data source", e);
    }
  }

  public void requestAudioFocus() {
    if (audioFocusHeld) return;
    // Asks for transient focus on the music stream; a denied request leaves the flag false, so the
    // next call asks again.
    audioFocusHeld = audioManager.requestAudioFocus(audioFocusListener,
        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
  }

  private void onAudioFocusChanged(int focusChange) {
    switch (focusChange) {
      case AudioManager.AUDIOFOCUS_LOSS:
        // On permanent loss focus is marked as given up and every playing player is paused;
        // transient loss pauses them without changing the held flag.
        audioFocusHeld = false;
        pausePlayers(true);
        break;
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
        pausePlayers(false);
        break;
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
        synchronized (players) {
          for (int i = 0; i < players.size(); i++) {
            PlayerState state = players.valueAt(i);
            if (state == null || state.released) continue;
            // Ducking lowers only the player output to 0.2, or keeps a lower stored volume.
            // state.volume and the playing flags are left unchanged.
            state.player.setVolume(Math.min(0.2f, state.volume), Math.min(0.2f, state.volume));
          }
        }
        break;
      case AudioManager.AUDIOFOCUS_GAIN:
        audioFocusHeld = true;
        // On regaining focus every live player gets its stored volume back and paused players are
        // resumed.
        setAllVolume(1f);
        resumePendingPlayers();
        break;
    }
  }

  public void pauseAllPlayers() {
    // Pauses every playing player but keeps whatever audio focus is held.
    pausePlayers(false);
  }

  public void pausePlayers(boolean abandonFocus) {
    synchronized (players) {
      for (int i = 0; i < players.size(); i++) {
        PlayerState state = players.valueAt(i);
        // Only players that are actually playing are touched, so pauseRequested marks exactly the
        // ones this call paused.
        if (state == null || !state.playing || state.released
            || state.disposed) continue;
        try {
          state.player.pause();
          // Set only when pause() succeeds, while the finally block marks the player stopped
          // either way.
          state.pauseRequested = true;
          players.keyAt(i);
        } catch (Exception ignored) {
        } finally {
          state.playing = false;
          interruptProgressThread(state);
        }
      }
    }
    // Focus is given up after the loop, and only when the caller asks and focus is held.
    if (abandonFocus && audioFocusHeld) {
      audioManager.abandonAudioFocus(audioFocusListener);
      audioFocusHeld = false;
    }
  }

  public void resumePendingPlayers() {
    synchronized (players) {
      for (int i = 0; i < players.size(); i++) {
        int pid = players.keyAt(i);
        PlayerState state = players.valueAt(i);
        // Only players paused by pausePlayers and still prepared are considered; others keep their
        // current state.
        if (state == null || !state.pauseRequested || !state.prepared
            || state.released || state.disposed) continue;
        if (state.readyToStart) {
          startPlayer(state, pid);
        } else {
          state.pendingResume = true;
          if (!state.released && !state.disposed && !state.detached
              && state.container != null) {
            state.attachRetries = 0;
            scheduleProgressUpdate(state, pid, state.container.getGeneration());
          }
        }
        // Cleared on both paths, so each focus pause is resumed at most once.
        state.pauseRequested = false;
      }
    }
  }

  public void resumeAllPlayers() {
    // Resumes exactly the players resumePendingPlayers would, with no extra steps.
    resumePendingPlayers();
  }

  /**
   * Called with 1f on focus gain to undo ducking. Example: stored volume 0.5, ducked to 0.2,
   * restored to min(1, 0.5) = 0.5. The stored volume itself never changes here.
   */
  public void setAllVolume(float volume) {
    synchronized (players) {
      for (int i = 0; i < players.size(); i++) {
        PlayerState state = players.valueAt(i);
        if (state == null || state.released) continue;
        // Never louder than the player's own stored volume, so a muted player stays muted.
        state.player.setVolume(Math.min(volume, state.volume), Math.min(volume, state.volume));
      }
    }
  }

  // Schedules another attempt to attach the video view while it is visible but not ready yet.
  public void scheduleProgressUpdate(PlayerState state, int playerId,
      int generation) {
    if (state.detached) return;
    if (state.released || state.disposed) return;
    // Nothing is scheduled unless work is waiting: a data source is set, the player is prepared,
    // or a start or resume is pending.
    if (!state.dataSourceSet && !state.prepared && !state.pendingStart
        && !state.pendingResume) return;
    if (!isPlayerCurrent(state, generation)) return;
    VideoContainerView container = state.container;
    // The container must be live, attached and visible, so attach attempts for hidden views are
    // never queued.
    if (container.released || !container.isAttachedToWindow()
        || container.getWindowVisibility() != View.VISIBLE) return;
    // Any queued attempt is replaced, so only one retry per state is ever pending, 120 ms out.
    if (state.progressRunnable != null) {
      mainHandler.removeCallbacks(state.progressRunnable);
      state.progressRunnable = null;
    }
    Runnable retryAction = () -> retryAttach(state, playerId, generation);
    state.progressRunnable = retryAction;
    mainHandler.postDelayed(retryAction, 120);
  }

  /**
   * Compares the container's getGeneration() with the value captured when the work was scheduled;
   * a mismatch, a missing container or a released state makes the scheduled work return.
   */
  public static boolean isPlayerCurrent(PlayerState state, int generation) {
    if (state == null || state.released) return false;
    VideoContainerView c = state.container;
    return c != null && c.getGeneration() == generation;
  }

  /**
   * Marks the view ready, cancels any queued attach retry and resets its count. If no source is
   * set yet, it prepares and returns, leaving pending flags for handlePrepared to replay.
   * Otherwise a prepared player with pending work either resumes at its current position or takes
   * a normal start.
   */
  public static void resumePlayer(int playerId, PlayerState state,
      VideoPlaybackManager manager) {
    if (state.disposed) return;
    if (state.progressRunnable != null) {
      manager.mainHandler.removeCallbacks(state.progressRunnable);
      state.progressRunnable = null;
    }
    state.attachRetries = 0;
    state.readyToStart = true;
    if (!state.dataSourceSet && state.dataSource != null) {
      manager.prepareDataSource(state, playerId);
      return;
    }
    if (!state.prepared || (!state.pendingStart && !state.pendingResume)) return;
    boolean resume = state.pendingResume;
    state.pendingStart = false;
    state.pendingResume = false;
    if (resume) {
      if (state.released || state.disposed) return;
      if (!state.readyToStart) {
        state.pendingResume = true;
        return;
      }
      try {
        int pos = state.player.getCurrentPosition();
        state.player.seekTo(pos);
        state.player.start();
        state.playing = true;
        manager.startProgressThread(state, playerId);
      } catch (Exception e) {
        manager.reportError(playerId, state, -1, "Failed to resume playback", e);
      }
    } else {
      manager.startPlayer(state, playerId);
    }
  }

  public static boolean hasPendingWork(VideoPlaybackManager manager, PlayerState state) {
    // The same test scheduleProgressUpdate uses to decide whether attach retries are worth
    // queuing.
    return state.dataSourceSet || state.prepared || state.pendingStart || state.pendingResume;
  }

  private void retryAttach(PlayerState state, int playerId, int generation) {
    // The reference is cleared first, because this runnable has now run and must not be removed or
    // reused.
    state.progressRunnable = null;
    if (state.released || state.disposed || state.detached) return;
    // Once resumePlayer has marked the view ready, no further rebuilding is needed.
    if (state.readyToStart) return;
    if (!isPlayerCurrent(state, generation)) return;
    VideoContainerView container = state.container;
    if (container == null || container.released
        || !container.isAttachedToWindow()
        || container.getWindowVisibility() != View.VISIBLE) return;
    // Allows three rebuilds: attachRetries goes 0, 1, 2, 3, and at 3 nothing more is scheduled.
    if (state.attachRetries < 3) {
      state.attachRetries++;
      state.container.rebuildView();
      // Rebuilding can change the generation, so the next attempt is scheduled with the new one,
      // and only if the container is still attached and not ready.
      if (!isPlayerCurrent(state, state.container.getGeneration())
          || !state.container.isAttachedToWindow() || state.readyToStart) return;
      scheduleProgressUpdate(state, playerId, state.container.getGeneration());
    }
  }

  public void releasePlayer(PlayerState state) {
    if (state == null) return;
    MediaPlayer player;
    VideoContainerView view;
    // Locking on the state and setting released first makes a second concurrent release return, so
    // the player and view are handed off only once.
    synchronized (state) {
      if (state.released) return;
      state.released = true;
      state.pendingStart = false;
      state.pendingResume = false;
      state.pauseRequested = false;
      state.playing = false;
      // All three main-thread tasks are cancelled so none runs against a state whose player is
      // about to be nulled.
      if (state.progressRunnable != null) {
        mainHandler.removeCallbacks(state.progressRunnable);
        state.progressRunnable = null;
      }
      if (state.prepareTimeoutRunnable != null) {
        mainHandler.removeCallbacks(state.prepareTimeoutRunnable);
        state.prepareTimeoutRunnable = null;
      }
      if (state.retryRunnable != null) {
        mainHandler.removeCallbacks(state.retryRunnable);
        state.retryRunnable = null;
      }
      interruptProgressThread(state);
      player = state.player;
      view = state.container;
      state.player = null;
      state.container = null;
      state.dataSource = null;
    }
    // The view and player are detached and recycled outside the state lock, using references
    // captured inside it.
    detachView(view);
    if (player != null) releasePlayerAsync(player);
  }

  public void detachView(VideoContainerView container) {
    if (container == null) return;
    Runnable task = () -> clearView(container);
    // View work must run on the main thread, so it runs at once there and is posted otherwise.
    if (Looper.myLooper() == Looper.getMainLooper()) task.run();
    else mainHandler.post(task);
  }

  public static void clearView(View v) {
    if (v instanceof VideoContainerView) {
      VideoContainerView c = (VideoContainerView) v;
      // A released container makes scheduleProgressUpdate and retryAttach stop queuing attach
      // attempts.
      c.released = true;
      c.pendingAttach = false;
      c.surfaceListener = null;
      View content = c.contentView;
      if (content != null) {
        if (content instanceof VideoSurfaceView && c.surfaceCallback != null) {
          ((VideoSurfaceView) content).getHolder().removeCallback(c.surfaceCallback);
        } else if (content instanceof VideoTextureView) {
          VideoTextureView t = (VideoTextureView) content;
          t.setSurfaceReadyCallback(null);
          t.setSurfaceTextureListener(null);
          t.release();
        }
        c.surfaceCallback = null;
        c.removeView(content);
        c.contentView = null;
      }
    }
    // Works for any View; the steps above apply only to a VideoContainerView, while these always
    // clear handlers and remove the view from its parent.
    v.setOnClickListener(null);
    v.setOnTouchListener(null);
    if (v.getParent() instanceof ViewGroup) {
      ((ViewGroup) v.getParent()).removeView(v);
    }
  }

  public void releasePlayerAsync(MediaPlayer player) {
    // Recycling runs on the shared release thread, so stop and reset never block the caller.
    releaseExecutor.execute(() -> recyclePlayer(player));
  }

  // Returns a player to the idle pool when it came from it and there is room, otherwise releases it.
  private void recyclePlayer(MediaPlayer player) {
    try {
      // Callbacks are cleared before anything else so a late event cannot reach the released
      // state's handlers.
      player.setOnPreparedListener(null);
      player.setOnCompletionListener(null);
      player.setOnErrorListener(null);
      player.setOnInfoListener(null);
      player.setOnVideoSizeChangedListener(null);
      player.setOnBufferingUpdateListener(null);
      player.setOnSeekCompleteListener(null);
      player.setOnTimedTextListener(null);
    } catch (Throwable ignored) {}
    try { player.setDisplay(null); } catch (Throwable ignored) {}
    try { player.setSurface(null); } catch (Throwable ignored) {}
    try {
      MediaPlayerPool pool = MediaPlayerPool.getInstance();
      if (player != null) {
        boolean wasInUse;
        synchronized (pool.lock) {
          // remove returns true only when the pool was tracking this player as in use; an
          // untracked player is released outright.
          wasInUse = pool.activePlayers.remove(player);
        }
        if (!wasInUse) {
          pool.releasePlayer(player);
          return;
        }
        try {
          MediaPlayerPool.clearListeners(player);
          MediaPlayerPool.clearSurface(player);
          try {
            // A playing player is stopped and then reset back to the idle state; if cleanup
            // throws, it is released rather than pooled.
            if (player.isPlaying()) {
              player.stop();
            }
          } catch (Exception ignored) {}
          player.reset();
          MediaPlayerPool.clearSurface(player);
          MediaPlayerPool.clearListeners(player);
        } catch (Exception e) {
          pool.releasePlayer(player);
          return;
        }
        boolean full;
        // The capacity check and offer share one lock, keeping at most three idle players; a
        // player that does not fit is released after the lock.
        synchronized (pool.lock) {
          full = pool.idlePlayers.size() >= 3;
          if (!full) {
            pool.idlePlayers.offer(player);
          }
          pool.idlePlayers.size();
        }
        if (full) {
          pool.releasePlayer(player);
        }
      }
    } catch (Throwable ignored) {
      // Any unexpected throwable still ends with the player released quietly.
      MediaPlayerPool.getInstance().releaseQuietly(player);
    }
  }

  /**
   * Binds each MediaPlayer callback to this state and id. It needs to run before prepareDataSource
   * for handlePrepared, which sets prepared and replays pendingStart, to be called.
   */
  public void attachListeners(PlayerState state, int playerId) {
    state.player.setOnPreparedListener(mp -> handlePrepared(state, playerId, mp));
    state.player.setOnCompletionListener(mp -> handleCompletion(state, playerId, mp));
    state.player.setOnErrorListener((mp, what, extra) ->
        handleError(state, playerId, mp, what, extra));
    state.player.setOnInfoListener((mp, what, extra) ->
        handleInfo(state, playerId, mp, what, extra));
    state.player.setOnVideoSizeChangedListener((mp, w, h) ->
        handleVideoSizeChanged(state, playerId, mp, w, h));
  }

  private void handlePrepared(PlayerState state, int playerId, MediaPlayer mp) {
    if (state.released || state.disposed) return;
    // Preparation finished, so the 30-second timeout is cancelled before it can reset the player.
    if (state.prepareTimeoutRunnable != null) {
      mainHandler.removeCallbacks(state.prepareTimeoutRunnable);
      state.prepareTimeoutRunnable = null;
    }
    state.prepared = true;
    int width = mp.getVideoWidth();
    int height = mp.getVideoHeight();
    if (width > 0 && height > 0) {
      // The container layout is refreshed with a positive size either way, but the size listener
      // fires only when the size differs from the stored one.
      if (state.videoWidth == width && state.videoHeight == height) {
        if (state.container != null) {
          state.container.videoWidth = width;
          state.container.videoHeight = height;
          state.container.updateVideoLayout(state.container.contentView);
        }
      } else {
        state.videoWidth = width;
        state.videoHeight = height;
        if (state.container != null) {
          state.container.videoWidth = width;
          state.container.videoHeight = height;
          state.container.updateVideoLayout(state.container.contentView);
        }
        VideoSizeListener l = videoSizeListener;
        if (l != null) l.onVideoSizeChanged(playerId, width, height);
      }
    }
    PreparedListener pl = preparedListener;
    if (pl != null) pl.onPrepared(playerId);
    // A pending start runs now only if the view is ready; otherwise it stays pending for
    // resumePlayer.
    if (state.pendingStart && state.readyToStart) {
      state.pendingStart = false;
      startPlayer(state, playerId);
    }
  }

  /**
   * Always returns true, which tells MediaPlayer the error is handled so it does not also call the
   * completion listener.
   */
  private boolean handleError(PlayerState state, int playerId,
      MediaPlayer mp, int what, int extra) {
    if (state.released || state.disposed) return true;
    if (state.prepareTimeoutRunnable != null) {
      mainHandler.removeCallbacks(state.prepareTimeoutRunnable);
      state.prepareTimeoutRunnable = null;
    }
    // A second error during an outstanding retry is ignored, so one failure schedules only one
    // retry.
    if (state.errored) return true;
    boolean wasActive = state.playing || state.pendingStart
        || state.pendingResume || state.pauseRequested;
    state.errored = true;
    state.prepared = false;
    state.playing = false;
    // If playback was running or wanted, pendingStart carries that intent through the retry, so
    // the reprepared player starts again.
    state.pendingStart = wasActive;
    state.pendingResume = false;
    interruptProgressThread(state);

    if (state.retryCount < 3) {
      String errMsg = "Error code: " + what + ", extra: " + extra;
      ErrorListener rl = retryListener;
      if (rl != null) rl.onRetryableError(playerId, what, errMsg);
      // The delay grows linearly: retries 1, 2 and 3 wait 1000, 2000 and 3000 ms, and an error
      // arriving with retryCount at 3 is reported as final.
      long delay = 1000L * (long) (++state.retryCount);
      if (state.retryRunnable != null) {
        mainHandler.removeCallbacks(state.retryRunnable);
        state.retryRunnable = null;
      }
      state.retryRunnable = () -> retryPlayback(state, playerId);
      mainHandler.postDelayed(state.retryRunnable, delay);
      return true;
    } else {
      reportError(playerId, state, what,
          "Error code: " + what + ", extra: " + extra, null);
      return true;
    }
  }

  private void retryPlayback(PlayerState state, int playerId) {
    state.retryRunnable = null;
    if (state.released || state.disposed) return;
    if (state.released || state.disposed) return;
    try {
      // Resetting the player clears pendingStart in no way, but the flag is saved and restored
      // around the reset so the retried playback keeps the wish to start.
      boolean ps = state.pendingStart;
      state.player.reset();
      state.dataSourceSet = false;
      state.prepared = false;
      state.firstFrameShown = false;
      state.errored = false;
      state.pendingStart = ps;
      // If the view is not ready, the source is left unset and resumePlayer sets it later, because
      // dataSourceSet is false.
      if (state.readyToStart) prepareDataSource(state, playerId);
    } catch (Exception e) {
      state.errored = false;
      reportError(playerId, state, -1, "Failed to retry playback", e);
    }
  }

  /**
   * Runs 30 s after prepareDataSource if the player is still unprepared. It counts against the
   * same three-retry budget as errors, so a fourth timeout is reported as final.
   */
  private void retryPrepare(PlayerState state, int playerId) {
    if (state.prepared || state.released || state.disposed) return;
    if (state.retryCount < 3) {
      ErrorListener rl = retryListener;
      if (rl != null) rl.onRetryableError(playerId, -1, "Prepare timeout");
      state.retryCount++;
      if (state.released || state.disposed) return;
      try {
        boolean ps = state.pendingStart;
        state.player.reset();
        state.dataSourceSet = false;
        state.prepared = false;
        state.firstFrameShown = false;
        state.errored = false;
        state.pendingStart = ps;
        if (state.readyToStart) prepareDataSource(state, playerId);
      } catch (Exception e) {
        state.errored = false;
        reportError(playerId, state, -1, "Failed to retry playback", e);
      }
    } else {
      reportError(playerId, state, -1, "Prepare timeout", null);
    }
  }

  private void handleCompletion(PlayerState state, int playerId,
      MediaPlayer mp) {
    if (state.released || state.disposed) return;
    // A looping restart leaves the playing flag and progress thread running, so progress simply
    // goes back to 0.
    if (state.looping) {
      try {
        mp.seekTo(0);
        mp.start();
      } catch (Exception e) {
        reportError(playerId, state, -1,
            "Failed to restart looping playback", e);
      }
      return;
    }
    // Non-looping completion stops progress polling before the listener hears about it.
    state.playing = false;
    interruptProgressThread(state);
    CompletionListener cl = completionListener;
    if (cl != null) cl.onCompletion(playerId);
  }

  private void handleVideoSizeChanged(PlayerState state, int playerId,
      MediaPlayer mp, int width, int height) {
    // Non-positive sizes are ignored, so a 0x0 callback never overwrites a known size.
    if (state.released || state.disposed || width <= 0 || height <= 0) return;
    if (state.videoWidth == width && state.videoHeight == height) {
      if (state.container != null) {
        state.container.videoWidth = width;
        state.container.videoHeight = height;
        state.container.updateVideoLayout(state.container.contentView);
      }
      return;
    }
    state.videoWidth = width;
    state.videoHeight = height;
    if (state.container != null) {
      state.container.videoWidth = width;
      state.container.videoHeight = height;
      state.container.updateVideoLayout(state.container.contentView);
    }
    VideoSizeListener l = videoSizeListener;
    if (l != null) l.onVideoSizeChanged(playerId, width, height);
  }

  private boolean handleInfo(PlayerState state, int playerId,
      MediaPlayer mp, int what, int extra) {
    if (state.released || state.disposed) return false;
    // Only MEDIA_INFO_VIDEO_RENDERING_START is handled here; any other info code returns false.
    if (what != MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) return false;
    // Shares firstFrameShown with the progress loop, so whichever sees the first frame first calls
    // the listener, and only once.
    if (!state.firstFrameShown && !state.released && !state.disposed
        && state.prepared && !state.errored) {
      state.firstFrameShown = true;
      state.retryCount = 0;
      FirstFrameListener l = firstFrameListener;
      if (l != null) l.onFirstFrame(playerId);
    }
    return true;
  }

  public void reportError(int playerId, PlayerState state,
      int errorCode, String desc, Throwable e) {
    // Failures from background threads are re-posted so the flag changes and the listener always
    // run on the main thread.
    if (Looper.myLooper() != Looper.getMainLooper()) {
      mainHandler.post(() -> postFailure(playerId, state, errorCode, desc, e));
      return;
    }
    // A released or already disposed state returns here, so the failure listener fires at most
    // once per state.
    if (state == null || state.released || state.disposed) return;
    // disposed is terminal: start, resume, prepare, retries and every callback handler return
    // early afterwards. The MediaPlayer and view are not freed here; releasePlayer does that.
    state.disposed = true;
    state.errored = true;
    state.prepared = false;
    state.playing = false;
    state.pendingStart = false;
    state.pendingResume = false;
    state.pauseRequested = false;
    if (state.progressRunnable != null) {
      mainHandler.removeCallbacks(state.progressRunnable);
      state.progressRunnable = null;
    }
    if (state.prepareTimeoutRunnable != null) {
      mainHandler.removeCallbacks(state.prepareTimeoutRunnable);
      state.prepareTimeoutRunnable = null;
    }
    if (state.retryRunnable != null) {
      mainHandler.removeCallbacks(state.retryRunnable);
      state.retryRunnable = null;
    }
    interruptProgressThread(state);
    FailureListener l = failureListener;
    if (l != null) l.onFailed(playerId, errorCode, desc);
  }

  private void postFailure(int playerId, PlayerState state,
      int errorCode, String desc, Throwable e) {
    // Runs on the main thread, so reportError now applies its guards and state changes directly.
    reportError(playerId, state, errorCode, desc, e);
  }
}
