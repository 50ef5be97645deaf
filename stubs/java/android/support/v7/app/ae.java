/*
 * android.support.v7.app.ae: the app's name for appcompat's NotificationCompat, and ae.a_2 for its
 * Builder. appcompat 28 no longer has its own NotificationCompat; this hands on to the real
 * android.support.v4.app.NotificationCompat and NotificationCompat.Builder it extended.
 */
package android.support.v7.app;

import android.content.Context;
import android.support.v4.app.NotificationCompat;

public class ae extends NotificationCompat {
    public static class a_2 extends NotificationCompat.Builder {
        public a_2(Context context) {
            super(context);
        }
    }
}
