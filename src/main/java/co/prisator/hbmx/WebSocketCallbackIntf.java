/*
 * Defines the events a web socket connection reports: open, close, failure with a Status, received
 * data and pong replies. The class is abstract, so Java code can extend it, while CppProxy lets a
 * native implementation receive the same calls. Each proxy method passes its argument and the
 * stored native handle to a matching native method. WebSocketIntf.open takes an instance of this
 * class as its callback.
 */
package co.prisator.hbmx;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Callback interface. Can be implemented in Java/C++.
 */
public abstract class WebSocketCallbackIntf {
    public abstract void didOpen();
    public abstract void didClose();
    public abstract void didFail(Status result);
    public abstract void didReceiveData(byte[] data);
    public abstract void didReceivePong(byte[] pingData);

    private static final class CppProxy extends WebSocketCallbackIntf
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle is refused up front, so every native_ call below gets the handle that
            // was built.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void destroy()
        {
            // Only the first call frees; getAndSet makes a later destroy or the finalizer a no-op.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        /**
         * Frees the native side when the collector finalizes a proxy that was never destroyed
         * explicitly.
         */
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public void didOpen()
        {
            // Checked only with assertions enabled; without them, a call after destroy still goes
            // on to native code.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_didOpen(this.nativeRef);
        }
        private native void native_didOpen(long _nativeRef);

        @Override
        public void didClose()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_didClose(this.nativeRef);
        }
        private native void native_didClose(long _nativeRef);

        @Override
        public void didFail(Status result)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The Status is passed through unchanged, with no mapping on the Java side.
            native_didFail(this.nativeRef, result);
        }
        private native void native_didFail(long _nativeRef, Status result);

        @Override
        public void didReceiveData(byte[] data)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The received bytes are handed over as the same array object, with no offset or
            // length.
            native_didReceiveData(this.nativeRef, data);
        }
        private native void native_didReceiveData(long _nativeRef, byte[] data);

        @Override
        public void didReceivePong(byte[] pingData)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_didReceivePong(this.nativeRef, pingData);
        }
        private native void native_didReceivePong(long _nativeRef, byte[] pingData);
    }
}
