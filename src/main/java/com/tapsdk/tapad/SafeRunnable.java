/*
 * Wraps a Runnable so that any Throwable its run throws, Errors included, is caught and dropped
 * instead of reaching the calling thread.
 */
package com.tapsdk.tapad;

/**
 * 异常隔离
 * 用于包装Runnable，吞掉其抛出的异常，避免异常向外传播
 */
public final class SafeRunnable implements Runnable {

    public final Runnable delegate;

    public SafeRunnable(Runnable task, String tag) {
        this.delegate = task;
    }

    @Override
    public void run() {
        try {
            delegate.run();
        } catch (Throwable ignored) {
        }
    }

}
