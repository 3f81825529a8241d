/*
 * Stand-in for androidx.core's ContextCompat (not served by the registries here): only the member
 * the app calls, handing on to the platform call.
 */
package androidx.core.content;

import android.content.Context;
import android.content.Intent;

public final class ContextCompat {
    private ContextCompat() {}

    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
