/*
 * Runnable that hands its AdHost to the static AdHost.execute on whatever thread runs it.
 */
package com.tapsdk.tapad;

/**
 * 在 Runnable 中执行 AdHost 的处理逻辑
 */
public final class ControllerRunnable implements Runnable {

    public final AdHost target;

    public ControllerRunnable(AdHost target) {
        this.target = target;
    }

    @Override
    public void run() {
        AdHost.execute(target);
    }
}
