package com.tapsdk.tapad;

import android.content.Context;
import android.view.View;

/**
 * Stands in for the SDK's repackaged Lottie animation view (com.tapsdk.tapad.lottie, outside code
 * not in the tree): a plain View that keeps what DirichletViewManager sets on it and draws nothing.
 */
public class LottieView extends View {
    public String url;
    public boolean autoplay;
    public boolean looping;
    public float speed = 1f;
    public float progress;

    public LottieView(Context context) {
        super(context);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }
}
