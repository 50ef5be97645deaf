/*
 * Stand-in for Fabric (io.fabric.sdk.android.Fabric): a(Context, Kit...) = Fabric.with. The Fabric service
 * can't run here; starting it only writes which kits were given to the log.
 */
package c.a.a.a;

import android.content.Context;
import android.util.Log;

public class d_2 {
    public static void a(Context context, l... kits) {
        StringBuilder names = new StringBuilder();
        for (l kit : kits) {
            names.append(' ').append(kit.getClass().getName());
        }
        Log.i("Fabric", "Fabric stand-in started with kits:" + names);
    }
}
