/*
 * Stand-in for Crashlytics' Beta kit (com.crashlytics.android.beta.Beta). Plain: the service can't run here.
 */
package com.crashlytics.android.b;

import c.a.a.a.l;

public class e_2 extends l {
}
