package com.tapsdk.tapad;

/**
 * Empty placeholder.
 */
public final class EmptyPlaceholder {
}
