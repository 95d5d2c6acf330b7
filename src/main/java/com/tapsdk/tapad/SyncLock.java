package com.tapsdk.tapad;

/** The lock AdLoader holds for its splash preload. */
public final class SyncLock {
}
