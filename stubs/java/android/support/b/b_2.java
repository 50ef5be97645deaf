/*
 * android.support.b.b_2: the app's name for the support library's MultiDexApplication. Hands on to
 * the real android.support.multidex.MultiDexApplication.
 */
package android.support.b;

import android.support.multidex.MultiDexApplication;

public class b_2 extends MultiDexApplication {
}
