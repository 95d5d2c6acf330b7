package com.tapsdk.tapad;

import android.content.Context;

import androidx.annotation.Keep;

/**
 * This class is the entry of ad sdk
 */
@Keep
public class TapAdSdk {

  /**
   * Every static call forwards to this one instance, which is created when the class is first
   * loaded.
   */
  private static final ITapAd tapAd = new TapAdImpl();

  /**
   * init the ad service
   *
   * @param tapAdConfig the config object
   */
  public static void init(Context context, TapAdConfig tapAdConfig) {
    tapAd.init(context, tapAdConfig);
  }

  public static void preJump(MediaPreConversionHook hook) {
    tapAd.preJump(hook);
  }

  public static int getVersion() {
    return 50102003;
  }

  @Keep
  public static void putMediaGlobalSettings(String key, String value) {
    tapAd.putMediaGlobalSettings(key, value);
  }
}
