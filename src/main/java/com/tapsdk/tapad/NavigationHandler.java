package com.tapsdk.tapad;

import android.content.Context;

import java.util.Map;

/**
 * Asked before the SDK leaves the app (install, deep link, landing page); payload keys are
 * "intermediate_page_required", "src" and, for links, "link". True means the media handled it.
 */
public interface NavigationHandler {
    boolean handleNavigationIfEligible(Context context, Map<String, Object> payload);
}
