/*
 * Stand-in for the CrashlyticsNdk kit (com.crashlytics.android.ndk.CrashlyticsNdk). Plain: the service can't
 * run here.
 */
package com.crashlytics.android.ndk;

import c.a.a.a.l;

public class b_2 extends l {
}
