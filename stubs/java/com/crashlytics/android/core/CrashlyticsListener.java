/*
 * Stand-in for CrashlyticsListener (com.crashlytics.android.core.CrashlyticsListener). The crash-reporting
 * stand-in keeps no crash records, so it never calls this.
 */
package com.crashlytics.android.core;

public interface CrashlyticsListener {
    void crashlyticsDidDetectCrashDuringPreviousExecution();
}
