/*
 * Stand-in for Otto's ThreadEnforcer (com.squareup.otto.ThreadEnforcer): b = MAIN, which lets the bus be
 * used on the main thread only.
 */
package com.e.a;

import android.os.Looper;

public interface l {
    l b = new l() {
        @Override
        public void a(b_2 bus) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new IllegalStateException("Event bus " + bus + " accessed from non-main thread " + Looper.myLooper());
            }
        }
    };

    /** Throws when the bus may not be used on the calling thread. */
    void a(b_2 bus);
}
