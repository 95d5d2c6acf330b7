// Stands in for androidx.core.app.NotificationCompat (an AndroidX AAR, not served here): the
// Builder the project calls, delegating to the platform's Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

public final class NotificationCompat {
    public static final int PRIORITY_DEFAULT = 0;
    public static final int PRIORITY_LOW = -1;

    public static class Style {
        Notification.Style platform() { return null; }
    }

    public static class DecoratedCustomViewStyle extends Style {
        @Override Notification.Style platform() { return new Notification.DecoratedCustomViewStyle(); }
    }

    public static class Builder {
        private final Notification.Builder b;

        /**
         * This needs API 26 for the platform's channel constructor, while androidx's builder also
         * runs on older releases.
         */
        public Builder(Context context, String channelId) { b = new Notification.Builder(context, channelId); }

        public Builder setSmallIcon(int icon) { b.setSmallIcon(icon); return this; }
        public Builder setDefaults(int defaults) { b.setDefaults(defaults); return this; }
        public Builder setOnlyAlertOnce(boolean v) { b.setOnlyAlertOnce(v); return this; }
        public Builder setPriority(int priority) { b.setPriority(priority); return this; }
        public Builder setShowWhen(boolean v) { b.setShowWhen(v); return this; }
        public Builder setWhen(long when) { b.setWhen(when); return this; }
        public Builder setContentTitle(CharSequence t) { b.setContentTitle(t); return this; }
        public Builder setContentText(CharSequence t) { b.setContentText(t); return this; }
        public Builder setSubText(CharSequence t) { b.setSubText(t); return this; }
        public Builder setOngoing(boolean v) { b.setOngoing(v); return this; }
        public Builder setAutoCancel(boolean v) { b.setAutoCancel(v); return this; }
        public Builder setProgress(int max, int progress, boolean indeterminate) { b.setProgress(max, progress, indeterminate); return this; }
        public Builder setCustomContentView(RemoteViews v) { b.setCustomContentView(v); return this; }
        public Builder setStyle(Style s) { b.setStyle(s == null ? null : s.platform()); return this; }
        public Builder setLargeIcon(Bitmap icon) { b.setLargeIcon(icon); return this; }
        public Builder setContentIntent(PendingIntent i) { b.setContentIntent(i); return this; }
        public Builder setDeleteIntent(PendingIntent i) { b.setDeleteIntent(i); return this; }
        public Notification build() { return b.build(); }
    }
}
