package com.tapsdk.tapad;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

/** Runs a job on the SDK's IO pool and hands its result or failure to a callback on the main thread. */
public final class TaskRunner {
    public interface Callback<T> {
        void onSuccess(T result);

        void onError(Exception error);
    }

    public interface Transform<A, B> {
        B apply(A value) throws Exception;
    }

    public static final class Task<T> {
        public final Callable<T> source;

        public Task(Callable<T> source) {
            this.source = source;
        }

        public void subscribe(Callback<T> callback) {
            Handler main = new Handler(Looper.getMainLooper());
            AsyncUtils.ioExecutor.execute(() -> {
                try {
                    T result = source.call();
                    main.post(() -> callback.onSuccess(result));
                } catch (Exception e) {
                    main.post(() -> callback.onError(e));
                }
            });
        }
    }

    public static <T> Task<T> run(Callable<T> source) {
        return new Task<>(source);
    }

    public static <T> Task<T> call(Callable<T> source) {
        return run(source);
    }

    /** A task whose result is the source's result passed through the transform (on the IO pool). */
    public static <A, B> Task<B> map(Callable<A> source, Transform<A, B> transform) {
        return new Task<>(() -> transform.apply(source.call()));
    }
}
