/*
 * Stand-in for androidx.core's ServiceCompat (not served by the registries here): only the member
 * the app calls, handing on to the platform call for the running API level.
 */
package androidx.core.app;

import android.app.Notification;
import android.app.Service;
import android.os.Build;

public final class ServiceCompat {
    private ServiceCompat() {}

    public static void startForeground(Service service, int id, Notification notification, int type) {
        if (Build.VERSION.SDK_INT >= 29) service.startForeground(id, notification, type);
        else service.startForeground(id, notification);
    }
}
