/*
 * Declares a progress listener for an HTTP request: it hears about byte counts as data moves and
 * receives the final response once. The private CppProxy forwards both calls with a native handle
 * and releases that handle once through destroy or finalization.
 */
package co.prisator.hbmx;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class HttpProgressIntf {
    /**
     * send or receive bytes have happened
     */
    public abstract void dataAvailable(
            int bytes);

    /**
     * the request has completed (either in success or error)
     */
    public abstract void complete(
            HttpResponse response);

    /**
     * Holds a non-zero native handle. An atomic flag shared by destroy and finalize makes
     * nativeDestroy run only once.
     */
    private static final class CppProxy extends HttpProgressIntf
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
            // Only the first caller to set the flag calls nativeDestroy.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public void dataAvailable(int bytes)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The byte count is forwarded as is; nothing here sums or checks it.
            native_dataAvailable(this.nativeRef, bytes);
        }
        private native void native_dataAvailable(long _nativeRef, int bytes);

        @Override
        public void complete(HttpResponse response)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The response object is forwarded by reference.
            native_complete(this.nativeRef, response);
        }
        private native void native_complete(long _nativeRef, HttpResponse response);

        private native void nativeDestroy(long nativeRef);
    }
}
