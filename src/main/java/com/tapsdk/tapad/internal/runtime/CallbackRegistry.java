package com.tapsdk.tapad.internal.runtime;

import android.util.SparseArray;

import java.util.EnumMap;

/**
 * The engine's callback ids for each video handle, by event type (HostAPIImpl.videoOnEvent fills it,
 * the player's listeners look the ids up). {@link #entries} is guarded by {@link #lock}.
 */
public final class CallbackRegistry {
    private static final CallbackRegistry INSTANCE = new CallbackRegistry();

    public final Object lock = new Object();
    public final SparseArray<CallbackSet> entries = new SparseArray<>();

    public enum CallbackType {
        VIDEO_PROGRESS, VIDEO_COMPLETE, VIDEO_ERROR, VIDEO_READY, VIDEO_FIRST_FRAME, VIDEO_SIZE_CHANGED
    }

    public static final class CallbackSet {
        public final EnumMap<CallbackType, Integer> byType = new EnumMap<>(CallbackType.class);
    }

    public static CallbackRegistry getInstance() {
        return INSTANCE;
    }

    public Integer find(int handle, CallbackType type) {
        synchronized (lock) {
            CallbackSet set = entries.get(handle);
            return set != null ? set.byType.get(type) : null;
        }
    }

    public void removeAll(int handle) {
        synchronized (lock) {
            entries.remove(handle);
        }
    }
}
