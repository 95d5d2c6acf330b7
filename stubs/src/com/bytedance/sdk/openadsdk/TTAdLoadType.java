package com.bytedance.sdk.openadsdk;

/** Stand-in for the CSJ SDK's load kinds. */
public enum TTAdLoadType { PRELOAD, LOAD }
