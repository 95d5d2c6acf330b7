/*
 * On close, stops the skip controller's countdown timer with a DefaultAdAction and clears it, so a
 * second close does nothing; on dismiss, sets the controller's dismissed flag.
 */
package com.tapsdk.tapad;

/** 闪屏会话处理器 */
public final class SplashSessionHandler extends SplashEventAdapter {

    public final SplashAdController splash;

    public SplashSessionHandler(SplashAdController splashAdController) {
        this.splash = splashAdController;
    }

    @Override
    public final void onClose() {
        SplashSkipController controller = this.splash.skipController;

        if (controller.timer != null) {
            controller.timer.stop(new DefaultAdAction());
            controller.timer = null;
        }
    }

    @Override
    public final void onDismissed() {
        this.splash.skipController.dismissed.set(true);
    }
}
