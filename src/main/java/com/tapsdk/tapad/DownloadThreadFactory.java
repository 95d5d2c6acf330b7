/*
 * Creates threads named DownloadThread-1, DownloadThread-2 and so on, counting across all calls,
 * each one step below normal priority.
 */
package com.tapsdk.tapad;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class DownloadThreadFactory implements ThreadFactory {
    public final AtomicInteger counter = new AtomicInteger(1);

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(r, "DownloadThread-" + counter.getAndIncrement());
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    }

}
