/*
 * Wraps a native MP4 writer behind an abstract Java type. The static create method is implemented
 * natively and returns the writer. The private CppProxy holds a native handle and forwards each
 * abstract method to a matching native method, passing that handle first. All of CppProxy's
 * methods share one destroyed flag. destroy or finalization sets it and frees the native object
 * once, after which, with assertions enabled, every forwarding method rejects further use.
 */
package co.prisator.hbmx;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class Mp4WriterIntf
{
    /**
     * Declared native, so the writer object is produced by the native library and callers see only
     * this abstract type.
     */
    public static native Mp4WriterIntf create(String path, boolean isLive, VideoSettings videoConfig,AudioSettings audioConfig,Mp4WriterDelegateIntf delegate);
    public abstract Status setAvcc
        (
            byte[] buffer
        );
    public abstract Status setEsds
        (
            byte[] buffer
        );
    public abstract void startRecording
        (
            String path
        );
    public abstract Status prepareForWriting
        (
        );
    public abstract void discard
        (
        );
    public abstract Status processEncodedData
        (
            byte[] encodedData,
            long timestamp,
            VideoTrackType type,
            boolean isKeyFrame
        );
    public abstract Status finishWriting
        (
            boolean waitAndNotify
        );
    private static final class CppProxy extends Mp4WriterIntf
    {
        /**
         * Handle to the native writer; the constructor guarantees it is nonzero, and it is passed
         * unchanged as the first argument of every native call.
         */
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public final void destroy()
        {
            // getAndSet reads and sets the flag in one atomic step, so nativeDestroy runs at most
            // once even if destroy is called twice, from two threads, or again by finalize after
            // an explicit call.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        /**
         * Runs when the garbage collector reclaims the proxy; if destroy was never called this
         * frees the native writer, and if it was, the flag makes this call do nothing.
         */
        protected final void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public final Status setAvcc
            (
                byte[] buffer
            )
        {
            // Checked only when the JVM runs with assertions enabled; the same guard opens each
            // forwarding method below.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_setAvcc(this.nativeRef, buffer);
        }
        private native Status native_setAvcc
            (
                long _nativeRef,
                byte[] buffer
            );

        @Override
        public final Status setEsds
            (
                byte[] buffer
            )
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_setEsds(this.nativeRef, buffer);
        }
        private native Status native_setEsds
            (
                long _nativeRef,
                byte[] buffer
            );

        @Override
        public final void startRecording
            (
                String path
            )
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_startRecording(this.nativeRef, path);
        }
        private native void native_startRecording
            (
                long _nativeRef,
                String path
            );

        @Override
        public final Status prepareForWriting
            (
            )
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_prepareForWriting(this.nativeRef);
        }
        private native Status native_prepareForWriting
            (
                long _nativeRef
            );

        @Override
        public final void discard
            (
            )
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_discard(this.nativeRef);
        }
        private native void native_discard
            (
                long _nativeRef
            );

        @Override
        public final Status processEncodedData
            (
                byte[] encodedData,
                long timestamp,
                VideoTrackType type,
                boolean isKeyFrame
            )
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Buffer, timestamp, track type and key-frame flag pass through unchanged, and the
            // Status produced natively is returned as is.
            return native_processEncodedData(this.nativeRef, encodedData, timestamp, type, isKeyFrame);
        }
        private native Status native_processEncodedData
            (
                long _nativeRef,
                byte[] encodedData,
                long timestamp,
                VideoTrackType type,
                boolean isKeyFrame
            );

        @Override
        public final Status finishWriting
            (
                boolean waitAndNotify
            )
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_finishWriting(this.nativeRef, waitAndNotify);
        }
        private native Status native_finishWriting
            (
                long _nativeRef,
                boolean waitAndNotify
            );
        /**
         * Frees the native writer; called only from destroy, behind the once-only flag.
         */
        private native void nativeDestroy(long nativeRef);
    }
}
