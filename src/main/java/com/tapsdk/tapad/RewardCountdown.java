/*
 * Drives the reward countdown of a rewarded ad. Events start, pause, resume or tear down a
 * CountdownTimer, and a main-looper handler turns each tick message into an onTick carrying the
 * reward time still left. stop, markFinished and loadReward report the end states to a
 * CountdownListener. remainingMs, state and the listener are shared between the timer, the handler
 * and the event calls.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.tapsdk.tapad.model.entities.AdInfo;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;

public final class RewardCountdown {

  public final HashSet<Long> PRESET_DELAYS = new HashSet<>(Arrays.asList(5_000L, 10_000L, 20_000L, 30_000L));


  public final AdInfo adInfo;
  public final AdRequest adRequest;
  public final AdRequestExecutor adLoader = new AdRequestExecutor();
  public final long initialMs;
  public final long maxDurationMs;
  public final AsyncUtils.TaskGroup subscriptions = new AsyncUtils.TaskGroup();
  public final CountdownHandler tickHandler = new CountdownHandler(Looper.getMainLooper());

  /**
   * Counts down by 1000 ms per tick message and never drops below 100 through ticks; only stop
   * sets it to 0.
   */
  public long remainingMs;
  /**
   * Volatile, so it is visible across threads: 2 after construction, 3 once less than a second of
   * reward time is left, 5 after stop.
   */
  public volatile int state;
  public CountdownTimer countdownTimer;
  public CountdownListener listener;
  public boolean stopped = false;
  public boolean started = false;
  public boolean requested = false;
  public boolean finishNotified = false;
  public boolean ended = false;

  public static final class PauseEvent extends RewardEvent {
  }

  public static final class ResumeEvent extends RewardEvent {
  }

  public static final class StartEvent extends RewardEvent {
  }

  public interface CountdownListener {
    void onFinished();

    void onTick(long millisUntilFinished);

    void onCancelled();

    void onReady();
  }

  private final class CountdownHandler extends Handler {
    CountdownHandler(Looper looper) {
      super(looper);
    }

    @Override
    public final void handleMessage(@NonNull Message msg) {
      super.handleMessage(msg);
      // Example: with initialMs 15000 and incentiveTime 15, tick 14 leaves remainingMs 1000 and
      // reports 1000. Tick 15 floors remainingMs to 100, so elapsed becomes 14900, 100 is reported
      // and state moves to 3.
      if (msg.what == 1) {
        long nextRemaining;
        if (remainingMs > 1000L) {
          nextRemaining = remainingMs - 1000L;
        } else {
          nextRemaining = 100L;
        }
        remainingMs = nextRemaining;

        final long elapsed = initialMs - remainingMs;
        final long remaining = adInfo.incentiveTime * 1000L - elapsed;

        if (remaining < 1000L) {
          state = 3;
        }

        listener.onTick(adInfo.incentiveTime * 1000L - elapsed);
      }
    }
  }

  public RewardCountdown(
          Context context,
          CountdownListener countdownListener,
          long remainingMillis,
          AdRequest request,
          AdInfo info,
          TapAdConfig config) {
    new WeakReference<>(context);
    this.listener = countdownListener;
    this.remainingMs = remainingMillis;
    this.initialMs = remainingMillis;
    this.adRequest = request;
    this.adInfo = info;
    this.state = 2;
    this.requested = false;
    this.finishNotified = false;
    // The reward duration is capped at 30 seconds; an incentiveTime of 45 gives 30000 ms.
    this.maxDurationMs = Math.min(info.incentiveTime, 30) * 1000L;
  }

  public final void handleEvent(RewardEvent event) {
    if (event instanceof StartEvent) {
      // A second StartEvent while a timer exists does nothing. The first tick shows the full
      // reward time before the timer counts from remainingMs.
      if (countdownTimer == null && listener != null) {
        listener.onTick(adInfo.incentiveTime * 1000L);
        countdownTimer = new CountdownTimer(this, remainingMs);
        countdownTimer.start();
      }
    } else if (event instanceof PauseEvent) {
      if (countdownTimer != null) {
        countdownTimer.cancel();
        countdownTimer = null;
      }
    } else if (event instanceof ResumeEvent) {
      // Resume does not recreate the timer after a pause; it only re-reports the full reward time.
      if (listener != null && adInfo != null) {
        listener.onTick(adInfo.incentiveTime * 1000L);
      }
    } else if (event instanceof DefaultAdAction) {
      if (countdownTimer != null) {
        countdownTimer.cancel();
        countdownTimer = null;
      }
      tickHandler.removeCallbacksAndMessages(null);
      subscriptions.cancelAll();
      listener = null;
    }
  }

  public final void stop() {
    // The stopped flag makes repeated calls no-ops, so onCancelled is reported at most once.
    if (stopped) return;

    remainingMs = 0L;
    state = 5;

    if (listener != null) {
      listener.onTick(0L);
      listener.onCancelled();

      if (countdownTimer != null) {
        countdownTimer.cancel();
        countdownTimer = null;
      }
    }
    stopped = true;
  }

  /**
   * The check and set of finishNotified happen under the lock, so concurrent calls produce one
   * onFinished; the callback itself runs outside the lock.
   */
  public final void markFinished() {
    boolean shouldNotify;
    synchronized (this) {
      if (finishNotified) return;
      finishNotified = true;
      shouldNotify = true;
    }
    if (shouldNotify && listener != null) {
      listener.onFinished();
    }
  }

  /**
   * The reward request is sent only on the first call, while markFinished runs every time and is
   * once-only by itself.
   */
  public final void loadReward() {
    if (!requested) {
      requested = true;
      RequestCallback callback = new RequestCallback();
      adLoader.execute(adRequest, adInfo)
              .execute(new AdResponseListener(callback));
    }
    markFinished();
  }
}
