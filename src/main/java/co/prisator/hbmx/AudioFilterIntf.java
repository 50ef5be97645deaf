/*
 * Declares an audio filter that is set to an effect, then fed byte chunks and finally flushed,
 * with one native-backed implementation. Callers obtain a filter only through the native create
 * method, which takes the stream's AudioSettings. They then call configure or
 * configureForDataType, pass data through filter, and call flush at the end. The private CppProxy
 * keeps the native handle and forwards each call with it.
 */
package co.prisator.hbmx;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AudioFilterIntf {
    /**
     * Configures the filter based on the passed-in AudioEffect
     */
    public abstract Status configure(
            AudioEffect effect);

    public abstract Status configureForDataType(
            AudioEffect effect,
            boolean restart,
            boolean moviePlayback);

    /**
     * Runs the given audio data through the filter and returns the result.
     */
    public abstract byte[] filter(
            byte[] data);

    /**
     * Flushes out any remaining data held by the filter
     */
    public abstract void flush();

    /**
     * Create a filter
     */
    public static native AudioFilterIntf create(
            AudioSettings audioSettings);

    /**
     * Forwards every call to native code along with its handle. Its constructor is private, so no
     * other Java class can build one directly.
     */
    private static final class CppProxy extends AudioFilterIntf
    {
        /**
         * Native handle, fixed for the proxy's lifetime. The constructor rejects zero, so a live
         * proxy never carries a zero handle.
         */
        private final long nativeRef;
        /**
         * Flips to true once. Both destroy and finalize read it, so the native object is released
         * at most once.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy()
        {
            // getAndSet is atomic, so when destroy and finalize race or destroy is called twice,
            // only the first caller sees false and calls nativeDestroy.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        /**
         * Runs when the collector reclaims an undestroyed proxy, so the native object is released
         * even if destroy was never called.
         */
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public Status configure(AudioEffect effect)
        {
            // This check only runs when assertions are enabled; otherwise the handle is passed on
            // regardless of the flag.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_configure(this.nativeRef, effect);
        }
        private native Status native_configure(long _nativeRef, AudioEffect effect);

        @Override
        public Status configureForDataType(AudioEffect effect, boolean restart, boolean moviePlayback)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_configureForDataType(this.nativeRef, effect, restart, moviePlayback);
        }
        private native Status native_configureForDataType(long _nativeRef, AudioEffect effect, boolean restart, boolean moviePlayback);

        @Override
        public byte[] filter(byte[] data)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_filter(this.nativeRef, data);
        }
        private native byte[] native_filter(long _nativeRef, byte[] data);

        @Override
        public void flush()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_flush(this.nativeRef);
        }
        private native void native_flush(long _nativeRef);

        private native void nativeDestroy(long nativeRef);
    }
}
