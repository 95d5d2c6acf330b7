package com.bumptech.glide.request;

import java.util.concurrent.Future;

/** Stands in for Glide's FutureTarget (an AAR): a load's result, to wait for. */
public interface FutureTarget<R> extends Future<R> {
}
