package com.tapsdk.tapad;

import android.content.Context;
import android.view.View;

/** Makes and styles the views of one DirichletViewManager view type (type code, name). */
public abstract class ViewFactory<V extends View, X> {

    public abstract int getType();

    public abstract String getName();

    public abstract V createView(Context context);

    public abstract void applyAttribute(V view, String key, String value);
}
