package com.cocos.game;

import android.app.Activity;
import android.os.Bundle;

import com.cocos.lib.CocosActivity;
import com.cocos.service.SDKWrapper;
import com.sdk.GESdk;
import com.sdk.RewardAdRouter;
import com.sdk.alipay.AlipaySDK;
import com.sdk.wechat.WechatSdk;
import com.sdk.TapSdk;
import com.sdk.BuAdSdk.BuAdSdk;

/** The game's activity: the program's start, which sets up each SDK part. */
public class AppActivity extends CocosActivity {
    public static boolean DEBUG_MODE = false;
    private static Activity currentActivity;

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = this;
        SDKWrapper.shared().init(this);
        TapSdk.getInstance().init(this);
        GESdk.getInstance().setupGravityEngine(this);
        RewardAdRouter.rewardAdRouterInit(this);
        AlipaySDK.getInstance().init(this);
        WechatSdk.getInstance().init(this);
        BuAdSdk.getInstance().init(this);
    }
}
