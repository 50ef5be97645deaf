/*
 * Wraps a native voice detector. create builds one from audio settings and an aec flag, and detect
 * hands a byte buffer to native code and returns its boolean result. The proxy keeps the native
 * handle, frees it at most once through destroy or finalize, and asserts that it is still live
 * before each detect.
 */
package co.prisator.hbmx;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class VoiceDetectionIntf {
    public abstract boolean detect(byte[] bytes);

    public static native VoiceDetectionIntf create(AudioSettings audioSettings, boolean aec);

    private static final class CppProxy extends VoiceDetectionIntf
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
            // getAndSet makes the free happen once, even if destroy and the finalizer race.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public boolean detect(byte[] bytes)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The whole array goes over with no offset or length, so the buffer must hold exactly
            // the bytes to test.
            return native_detect(this.nativeRef, bytes);
        }
        private native boolean native_detect(long _nativeRef, byte[] bytes);
    }
}
