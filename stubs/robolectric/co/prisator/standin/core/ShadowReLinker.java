/*
 * Shadow of ReLinker (com.getkeepsafe.relinker): the native libraries (gnustl_shared, hbmx_android) can't be
 * loaded here, so loading them does nothing; the core stand-in answers in their place.
 */
package co.prisator.standin.core;

import android.content.Context;

import com.getkeepsafe.relinker.ReLinker;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ReLinker.class, isInAndroidSdk = false)
public class ShadowReLinker {
    @Implementation
    protected static void loadLibrary(Context context, String library) {
    }
}
