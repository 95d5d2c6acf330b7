package com.bumptech.glide.request.transition;

/** Stands in for Glide's Transition (an AAR): how a loaded resource is shown; the stand-in passes none. */
public interface Transition<R> {
}
