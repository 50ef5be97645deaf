/*
 * Offers two static native conversions between Rotation and an int number of degrees, plus a
 * native-handle proxy whose only behaviour is freeing that handle once.
 */
package co.prisator.hbmx;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class VideoUtilsIntf {

    /**
     * Both conversions are static natives, so they need no instance; the mapping between the two
     * forms lives entirely in native code.
     */
    public static native int convertToRotationDegrees(Rotation rotation);
    public static native Rotation convertDegreesToRotation(int rotationDegrees);

    private static final class CppProxy extends VideoUtilsIntf
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void destroy()
        {
            // The first call sees false and frees; any later call, including the one from
            // finalize, sees true and does nothing.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }
    }
}
