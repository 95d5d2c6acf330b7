package com.tapsdk.tapad.group.config.shake;

/** Told when a detector sees a shake: the trigger source (axis), its speed or angle, and how long detection ran. */
public interface ShakeDetectorListener {
    void onShakeTrigger(int from, float value, long durationMillis);
}
