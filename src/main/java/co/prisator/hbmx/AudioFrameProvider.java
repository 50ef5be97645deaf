/*
 * Declares a pull source of audio bytes: callers request the next chunk with an upper bound on its
 * size. The private CppProxy backs it with a native handle. It forwards each request and releases
 * that handle once, through destroy or finalization.
 */
package co.prisator.hbmx;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AudioFrameProvider {
    /**
     * Provides next chunk of audio data.
     */
    public abstract byte[] provideAudioFrame(
            int maxBytes);

    /**
     * Holds a non-zero native handle and forwards provideAudioFrame with it. The private
     * constructor means only this class can instantiate it.
     */
    private static final class CppProxy extends AudioFrameProvider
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
            // Atomic getAndSet lets only the first of several destroy or finalize calls reach
            // nativeDestroy.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public byte[] provideAudioFrame(int maxBytes)
        {
            // Checked only with assertions enabled.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_provideAudioFrame(this.nativeRef, maxBytes);
        }
        private native byte[] native_provideAudioFrame(long _nativeRef, int maxBytes);

        private native void nativeDestroy(long nativeRef);
    }
}
