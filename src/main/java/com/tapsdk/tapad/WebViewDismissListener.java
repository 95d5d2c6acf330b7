/*
 * Web view load listener that acts only on load errors: it shows an error view for the URL given
 * at construction, not the failing one, then dismisses the dialog.
 */
package com.tapsdk.tapad;

import android.app.Activity;

import com.tapsdk.tapad.internal.ui.views.web.ADWebView;
import com.tapsdk.tapad.internal.ui.views.web.WebDialog;

import java.util.Collections;

public final class WebViewDismissListener implements ADWebView.LoadListener {

  public final Activity activity;
  public final String url;
  public final WebDialog dialog;

  public WebViewDismissListener(Activity activity, String url, WebDialog dialog) {
    this.activity = activity;
    this.url = url;
    this.dialog = dialog;
  }

  @Override
  public void onLoadStarted(String url) {
    // ignore
  }

  @Override
  public void onLoadFinished(String url) {
    // ignore
  }

  @Override
  public void onLoadError(String url) {
    try {
      AdActionHandler.showErrorView(activity, this.url);
      // Dismissing with state loss allowed closes the dialog even after the activity has saved its
      // state; any failure is reported instead of thrown.
      dialog.dismissAllowingStateLoss();
    } catch (Throwable e) {
      InternalErrorReporter.reportError(AdErrorType.FAIL_TO_SHOW_ERROR_VIEW, e, Collections.emptyMap());
    }
  }

  @Override
  public void onClosed() {
    // ignore
  }
}
