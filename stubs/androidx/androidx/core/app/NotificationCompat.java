/*
 * Stand-in for androidx.core's NotificationCompat (not served by the registries here): the
 * builder members the app calls, handing on to the platform's Notification.Builder.
 */
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public final class NotificationCompat {
    public static final int PRIORITY_LOW = Notification.PRIORITY_LOW;

    private NotificationCompat() {}

    public static class Builder {
        private final Notification.Builder b;

        /**
         * Needs API 26 for the platform's two-argument constructor, unlike androidx, which ignores
         * the channel on older levels.
         */
        public Builder(Context context, String channelId) { b = new Notification.Builder(context, channelId); }

        public Builder setContentTitle(CharSequence title) { b.setContentTitle(title); return this; }
        public Builder setContentText(CharSequence text) { b.setContentText(text); return this; }
        public Builder setSmallIcon(int icon) { b.setSmallIcon(icon); return this; }
        public Builder setOngoing(boolean ongoing) { b.setOngoing(ongoing); return this; }
        public Builder setContentIntent(PendingIntent intent) { b.setContentIntent(intent); return this; }
        public Builder setPriority(int priority) { b.setPriority(priority); return this; }
        public Notification build() { return b.build(); }
    }
}
