package androidx.core.util;

import java.util.ArrayDeque;

/** Stands in for androidx.core's Pools (an AAR): a fixed-size, thread-safe object pool. */
public final class Pools {
    public interface Pool<T> {
        T acquire();

        boolean release(T instance);
    }

    public static class SynchronizedPool<T> implements Pool<T> {
        private final int maxPoolSize;
        private final ArrayDeque<T> pool = new ArrayDeque<>();

        public SynchronizedPool(int maxPoolSize) {
            this.maxPoolSize = maxPoolSize;
        }

        @Override
        public synchronized T acquire() {
            return pool.pollLast();
        }

        @Override
        public synchronized boolean release(T instance) {
            // A duplicate is not checked for here, while androidx throws IllegalStateException for
            // an instance already pooled.
            if (pool.size() >= maxPoolSize) {
                return false;
            }
            return pool.add(instance);
        }
    }
}
