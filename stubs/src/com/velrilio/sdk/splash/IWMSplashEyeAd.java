package com.velrilio.sdk.splash;

/** Stand-in for WindMill's splash eye ad. */
public interface IWMSplashEyeAd {
}
