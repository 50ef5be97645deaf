/*
 * Stand-in for the CrashlyticsNdk kit (com.crashlytics.android.ndk.CrashlyticsNdk). Plain: the service can't
 * run here.
 */
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {
}
