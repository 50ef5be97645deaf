/*
 * Stand-in for Fabric (io.fabric.sdk.android.Fabric): with(Context, Kit...). The Fabric service
 * can't run here; starting it only writes which kits were given to the log.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    public static void with(Context context, Kit... kits) {
        StringBuilder names = new StringBuilder();
        for (Kit kit : kits) {
            names.append(' ').append(kit.getClass().getName());
        }
        Log.i("Fabric", "Fabric stand-in started with kits:" + names);
    }
}
