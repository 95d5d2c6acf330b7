/*
 * Uncaught-exception handler that sends a crash report with the stack trace and then passes the
 * exception to the previous default handler, if there was one. A thread-local flag keeps handling
 * from running again on the same thread.
 */
package com.tapsdk.tapad;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 未捕获异常处理器，将未捕获异常上报到崩溃报告器，再交给默认处理器
 */
public final class UncaughtExceptionReporter implements Thread.UncaughtExceptionHandler {

    /**
     * 持有的CrashMarker
     */
    public final CrashReporter.CrashMarker owner;

    /**
     * 默认的未捕获异常处理器
     */
    public final Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * 构造函数
     *
     * @param owner          持有的CrashMarker
     * @param defaultHandler 默认处理器
     */
    public UncaughtExceptionReporter(CrashCatcher owner, Thread.UncaughtExceptionHandler defaultHandler) {
        this.owner = owner;
        this.defaultHandler = defaultHandler;
    }

    /**
     * 处理未捕获异常
     *
     * @param t 线程
     * @param e 异常
     */
    @Override
    public final void uncaughtException(Thread t, Throwable e) {
        // A second uncaught exception on the same thread during handling is neither reported nor
        // forwarded.
        if (!Boolean.TRUE.equals(CrashReporter.inHandler.get())) {
            CrashReporter.inHandler.set(Boolean.TRUE);

            try {
                // OutOfMemoryError is not reported, but it is still forwarded to the default
                // handler below.
                if (!(e instanceof OutOfMemoryError)) {
                    CrashReporter reporter = ((CrashCatcher) owner).reporter;
                    if (e != null) {
                        StringWriter writer = new StringWriter();
                        e.printStackTrace(new PrintWriter(writer));
                        String stackTrace = writer.toString();
                        // 堆栈信息最多保留20000个字符
                        reporter.sendReport("crash",
                                stackTrace.length() > 20000 ? stackTrace.substring(0, 20000) : stackTrace, false);
                    }
                }
            } catch (Throwable th2) {
                // If reporting throws, the original exception is still forwarded, and the flag is
                // cleared.
                try {
                    if (defaultHandler != null) {
                        defaultHandler.uncaughtException(t, e);
                    }
                } finally {
                    CrashReporter.inHandler.remove();
                }
                return;
            }

            try {
                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(t, e);
                }
            } finally {
                // The flag is removed in finally so later exceptions on this thread are handled
                // again.
                CrashReporter.inHandler.remove();
            }
        }
    }
}
