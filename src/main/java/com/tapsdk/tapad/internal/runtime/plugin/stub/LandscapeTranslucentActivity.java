package com.tapsdk.tapad.internal.runtime.plugin.stub;

/** The ad surface screen, as the manifest entry of this name sets it up (orientation, theme). */
public final class LandscapeTranslucentActivity extends BaseAdActivity {
}
