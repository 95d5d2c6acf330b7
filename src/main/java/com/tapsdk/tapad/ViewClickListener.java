/*
 * Callback that receives the view that was clicked.
 */
package com.tapsdk.tapad;

import android.view.View;

public interface ViewClickListener {
    void onClick(View view);
}
