/*
 * Supplies PropertyApplier's type-3 "block" view, a plain FrameLayout.
 */
package com.tapsdk.tapad;

import android.content.Context;

import android.widget.FrameLayout;

/** Makes the block views (type 3) of DirichletViewManager. */
public final class BlockViewFactory extends PropertyApplier<FrameLayout, Object> {
    public final Context context;

    public BlockViewFactory(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public int getType() {
        return 3;
    }

    @Override
    public String getName() {
        return "block";
    }

    /**
     * Builds on the context argument, not the stored one; the stored context is only handed out by
     * getContext.
     */
    @Override
    public FrameLayout createView(Context context) {
        return new FrameLayout(context);
    }
}
