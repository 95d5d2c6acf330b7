/*
 * Callback with four lifecycle hooks: start, pause, resume and destroy.
 */
package com.tapsdk.tapad;

public interface AdLifecycleListener {
    void onStart();

    void onPause();

    void onResume();

    void onDestroy();
}
