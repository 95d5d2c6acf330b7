package com.tapsdk.tapad;

/** The marker UncaughtExceptionReporter is built with: it carries the CrashReporter that writes the report. */
public final class CrashCatcher implements CrashReporter.CrashMarker {
    public final CrashReporter reporter;

    public CrashCatcher(CrashReporter reporter) {
        this.reporter = reporter;
    }
}
