package com.qq.e.ads.cfg;

/** Stand-in for the GDT SDK's multi-process switch. */
public class MultiProcessFlag {
    private static volatile boolean multiProcess;

    public static void setMultiProcess(boolean on) {
        multiProcess = on;
    }
}
