/*
 * Schedules at most one pending retry at a time on a supplied executor. The delay starts at 30 s
 * and doubles on each scheduling call, up to 15 min, and each actual wait is spread by a fifth of
 * the current step. Calling cancel drops the pending task and resets the step to 30 s.
 */
package com.tapsdk.tapad;

import java.util.Random;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class BackoffScheduler {
    
    public final ScheduledExecutorService executor;
    
    public final Random random = new Random();

    public final long baseDelayMs;
    public final long maxDelayMs;
    
    public long currentDelayMs;
    
    public ScheduledFuture<?> pendingTask;

    public BackoffScheduler(ScheduledExecutorService executor) {
        if (executor == null) {
            throw new IllegalArgumentException("executor is required");
        }
        this.executor = executor;
        this.baseDelayMs = 30_000L;
        this.maxDelayMs = 15 * 60_000L;
        this.currentDelayMs = 30_000L;
    }

    
    public final synchronized void schedule(RetryCallback callback) {
        // While a retry is still pending, further calls do nothing, so repeated failures don't
        // stack tasks or advance the delay.
        if (pendingTask != null && !pendingTask.isDone()) {
            return;
        }
        
        // Spread the delay by up to a fifth either way, then double it for the next attempt up to the maximum
        long delay = currentDelayMs;
        long jitter = Math.max(1L, delay / 5L);

        long lowerBound = Math.max(1L, delay - jitter);
        long upperBound = Math.min(maxDelayMs, delay + jitter);
        long delayWithJitter = lowerBound;
        if (upperBound > lowerBound) {
            // Example: a delay of 30000 gives a jitter of 6000, so the wait is drawn from
            // 24000..36000. At the 900000 cap the upper bound clips to 900000, giving
            // 720000..900000.
            delayWithJitter += (long) (random.nextDouble() * (double) (upperBound - lowerBound + 1L));
        }
        
        if (delay < maxDelayMs && delay <= Long.MAX_VALUE / 2L) {
            delay *= 2L;
        } else {
            delay = maxDelayMs;
        }
        currentDelayMs = Math.min(maxDelayMs, delay);
        try {
            pendingTask = executor.schedule(new RetryTask(this, callback), delayWithJitter, TimeUnit.MILLISECONDS);
        } catch (Throwable ignored) {
            
            // If the executor rejects the task, no task is left pending and the next call
            // schedules again, but the step has already doubled.
            pendingTask = null;
        }
    }

    public final synchronized void cancel() {
        if (pendingTask != null) {
            pendingTask.cancel(false);
            pendingTask = null;
        }
        currentDelayMs = baseDelayMs;
    }
}
