package com.tapsdk.tapad.adapter;

import java.util.Collections;
import java.util.List;

/** One loaded ad as the list the mediation layer's load listener takes. */
public final class AdResultWrapper {
    public static <T> List<T> wrap(T ad) {
        return Collections.singletonList(ad);
    }
}
