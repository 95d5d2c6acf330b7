package sdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ProgressBar;

/** One spinning loader at a time, over the activity that asked for it. Call on the UI thread. */
public abstract class LoadingDialog {
    private static Dialog dialog;

    public static void show(Activity activity) {
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        dialog = new Dialog(activity);
        dialog.setContentView(new ProgressBar(activity));
        dialog.setCancelable(false);
        dialog.show();
    }

    public static void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
