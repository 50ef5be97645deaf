/*
 * Stand-in for the CrashlyticsCore kit (com.crashlytics.android.core.CrashlyticsCore) and its Builder
 * (field listener, build()). Plain: the crash-reporting service can't run here and keeps no crash
 * records, so the listener is never called.
 */
package com.crashlytics.android.core;

import io.fabric.sdk.android.Kit;

public class CrashlyticsCore extends Kit {

    public static class Builder {
        public CrashlyticsListener listener;

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
