/*
 * Declares an H.264 encoder built natively from VideoSettings. It encodes one image per call and
 * exposes codec extradata. The private CppProxy forwards each call with its native handle and
 * releases that handle once through destroy or finalization.
 */
package co.prisator.hbmx;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class H264EncoderIntf {
    /**
     * Returns bytes produced by native code.
     */
    public abstract byte[] getExtradata();

    /**
     * Encode a single frame.
     */
    public abstract byte[] encode(
            byte[] image,
            boolean forceKeyFrame,
            boolean reconfigure);

    /**
     * Create an encoder
     */
    public static native H264EncoderIntf create(
            VideoSettings videoSettings);

    /**
     * Holds the native handle. Zero is rejected in the constructor, so every call after
     * construction has a real handle to pass.
     */
    private static final class CppProxy extends H264EncoderIntf
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy()
        {
            // getAndSet makes repeated or concurrent destroy and finalize calls run nativeDestroy
            // only once.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public byte[] getExtradata()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getExtradata(this.nativeRef);
        }
        private native byte[] native_getExtradata(long _nativeRef);

        @Override
        public byte[] encode(byte[] image, boolean forceKeyFrame, boolean reconfigure)
        {
            // Enforced only when assertions are enabled.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Passes both flags unchanged to native code.
            return native_encode(this.nativeRef, image, forceKeyFrame, reconfigure);
        }
        private native byte[] native_encode(long _nativeRef, byte[] image, boolean forceKeyFrame, boolean reconfigure);

        private native void nativeDestroy(long nativeRef);
    }
}
