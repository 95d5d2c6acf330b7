package com.tapsdk.tapad;

import android.content.Context;

/** The application context, kept by DirichletSdk.init for the SDK parts that have no context of their own. */
public class AppContextHolder {
    public static volatile Context appContext;
}
