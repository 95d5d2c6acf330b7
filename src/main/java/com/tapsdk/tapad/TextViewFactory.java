/*
 * Builds plain TextViews for type code 1 under the name "text" and applies string attributes to
 * them. Shared attributes go to BaseViewFactory first. Only the text, textColor and fontSize keys
 * are handled here, and any other key is ignored.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Makes the text views (type 1) of DirichletViewManager. A drawable tagged with
 * {@code tapad_dirichlet_drawable_left_tag} stays at the left of the text when the text changes.
 */
public final class TextViewFactory extends PropertyApplier<TextView, Object> {
    public final Context context;

    public TextViewFactory(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public String getName() {
        return "text";
    }

    @Override
    public TextView createView(Context context) {
        return new TextView(context);
    }

    @Override
    public void applyAttribute(TextView view, String key, String value) {
        // BaseViewFactory gets the first chance at every key, and a true return means the key is
        // done. A null value also stops here, so the parsers below never see null.
        if (BaseViewFactory.applyAttribute(view, key, value, context) || value == null) return;
        // Color.parseColor and Float.parseFloat throw IllegalArgumentException on bad input
        // (NumberFormatException is a subclass). A malformed value such as "abc" therefore leaves
        // the view unchanged rather than failing.
        try {
            switch (key) {
                case "text":
                    applyText(view, value);
                    break;
                case "textColor":
                    view.setTextColor(Color.parseColor(value.trim()));
                    break;
                case "fontSize":
                    // The size is in dip, so "14" gives 14 dp text.
                    view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(value));
                    break;
                default:
                    break;
            }
        } catch (IllegalArgumentException ignored) {
        }
    }

    public void applyText(TextView view, String text) {
        view.setText(text);
        Object tag = view.getTag(R.id.tapad_dirichlet_drawable_left_tag);
        if (tag instanceof Drawable) {
            // setCompoundDrawablesWithIntrinsicBounds replaces all four compound drawables, so any
            // top, right or bottom drawable is cleared.
            view.setCompoundDrawablesWithIntrinsicBounds((Drawable) tag, null, null, null);
        }
    }
}
