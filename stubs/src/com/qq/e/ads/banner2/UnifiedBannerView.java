package com.qq.e.ads.banner2;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qq.e.comm.util.AdError;

import java.util.Arrays;

/**
 * Stand-in for the GDT SDK's banner, a View: loadAD fills the position ids listed in the system
 * property gdt.fill (comma-separated) on the main thread, showing a plain placeholder strip with the
 * ad's name, and answers 5004 "no ad" for others. It is exposed when it joins a window; a tap on it
 * is a click.
 */
public class UnifiedBannerView extends FrameLayout {
    private final String posId;
    private final UnifiedBannerADListener listener;
    private boolean loaded;
    private int refresh;

    public UnifiedBannerView(Activity activity, String posId, UnifiedBannerADListener listener) {
        super(activity);
        this.posId = posId;
        this.listener = listener;
    }

    public void setRefresh(int seconds) {
        refresh = seconds;
    }

    public void loadAD() {
        boolean fills = Arrays.asList(System.getProperty("gdt.fill", "").split(",")).contains(posId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!fills) {
                listener.onNoAD(new AdError(5004, "no ad for position " + posId));
                return;
            }
            TextView text = new TextView(getContext());
            text.setText("Ad " + posId);
            text.setTextColor(Color.WHITE);
            text.setBackgroundColor(Color.DKGRAY);
            text.setGravity(Gravity.CENTER);
            addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            setOnClickListener(v -> listener.onADClicked());
            loaded = true;
            listener.onADReceive();
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (loaded) {
            listener.onADExposure();
        }
    }

    public boolean isValid() {
        return loaded;
    }

    public void destroy() {
        loaded = false;
        removeAllViews();
    }
}
