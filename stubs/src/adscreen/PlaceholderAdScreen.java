package adscreen;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The ad screen the ad-network stand-ins (WindMill, CSJ, GDT) put up in place of a real ad: a plain
 * full-screen page with the ad's name and a Close button. The ad counts as played once it has been
 * up for its length (system property ads.length_ms, default 5000); closing earlier leaves it unplayed.
 */
public class PlaceholderAdScreen {
    public interface Listener {
        void onPlayed();

        void onClosed(boolean played);
    }

    public static long length() {
        return Long.getLong("ads.length_ms", 5000L);
    }

    public static void show(Activity activity, String name, Listener listener) {
        Handler handler = new Handler(Looper.getMainLooper());
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        page.setBackgroundColor(Color.DKGRAY);
        TextView title = new TextView(activity);
        title.setText("Ad " + name);
        title.setTextColor(Color.WHITE);
        Button close = new Button(activity);
        close.setText("Close");
        page.addView(title);
        page.addView(close);
        dialog.setContentView(page);
        dialog.setCancelable(false);
        boolean[] played = {false};
        Runnable finish = () -> {
            played[0] = true;
            listener.onPlayed();
        };
        close.setOnClickListener(v -> {
            handler.removeCallbacks(finish);
            dialog.dismiss();
            listener.onClosed(played[0]);
        });
        dialog.show();
        handler.postDelayed(finish, length());
    }
}
