/*
 * Stand-in for Crashlytics' Beta kit (com.crashlytics.android.beta.Beta). Plain: the service can't run here.
 */
package com.crashlytics.android.beta;

import io.fabric.sdk.android.Kit;

public class Beta extends Kit {
}
