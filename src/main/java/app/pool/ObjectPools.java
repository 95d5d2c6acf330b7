/*
 * Builds object pools on androidx SynchronizedPool, wrapped so that acquire falls back to a
 * Factory when the pool is empty. On release the wrapper marks Poolable objects as recycled, runs
 * the Resetter, then offers the object to the inner pool, which drops it when full; acquire clears
 * the recycled mark. createPool uses a Resetter that does nothing, while createListPool clears
 * each List on release.
 */
package app.pool;

import android.util.Log;

import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.List;

public abstract class ObjectPools {
    /**
     * Shared do-nothing Resetter used by createPool, so released objects keep their contents.
     */
    private static final Resetter noOpResetter = new Resetter() {
        @Override
        public void reset(Object object) {
        }
    };

    private static Pools.Pool attachFactory(Pools.Pool pool, Factory factory) {
        return wrapPool(pool, factory, getNoOpResetter());
    }

    private static Pools.Pool wrapPool(Pools.Pool pool, Factory factory, Resetter resetter) {
        return new LoggingPool(pool, factory, resetter);
    }

    private static Resetter getNoOpResetter() {
        return noOpResetter;
    }

    /**
     * 创建 Pool 对象池的静态方法
     */
    public static Pools.Pool createPool(int maxPoolSize, Factory factory) {
        // maxPoolSize bounds how many released objects are kept, not how many can be created;
        // SynchronizedPool rejects a size of zero or less.
        return attachFactory(new Pools.SynchronizedPool<>(maxPoolSize), factory);
    }

    /**
     * 创建默认的 List 对象池
     */
    public static Pools.Pool createDefaultPool() {
        // Keeps at most 20 released lists.
        return createListPool(20);
    }

    /**
     * 创建 List 对象池的静态方法，归还时清空 List
     */
    public static Pools.Pool createListPool(int maxPoolSize) {
        return wrapPool(
                new Pools.SynchronizedPool<>(maxPoolSize),
                new Factory() {
                    @Override
                    public List create() {
                        return new ArrayList();
                    }
                },
                new Resetter() {
                    // Clearing on release means an acquired list is empty whether it is new or
                    // reused.
                    @Override
                    public void reset(Object object) {
                        ((List) object).clear();
                    }
                });
    }

    /**
     * 对象池为空时用于创建新对象的工厂接口
     */
    public interface Factory {

        /**
         * 创建新的对象
         */
        Object create();
    }

    /**
     * Resetter 接口用于在对象归还到池中时清除对象中的数据，便于对象被复用，
     * 而不用担心新的使用者会拿到旧的数据
     */
    public interface Resetter {
        void reset(Object object);
    }

    /**
     * 包装对象池：池为空时用工厂创建对象，并在取出和归还时更新对象的状态
     */
    private static final class LoggingPool implements Pools.Pool {
        private final Pools.Pool internal;
        private final Factory factory;
        private final Resetter resetter;

        LoggingPool(Pools.Pool internal, Factory factory, Resetter resetter) {
            this.internal = internal;
            this.factory = factory;
            this.resetter = resetter;
        }

        @Override
        public Object acquire() {
            // An empty inner pool returns null, which triggers the factory; the log line runs only
            // when verbose logging is on for the FactoryPools tag.
            Object result = internal.acquire();
            if (result == null) {
                result = factory.create();
                if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
                    Log.v("FactoryPools", "Created new " + result.getClass());
                }
            }
            // New and reused Poolable objects alike are marked not recycled.
            if (result instanceof Poolable) {
                ((Poolable) result).getStateTracker().setRecycled(false);
            }
            return result;
        }

        @Override
        public boolean release(Object object) {
            // The object is marked and reset before the inner pool decides whether to keep it, so
            // one dropped because the pool is full is still reset; the return value tells whether
            // it was kept.
            if (object instanceof Poolable) {
                ((Poolable) object).getStateTracker().setRecycled(true);
            }
            resetter.reset(object);
            return internal.release(object);
        }
    }

    /** 可池化对象，提供自身的状态跟踪器 */
    public interface Poolable {

        /** 返回跟踪对象状态的跟踪器 */
        StateTracker getStateTracker();

    }
}
