/*
 * Stand-in for Crashlytics' Beta kit (com.crashlytics.android.beta.Beta). Plain: the service can't run here.
 */
package com.crashlytics.android.b;

import io.fabric.sdk.android.Kit;

public class e_2 extends Kit {
}
