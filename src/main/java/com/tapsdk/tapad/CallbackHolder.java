/*
 * Holds one public listener slot, null until assigned, with start and end notifications.
 */
package com.tapsdk.tapad;

public final class CallbackHolder {

    public Listener listener = null;

    public interface Listener {
        void onStart();

        void onEnd();
    }
}
