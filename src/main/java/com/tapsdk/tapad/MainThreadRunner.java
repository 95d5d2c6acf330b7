/*
 * Posts a task to AsyncUtils.mainHandler so it runs later on that handler's thread, ignoring null
 * tasks and swallowing anything the task throws.
 */
package com.tapsdk.tapad;

/**
 * 主线程调度工具：在主线程异步执行任务，任务抛出的异常会被忽略。
 */
public final class MainThreadRunner {

    /**
     * 在主线程异步执行任务
     *
     * @param runnable 要在主线程执行的任务
     */
    public static void runOnMainThread(Runnable runnable) {
        if (runnable == null) return;
        AsyncUtils.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (Throwable ignored) {
                }
            }
        });
    }
}
