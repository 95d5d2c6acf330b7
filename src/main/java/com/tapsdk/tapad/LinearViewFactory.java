/*
 * Creates plain LinearLayouts for view type 103, registered under the name linear. The stored
 * context is only returned by getContext; createView builds each view with the context it is
 * passed.
 */
package com.tapsdk.tapad;

import android.content.Context;

import android.widget.LinearLayout;

/** Makes the linear views (type 103) of DirichletViewManager. */
public final class LinearViewFactory extends PropertyApplier<LinearLayout, Object> {
    public final Context context;

    public LinearViewFactory(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public int getType() {
        return 103;
    }

    @Override
    public String getName() {
        return "linear";
    }

    @Override
    public LinearLayout createView(Context context) {
        return new LinearLayout(context);
    }
}
