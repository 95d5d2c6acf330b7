/*
 * Runs work on two shared static executors: a scheduled pool for fire-and-forget tasks, and a
 * single-worker queue for tasks that must run one at a time in submission order. The delayed
 * variant waits on a pool thread instead of scheduling. A rejected delayed submission is reported
 * as an SDK status event instead of being thrown. syncExecuteWithResult submits to the serial
 * queue and blocks the caller until it gets the result or reaches a deadline.
 */
package com.tapsdk.tapad.group.config;

import android.os.SystemClock;

import androidx.annotation.Keep;
import androidx.annotation.RestrictTo;

import com.tapsdk.tapad.StackTraceUtils;
import com.tapsdk.tapad.group.tracking.SdkStatusEvent;
import com.tapsdk.tapad.group.tracking.TrackingManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class ThreadManager {

    private static final ScheduledExecutorService UNLIMITED = Executors.newScheduledThreadPool(0,
            new DirichletThreadFactory("dirichlet_cmn_scheduled")
    );

    /**
     * Core size 0 and maximum 1 over an unbounded queue give at most one worker, so tasks
     * submitted here never run concurrently with each other.
     */
    private static final ExecutorService SIGNAL = new ThreadPoolExecutor(
            0, 1,
            0, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(),
            new DirichletThreadFactory("dirichlet_cmn_single"),
            new ThreadPoolExecutor.CallerRunsPolicy()
    );

    public static void asyncExecute(Runnable runnable) {
        UNLIMITED.execute(runnable);
    }

    public static void asyncExecute(final Runnable runnable, final long delayMillis) {
        try {
            UNLIMITED.execute(new Runnable() {
                // This is captured when the wrapper is created on the submitting thread, so the
                // delay counts from submission, not from pickup. For example, a 500 ms delay whose
                // task starts 120 ms later sleeps about 380 ms. A delay of zero or less skips the
                // wait, and the pool thread stays occupied for the whole wait.
                private final long startTimeMillis = SystemClock.elapsedRealtime();

                @Override
                public final void run() {
                    // waits out the remaining delay; retries only when interrupted
                    while (SystemClock.elapsedRealtime() - this.startTimeMillis < delayMillis) {
                        try {
                            Thread.sleep(delayMillis - (SystemClock.elapsedRealtime() - this.startTimeMillis));
                        } catch (InterruptedException unused) {
                            continue;
                        }
                        break;
                    }
                    runnable.run();
                }
            });
        } catch (RejectedExecutionException e) {
            // The runnable never runs in this case; the failure goes only to the log and to
            // tracking.
            e.printStackTrace();
            Map<String, Object> newProperties = new HashMap<>();
            newProperties.put("error_msg", e.getMessage());
            newProperties.put("error_stack_trace", StackTraceUtils.toStackTraceString(e));
            newProperties.put("thread_name", Thread.currentThread().getName());
            TrackingManager.getInstance().reportStatusEvent(SdkStatusEvent.DIRICHLET_THREAD_POOL_EXCEPTION, newProperties);
        }
    }

    @Keep
    public static void syncExecute(Runnable runnable) {
        SIGNAL.execute(runnable);
    }

    /**
     * The deadline is measured from after submission. A timeout throws TimeoutException but leaves
     * the task queued or running, and a failure inside the callable arrives as ExecutionException.
     * A task already running on the serial executor that calls this waits on itself until the
     * deadline, because the only worker is busy.
     */
    public static <T> T syncExecuteWithResult(Callable<T> c, long timeout, TimeUnit unit)
            throws ExecutionException, TimeoutException {
        Future<T> future = SIGNAL.submit(c);
        final long deadline = System.nanoTime() + unit.toNanos(timeout);
        boolean interrupted = false;
        try {
            while (true) {
                try {
                    // An interrupt does not end the wait. The interrupt is remembered and restored
                    // once the wait ends; the result is requested anew for the remaining time.
                    return future.get(deadline - System.nanoTime(), TimeUnit.NANOSECONDS);
                } catch (InterruptedException ignored) {
                    interrupted = true;
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }

    }

}
