/*
 * Rotation or flip filter for YUV frames. The native create builds one from video settings, and
 * CppProxy forwards filter calls to the native object behind the handle.
 */
package co.prisator.hbmx;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class RotationFilterIntf
{
    public static native RotationFilterIntf create(VideoSettings videoSettings, Rotation rotation, FlipType flip);
    public abstract byte[] filter(byte[] yuv);

    private static final class CppProxy extends RotationFilterIntf
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle is rejected at construction, so every proxy holds a nonzero reference.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public final void destroy()
        {
            // getAndSet makes nativeDestroy run at most once, even when destroy and finalize both
            // call it.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        @Override
        protected final void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public final byte[] filter(byte[] buffer)
        {
            // This check only runs when assertions are enabled.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_filter(this.nativeRef, buffer);
        }
        private native byte[] native_filter(long _nativeRef, byte[] buffer);
        private native void nativeDestroy(long _nativeRef);
    }
}
