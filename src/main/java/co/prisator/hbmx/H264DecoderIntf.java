/*
 * Declares an H.264 decoder that takes byte chunks and returns output bytes. flush returns
 * whatever output is still held. Instances come from the native create method, and the private
 * CppProxy forwards each call with its native handle.
 */
package co.prisator.hbmx;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class H264DecoderIntf {
    public abstract byte[] decode(
            byte[] data);

    /**
     * Unlike the audio filter's flush, this one returns data, so callers must collect its result
     * at end of stream.
     */
    public abstract byte[] flush();

    /**
     * Create a decoder
     */
    public static native H264DecoderIntf create();

    /**
     * Wraps a non-zero native handle. destroy and finalize share the atomic flag, so the native
     * object is released exactly once.
     */
    private static final class CppProxy extends H264DecoderIntf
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
            // Only the caller that flips the flag from false to true calls nativeDestroy.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public byte[] decode(byte[] data)
        {
            // Enforced only when assertions are enabled.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_decode(this.nativeRef, data);
        }
        private native byte[] native_decode(long _nativeRef, byte[] data);

        @Override
        public byte[] flush()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_flush(this.nativeRef);
        }
        private native byte[] native_flush(long _nativeRef);

        private native void nativeDestroy(long nativeRef);
    }
}
