package com.tapsdk.tapad.internal.ui.views.banner;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tapsdk.tapad.AdClickUtils;
import com.tapsdk.tapad.AdType;
import com.tapsdk.tapad.InstallAdController;
import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * The download banner at the bottom of the floating dialog (FloatingAdDialog): the ad's title and a button
 * that runs its download through the ad's install controller; refresh shows the download's state.
 */
public class FloatBottomPortraitBannerView extends LinearLayout {
    public AdInfo adInfo;
    public InstallAdController controller;
    public final TextView titleView;
    public final TextView buttonView;

    public FloatBottomPortraitBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.WHITE);
        setPadding(24, 24, 24, 24);
        titleView = new TextView(context);
        titleView.setTextColor(Color.BLACK);
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        buttonView = new TextView(context);
        buttonView.setTextColor(Color.WHITE);
        buttonView.setBackgroundColor(0xFF1E88E5);
        buttonView.setPadding(24, 12, 24, 12);
        addView(buttonView);
    }

    public void render(Activity activity, AdInfo adInfo, InstallAdController controller) {
        this.adInfo = adInfo;
        this.controller = controller;
        titleView.setText(adInfo == null || adInfo.materialInfo == null ? "" : adInfo.materialInfo.title);
        buttonView.setOnClickListener(v -> {
            AdClickUtils.handleButtonClick(activity, adInfo, controller, 1, true, true, AdType.NativeFeedAd);
            refresh();
        });
        refresh();
    }

    /** The button: the ad's own text before a download, else the download's progress. */
    public void refresh() {
        if (adInfo == null) return;
        int status = controller == null ? 1 : controller.getInstallStatus();
        buttonView.setText(status == 1 ? AdClickUtils.buildButtonText(adInfo, false) : controller.getDownloadProgress() + "%");
    }
}
