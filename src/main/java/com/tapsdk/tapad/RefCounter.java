/*
 * Holds one atomic integer, starting at zero, that threads can share as a counter.
 */
package com.tapsdk.tapad;

import java.util.concurrent.atomic.AtomicInteger;

public final class RefCounter {
  public final AtomicInteger counter = new AtomicInteger(0);
}
