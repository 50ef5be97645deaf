/*
 * Stand-in for the CrashlyticsCore kit (com.crashlytics.android.core.CrashlyticsCore) and its Builder
 * (a_2: field a = CrashlyticsListener, a() = build). Plain: the crash-reporting service can't run here and
 * keeps no crash records, so the listener is never called.
 */
package com.crashlytics.android.c;

import io.fabric.sdk.android.Kit;

public class g_2 extends Kit {

    public static class a_2 {
        public w a;

        public g_2 a() {
            return new g_2();
        }
    }
}
