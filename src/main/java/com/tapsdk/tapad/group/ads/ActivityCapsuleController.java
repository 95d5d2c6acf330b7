/*
 * Mounts one countdown capsule as a transparent full-screen overlay on a resumed Activity's decor
 * view, and runs a reward countdown that only advances while that host Activity is resumed.
 * start() registers the controller for application lifecycle callbacks and tries attachCapsule();
 * if that fails, it queues DelayedCapsuleCheck retries. onActivityResumed and onActivityPaused
 * then restart and freeze the timer, and tickRunnable redraws the capsule until the threshold is
 * reached. The timer fields, activity references and main-looper handler are shared by all these
 * paths, and start() and release() hop to the main looper before touching them. Destroying the
 * host Activity or calling release() ends the controller for good.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tapsdk.tapad.AppContextHolder;
import com.tapsdk.tapad.CapsuleContentView;
import com.tapsdk.tapad.RewardAdInfo;
import com.tapsdk.tapad.RewardCountdownView;
import com.tapsdk.tapad.group.utils.ActivityUtil;
import com.tapsdk.tapad.group.utils.ApplicationLifecycleMonitor;
import com.tapsdk.tapad.group.utils.UIUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

/**
 * Sticky reward capsule controller.
 *
 * <p>This controller re-locates and re-attaches the capsule when the next
 * activity resumes, preserving the countdown, reward-ready state and click
 * action across activity transitions.</p>
 *
 * <p>It pauses its timer while the host Activity is paused, tracks the current
 * resumed Activity, and releases all listeners and views when the host
 * Activity is destroyed.</p>
 */
public final class ActivityCapsuleController implements Application.ActivityLifecycleCallbacks {
    /**
     * Listener calls: onCapsuleAttached fires at most once, on the first successful mount.
     * onCapsuleExposed fires at most once, when the countdown completes or the capsule mounts
     * already timed up. onCapsuleClicked fires on each capsule tap after the countdown completes.
     */
    public interface CapsuleListener {
        void onCapsuleAttached(ActivityCapsuleController controller);

        void onCapsuleExposed(ActivityCapsuleController controller);

        void onCapsuleClicked(ActivityCapsuleController controller);
    }

    /**
     * Marker type holding the constructor's filter; isValidActivity casts it back to
     * RewardCapsuleProcessBridge.RemoteActivityFilter to query it.
     */
    public interface RemoteRewardFilter {
    }

    /**
     * Delays after start() at which a DelayedCapsuleCheck retries mounting when the first attempt
     * fails; all three are posted together, each measured from start().
     */
    public static final long[] RETRY_DELAYS_MS = {150L, 500L, 1000L};
    /**
     * Redraw interval of the tick loop, about one frame at 60 Hz.
     */
    private static final long TICK_MS = 16L;

    public final RewardAdInfo adInfo;
    public final CapsuleListener listener;
    public final RemoteRewardFilter filter;
    /**
     * Main-looper handler carrying the tick loop, the delayed retries and the thread hops of
     * start() and release(); release() clears everything queued on it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Held weakly so the controller does not keep the launching Activity alive; it is only
     * compared by identity in isValidActivity.
     */
    public final WeakReference<Activity> initialActivityRef;
    /**
     * Always true from the constructor. It makes isValidActivity demand that a candidate be the
     * host, the tracked resumed Activity or the one found resumed by reflection. It also makes
     * attachCapsule give up rather than consult other lookups.
     */
    public final boolean useFallbackLookup;

    /**
     * Activity whose decor view holds container; pause and destroy callbacks only affect the timer
     * or the controller when they concern this Activity.
     */
    public WeakReference<Activity> currentActivityRef = new WeakReference<>(null);
    /**
     * Last Activity seen resuming, cleared when it pauses or is destroyed; attachCapsule tries it
     * first.
     */
    public WeakReference<Activity> resumedActivityRef = new WeakReference<>(null);
    /**
     * Every valid Activity seen, deduplicated by identity; cleared only by release().
     */
    public final ArrayList<WeakReference<Activity>> activityRefs = new ArrayList<>();

    /**
     * Overlay on the host decor view; null means nothing is mounted, which the resume path and
     * DelayedCapsuleCheck take as their cue to try attaching.
     */
    public CapsuleTouchLayout container;
    public RewardCountdownView capsule;

    /**
     * Milliseconds banked from finished resumed spans; getElapsedMs() adds the span in progress on
     * the fly.
     */
    public long accumulatedMs;
    /**
     * elapsedRealtime() at which the current running span began; only meaningful while paused is
     * false.
     */
    public long resumeTimeMs;
    public int pauseCount;
    /**
     * True whenever the timer is not running, including before the first attach and after the
     * countdown completes.
     */
    public boolean paused = true;
    /**
     * Set once elapsed time reaches the threshold; from then on the timer stays stopped and taps
     * reach the listener.
     */
    public boolean timeUp;
    public boolean destroyed;
    /**
     * Guards that keep onCapsuleAttached and onCapsuleExposed to at most one call each per
     * controller.
     */
    public boolean shownNotified;
    public boolean exposeNotified;

    /**
     * The given Activity is never used as the capsule host.
     */
    public ActivityCapsuleController(
            @NonNull RewardAdInfo adInfo,
            @Nullable Activity activity,
            @NonNull CapsuleListener listener,
            @Nullable RewardCapsuleProcessBridge.RemoteActivityFilter filter
    ) {
        this.adInfo = adInfo;
        this.listener = listener;
        this.filter = filter;
        this.initialActivityRef = new WeakReference<Activity>(activity);
        this.useFallbackLookup = true;
    }

    /**
     * Start lifecycle monitoring and try to attach the capsule right away.
     *
     * <p>A non-positive countdown starts claimable immediately.</p>
     */
    public void start() {
        // Lifecycle registration and view work need the main thread, so a call from another thread
        // is re-posted there and returns at once.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    start();
                }
            });
            return;
        }
        // A released controller cannot be restarted, because release() sets destroyed permanently.
        if (destroyed) {
            return;
        }
        // Register the lifecycle monitor for resume/pause/destroy.
        if (AppContextHolder.appContext instanceof Application) {
            ((Application) AppContextHolder.appContext).registerActivityLifecycleCallbacks(this);
        }
        // Seeds resumedActivityRef by reflection, because no onActivityResumed arrives for an
        // Activity that was already resumed when the callbacks were registered.
        Activity resumedActivity = findResumedActivity();
        if (resumedActivity != null) {
            resumedActivityRef = new WeakReference<Activity>(resumedActivity);
        }
        // A countdown of zero or less is complete from the start, so the timer never runs and the
        // capsule mounts claimable.
        if (adInfo.countdownSeconds <= 0.0D) {
            timeUp = true;
            paused = true;
        }
        // There are three outcomes. If mounting failed, retries are queued. If it mounted already
        // timed up, the exposed notification fires. If it mounted mid-countdown, the timer starts
        // from now.
        if (!attachCapsule()) {
            // Retry attaching after short delays.
            for (long delay : RETRY_DELAYS_MS) {
                // Each check returns early once container is non-null, so retries landing after an
                // earlier success do nothing.
                handler.postDelayed(new DelayedCapsuleCheck(this), delay);
            }
        } else if (timeUp) {
            updateCapsule();
            // attachCapsuleTo already fired onCapsuleAttached on success, so the attached
            // notification precedes the exposed one.
            if (!exposeNotified) {
                exposeNotified = true;
                listener.onCapsuleExposed(this);
            }
            if (!shownNotified) {
                shownNotified = true;
                listener.onCapsuleAttached(this);
            }
        } else if (!destroyed && !timeUp && paused) {
            // Marks the span start, then drops any queued tick before posting one, so only a
            // single tick loop runs.
            paused = false;
            resumeTimeMs = SystemClock.elapsedRealtime();
            handler.removeCallbacks(tickRunnable);
            handler.post(tickRunnable);
        }
    }

    /** Release callbacks, views and per-slot lifecycle resources. */
    public void release() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    release();
                }
            });
            return;
        }
        if (destroyed) {
            return;
        }
        // Set first so the click handler and any code reached afterwards treat the controller as
        // finished.
        destroyed = true;
        try {
            if (AppContextHolder.appContext instanceof Application) {
                ((Application) AppContextHolder.appContext).unregisterActivityLifecycleCallbacks(this);
            }
        } catch (Exception ignore) {
        }
        // Drops the tick loop and all pending DelayedCapsuleCheck retries in one call.
        handler.removeCallbacksAndMessages(null);
        if (container != null) {
            try {
                ViewGroup parent = (ViewGroup) container.getParent();
                if (parent != null) {
                    parent.removeView(container);
                }
            } catch (Exception ignore) {
            }
        }
        container = null;
        capsule = null;
        activityRefs.clear();
    }

    /**
     * Re-detect the current Activity and mount one capsule on its decor view.
     *
     * <p>This is called from start(), onResume, or in delayed retries after an
     * early failed attempt.</p>
     */
    public boolean attachCapsule() {
        // Candidates are tried in order: the tracked resumed Activity, then the one found by
        // reflection; with useFallbackLookup set, nothing else is tried.
        Activity target = resumedActivityRef.get();
        if (!isValidActivity(target)) {
            target = findResumedActivity();
            if (target != null) {
                resumedActivityRef = new WeakReference<Activity>(target);
                // Storing the reflection result as resumedActivityRef first lets the identity test
                // inside isValidActivity accept it.
                if (isValidActivity(target)) {
                    return attachCapsuleTo(target);
                }
            }
            if (useFallbackLookup) {
                target = null;
            } else {
                target = ApplicationLifecycleMonitor.getInstance().getCurrentActivity();
                if (!isValidActivity(target)) {
                    target = currentActivityRef.get();
                    if (!isValidActivity(target)) {
                        target = null;
                    }
                }
            }
        }
        // A target failing the liveness check short-circuits the attach, and the result is false.
        return !ActivityUtil.isActivityNotAlive(target) && attachCapsuleTo(target);
    }

    /**
     * Mounts the overlay and capsule on the given Activity, or reuses the mount already there, and
     * returns whether a capsule is now mounted on it.
     */
    private boolean attachCapsuleTo(@NonNull Activity activity) {
        if (ActivityUtil.isActivityNotAlive(activity)) {
            return false;
        }
        recordActivity(activity);
        Activity current = currentActivityRef.get();
        // Already mounted on this Activity: nothing is rebuilt and no listener call repeats.
        if (container != null && current == activity) {
            return true;
        }
        // Remove the old view from its previous Activity before mounting in the new one.
        if (container != null) {
            // A view can have only one parent, and the old overlay must not linger over the
            // previous Activity.
            try {
                ViewGroup parent = (ViewGroup) container.getParent();
                if (parent != null) {
                    parent.removeView(container);
                }
            } catch (Exception ignore) {
            }
        }
        // Cleared before the decor check so that a failed mount leaves container null, which lets
        // later resumes and retries try again.
        container = null;
        capsule = null;

        View decor = activity.getWindow() == null ? null : activity.getWindow().getDecorView();
        if (!(decor instanceof ViewGroup)) {
            return false;
        }
        CapsuleTouchLayout newContainer = new CapsuleTouchLayout(activity);
        newContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The overlay is non-clickable and unclipped: its dispatchTouchEvent alone decides which
        // touches reach the capsule, and children may draw past their bounds.
        newContainer.setClickable(false);
        newContainer.setClipChildren(false);
        newContainer.setClipToPadding(false);

        RewardCountdownView newCapsule = new RewardCountdownView(activity, adInfo.capsuleStyle);
        // The capsule is tappable throughout, but the listener only hears taps made after the
        // countdown ends and before release.
        newCapsule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timeUp && !destroyed) {
                    listener.onCapsuleClicked(ActivityCapsuleController.this);
                }
            }
        });
        int topOffset = getTopOffset(activity);
        // The size includes outer padding on both sides, and Gravity.TOP | Gravity.RIGHT pins the
        // capsule to the overlay's top-right corner.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                newCapsule.contentView.getTotalWidth() + newCapsule.getOuterPadding() * 2,
                newCapsule.contentView.getTotalHeight() + newCapsule.getOuterPadding() * 2,
                Gravity.TOP | Gravity.RIGHT
        );
        // Subtracting the outer padding lines the visible content up with topOffset, e.g. an
        // offset of 372 px with 12 px padding gives 360; max keeps the margin non-negative.
        params.topMargin = Math.max(0, topOffset - newCapsule.getOuterPadding());
        CapsuleContentView content = newCapsule.contentView;
        // The margin is minus the outer padding, so the padding hangs past the right edge. For
        // "B"-style content that is not yet claimable, the dp2px(-10F) value is subtracted as
        // well.
        params.rightMargin = -(content.claimable || !"B".equals(content.style)
                ? 0 : UIUtils.dp2px(content.getContext(), -10F)) - newCapsule.getOuterPadding();
        newContainer.addView(newCapsule, params);
        long remainingMs = Math.max(getExposeThresholdMs() - getElapsedMs(), 0L);
        // Rounds up so a partial second still shows: a 15000 ms threshold with 12300 ms elapsed
        // leaves 2700 ms, shown as 3. At or past the threshold, it shows 0.
        int remainingSeconds = remainingMs <= 0L ? 0 : (int) Math.ceil(remainingMs / 1000D);
        newCapsule.update(remainingSeconds, getProgress(), timeUp, topOffset);
        // Gives the overlay's touch routing the view whose bounds it tests.
        newContainer.target = newCapsule;
        ((ViewGroup) decor).addView(newContainer);
        // Host and view fields are published only after the overlay is in the decor view, so an
        // early return above leaves them null.
        currentActivityRef = new WeakReference<Activity>(activity);
        container = newContainer;
        capsule = newCapsule;
        updateCapsule();
        if (!shownNotified) {
            shownNotified = true;
            listener.onCapsuleAttached(this);
        }
        return true;
    }

    /**
     * Pushes remaining whole seconds, progress and completion state to the mounted capsule; it
     * does nothing when nothing is mounted.
     */
    public void updateCapsule() {
        if (capsule == null) {
            return;
        }
        Activity activity = currentActivityRef.get();
        if (ActivityUtil.isActivityAlive(activity)) {
            long remainingMs = Math.max(getExposeThresholdMs() - getElapsedMs(), 0L);
            int remainingSeconds = remainingMs <= 0L ? 0 : (int) Math.ceil(remainingMs / 1000D);
            capsule.update(remainingSeconds, getProgress(), timeUp, getTopOffset(activity));
        } else {
            long remainingMs = Math.max(getExposeThresholdMs() - getElapsedMs(), 0L);
            int remainingSeconds = remainingMs <= 0L ? 0 : (int) Math.ceil(remainingMs / 1000D);
            // With the host no longer alive no top offset can be measured, so -1 is passed in its
            // place.
            capsule.update(remainingSeconds, getProgress(), timeUp, -1);
        }
    }

    /**
     * Fraction of the threshold elapsed, clamped to [0, 1], e.g. 7500 ms of 15000 ms gives 0.5; an
     * immediate countdown reports 1.
     */
    public float getProgress() {
        if (adInfo.countdownSeconds <= 0.0D) {
            return 1f;
        }
        // getExposeThresholdMs returns at least 1 for a positive countdown, so this guard keeps
        // the division away from zero.
        long thresholdMs = getExposeThresholdMs();
        if (thresholdMs <= 0L) {
            return 1f;
        }
        return Math.max(0f, Math.min((float) getElapsedMs() / (float) thresholdMs, 1f));
    }

    public long getExposeThresholdMs() {
        if (adInfo.countdownSeconds <= 0.0D) {
            return 0L;
        }
        // Seconds are rounded to milliseconds with a floor of 1, e.g. 15.5 s gives 15500 and
        // 0.0004 s gives 1 rather than 0.
        return Math.max(1L, Math.round(adInfo.countdownSeconds * 1000D));
    }

    /**
     * Counts time only while the host is resumed: the banked total, plus the live span while the
     * timer runs.
     */
    public long getElapsedMs() {
        if (paused || destroyed) {
            return accumulatedMs;
        }
        return accumulatedMs + (SystemClock.elapsedRealtime() - resumeTimeMs);
    }

    /**
     * Convert capsule top edge into decor-view coordinates: 100dp below the
     * top system window inset, or below the status bar height when no insets
     * are available.
     */
    public static int getTopOffset(@NonNull Activity activity) {
        int statusBarHeight = 0;
        if (!ActivityUtil.isActivityNotAlive(activity) && activity.getWindow() != null) {
            View decor = activity.getWindow().getDecorView();
            WindowInsets rootInsets = decor == null ? null : decor.getRootWindowInsets();
            if (rootInsets != null) {
                statusBarHeight = Math.max(rootInsets.getSystemWindowInsetTop(), 0);
            } else {
                int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    try {
                        statusBarHeight = Math.max(activity.getResources().getDimensionPixelSize(resourceId), 0);
                    } catch (Exception ignore) {
                    }
                }
            }
        }
        // For example, if dp2px gives 300 px for 100dp and the top inset is 72 px, the result is
        // 372. A dead Activity or a missing window contributes 0 for the bar.
        return UIUtils.dp2px(activity, 100F) + statusBarHeight;
    }

    /**
     * Adds the Activity once, by identity, and only if it passes isValidActivity, so the initial
     * Activity and filtered-out Activities are never recorded.
     */
    public void recordActivity(Activity activity) {
        if (!isValidActivity(activity)) {
            return;
        }
        for (WeakReference<Activity> ref : activityRefs) {
            if (ref.get() == activity) {
                return;
            }
        }
        activityRefs.add(new WeakReference<Activity>(activity));
    }

    /**
     * Checks run in order: alive; accepted by the filter; with fallback lookup, hosting, tracked
     * as resumed, or found resumed by reflection; and finally not the initial Activity.
     */
    public boolean isValidActivity(Activity activity) {
        if (ActivityUtil.isActivityNotAlive(activity)) {
            return false;
        }
        if (filter != null
                && !((RewardCapsuleProcessBridge.RemoteActivityFilter) filter).owner.isRemoteRewardActivity(((RewardCapsuleProcessBridge.RemoteActivityFilter) filter).captured, activity)) {
            return false;
        }
        if (useFallbackLookup && activity != currentActivityRef.get() && activity != resumedActivityRef.get()) {
            Activity resumed = findResumedActivity();
            if (activity != resumed) {
                return false;
            }
            // Side effect: a candidate confirmed by reflection becomes the tracked resumed
            // Activity.
            resumedActivityRef = new WeakReference<Activity>(activity);
        }
        Activity initialActivity = initialActivityRef.get();
        return activity != initialActivity;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        recordActivity(activity);
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        recordActivity(activity);
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // Stored before recordActivity so the candidate matches resumedActivityRef inside
        // isValidActivity without a reflective lookup.
        resumedActivityRef = new WeakReference<Activity>(activity);
        recordActivity(activity);
        // The host resuming only restarts the timer; a timed-up countdown stays stopped.
        if (currentActivityRef.get() == activity) {
            if (!destroyed && !timeUp && paused) {
                paused = false;
                resumeTimeMs = SystemClock.elapsedRealtime();
                handler.removeCallbacks(tickRunnable);
                handler.post(tickRunnable);
            }
            return;
        }
        // Another Activity is only tried when nothing is mounted; a capsule already on a different
        // Activity stays where it is.
        if (container == null && attachCapsule()) {
            if (timeUp) {
                updateCapsule();
                if (!exposeNotified) {
                    exposeNotified = true;
                    listener.onCapsuleExposed(this);
                }
                if (!shownNotified) {
                    shownNotified = true;
                    listener.onCapsuleAttached(this);
                }
            } else if (!destroyed && !timeUp && paused) {
                paused = false;
                resumeTimeMs = SystemClock.elapsedRealtime();
                handler.removeCallbacks(tickRunnable);
                handler.post(tickRunnable);
            }
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        if (resumedActivityRef.get() == activity) {
            resumedActivityRef = new WeakReference<Activity>(null);
        }
        // Only the host's pause stops the timer, and the live span is banked, e.g. resumed at 1000
        // ms and paused at 4000 ms adds 3000 ms.
        if (currentActivityRef.get() == activity && !destroyed && !paused && !timeUp) {
            accumulatedMs += SystemClock.elapsedRealtime() - resumeTimeMs;
            paused = true;
            pauseCount++;
            handler.removeCallbacks(tickRunnable);
            // Redraws so the capsule shows the frozen remaining time.
            updateCapsule();
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        if (resumedActivityRef.get() == activity) {
            resumedActivityRef = new WeakReference<Activity>(null);
        }
        // Losing the host ends the controller; destroying any other Activity only clears it as the
        // resumed one.
        if (currentActivityRef.get() == activity) {
            release();
        }
    }

    /**
     * Redraws, completes the countdown once elapsed time reaches the threshold, and otherwise
     * reschedules itself every TICK_MS while the timer runs.
     */
    public final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            if (destroyed) {
                return;
            }
            updateCapsule();
            // The claim threshold is based on the time accumulated while the
            // host Activity is resumed, not wall-clock time after creation.
            if (!timeUp && getElapsedMs() >= getExposeThresholdMs()) {
                if (destroyed || timeUp) {
                    return;
                }
                timeUp = true;
                // The running span was never banked, so once paused is set, elapsed time would
                // fall back to accumulatedMs. Raising it to the threshold keeps progress at 1,
                // e.g. 10000 ms banked plus a 5010 ms span becomes 15000.
                accumulatedMs = Math.max(accumulatedMs, getExposeThresholdMs());
                paused = true;
                handler.removeCallbacks(tickRunnable);
                updateCapsule();
                if (!exposeNotified) {
                    exposeNotified = true;
                    listener.onCapsuleExposed(ActivityCapsuleController.this);
                }
                return;
            }
            // A tick after a pause does not reschedule, so the loop stays stopped until the timer
            // is restarted.
            if (!paused) {
                handler.postDelayed(this, TICK_MS);
            }
        }
    };

    /**
     * Transparent overlay that lets touches through, except those aimed at the capsule's visible
     * content.
     */
    public static final class CapsuleTouchLayout extends FrameLayout {
        /**
         * View whose hit area is tested and which receives forwarded events; with no target, every
         * event passes through.
         */
        public View target;
        /**
         * Whether the current gesture began inside the hit area; set on DOWN and cleared on UP or
         * CANCEL.
         */
        public boolean touchInside;

        public CapsuleTouchLayout(@NonNull Activity activity) {
            super(activity);
        }

        /**
         * Forward only taps that belong to the visible capsule; otherwise the
         * transparent overlay must not block the content underneath.
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            if (target == null || ev == null) {
                return false;
            }
            int action = ev.getActionMasked();
            // The hit test runs only on DOWN, so later events of the gesture follow that verdict
            // even if they move outside.
            if (action == MotionEvent.ACTION_DOWN) {
                float x = ev.getX();
                float y = ev.getY();
                int left = 0;
                int top = 0;
                int right = target.getWidth();
                int bottom = target.getHeight();
                int slop = 0;
                // For the capsule, the hit area is the content inside the outer and edge padding,
                // 32dp tall when claimable and 30dp otherwise, grown by 8dp on each side. Other
                // views use their full size with no slop.
                if (target instanceof RewardCountdownView) {
                    RewardCountdownView capsuleView = (RewardCountdownView) target;
                    slop = UIUtils.dp2px(capsuleView.contentView.getContext(), 8F);
                    left = capsuleView.getOuterPadding() + capsuleView.contentView.getEdgePadding();
                    top = capsuleView.getOuterPadding() + capsuleView.contentView.getEdgePadding();
                    right = capsuleView.getOuterPadding() + capsuleView.contentView.getEdgePadding()
                            + capsuleView.contentView.getContentWidth();
                    bottom = capsuleView.getOuterPadding()
                            + capsuleView.contentView.getEdgePadding()
                            + UIUtils.dp2px(capsuleView.contentView.getContext(), capsuleView.contentView.claimable ? 32F : 30F);
                }
                // Bounds are offset by the target's left and top because event coordinates are in
                // this overlay's space.
                touchInside = x >= target.getLeft() + left - slop
                        && x <= target.getLeft() + right + slop
                        && y >= target.getTop() + top - slop
                        && y <= target.getTop() + bottom + slop;
            }
            // Returning false leaves the event to the views beneath the overlay in the decor view.
            if (!touchInside) {
                return false;
            }
            // Keep the full MotionEvent sequence together once DOWN is in bounds.
            MotionEvent shifted = MotionEvent.obtain(ev);
            // The event goes straight to the target rather than through FrameLayout's dispatch, so
            // a copy is shifted into the target's coordinates. The copy is recycled afterwards,
            // leaving the caller's event untouched.
            shifted.offsetLocation(-target.getLeft(), -target.getTop());
            boolean handled = target.dispatchTouchEvent(shifted);
            shifted.recycle();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                touchInside = false;
            }
            return handled;
        }
    }

    /** Find the first alive, non-paused Activity through framework reflection. */
    public static Activity findResumedActivity() {
        // Reads ActivityThread's activity records by reflection; each record exposes a paused flag
        // and its Activity.
        try {
            Class<?> at = Class.forName("android.app.ActivityThread");
            Object thread = at.getMethod("currentActivityThread").invoke(null);
            if (thread == null) {
                return null;
            }
            Field fActivities = at.getDeclaredField("mActivities");
            fActivities.setAccessible(true);
            Object alObj = fActivities.get(thread);
            if (!(alObj instanceof Map)) {
                return null;
            }
            Map<?, ?> activities = (Map<?, ?>) alObj;
            // First means first in the map's iteration order, so with several unpaused records the
            // result follows that order.
            for (Object record : activities.values()) {
                Class<?> recordClass = record.getClass();
                Field fPaused = recordClass.getDeclaredField("paused");
                fPaused.setAccessible(true);
                if (fPaused.getBoolean(record)) {
                    continue;
                }
                Field fActivity = recordClass.getDeclaredField("activity");
                fActivity.setAccessible(true);
                Activity activity = (Activity) fActivity.get(record);
                if (ActivityUtil.isActivityAlive(activity)) {
                    return activity;
                }
            }
        } catch (Throwable ignore) {
        }
        // Any reflection failure, or no alive unpaused Activity, yields null.
        return null;
    }
}
