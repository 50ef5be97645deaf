/*
 * android.support.v7.app.l: the app's name for appcompat's AlertDialog, and l.a_2 for its Builder.
 * Hands on to the real android.support.v7.app.AlertDialog and AlertDialog.Builder.
 */
package android.support.v7.app;

import android.content.Context;

public class l extends AlertDialog {
    protected l(Context context) {
        super(context);
    }

    public static class a_2 extends AlertDialog.Builder {
        public a_2(Context context) {
            super(context);
        }
    }
}
