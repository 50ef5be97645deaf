/*
 * Declares the connection-manager operations and implements them in CppProxy, which forwards each
 * call to a private native method along with a long handle to the native object. Callers hand in a
 * callback object, reachability and Wi-Fi flags and connection events, and query a
 * ConnectionStatus through getStatus. The proxy's only shared state is the destroyed flag.
 * destroy, or finalize when the collector reaches the proxy, releases the native object once, and
 * every forwarding method asserts the flag is still clear first.
 */
package co.prisator.hbmx.mp;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ConnectionManagerIntf {
    public abstract void setCallbacks(ConnectionManagerCallbackIntf callbacks);
    public abstract void setReachability(boolean reachable);
    public abstract void setOnWifi(boolean enabled);
    public abstract void reportConnectionEvent(ConnectionEvent event);
    public abstract ConnectionStatus getStatus();
    /**
     * Each override passes nativeRef as the first argument to a private native method named after
     * it with a native_ prefix. The proxy holds no other fields.
     */
    private static final class CppProxy extends ConnectionManagerIntf
    {
        /**
         * destroy sets this flag, and every forwarding method asserts it is still false.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);
        private final long nativeRef;
        private CppProxy(long nativeRef)
        {
            // A zero handle is refused here, so every constructed proxy holds a nonzero nativeRef.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }
        public void destroy()
        {
            // getAndSet returns the previous value, so only the first caller sees false and calls
            // nativeDestroy. If destroy runs twice, or destroy and finalize both run, the later
            // call finds true and does nothing.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            // Frees the native object when destroy was never called explicitly. Finalization
            // happens only when the collector reaches this object, so its timing is not fixed.
            destroy();
            super.finalize();
        }
        @Override
        public void setCallbacks(ConnectionManagerCallbackIntf callbacks)
        {
            // This guard is a Java assert, so it is checked only when the JVM runs with assertions
            // enabled.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setCallbacks(this.nativeRef, callbacks);
        }
        private native void native_setCallbacks(long _nativeRef, ConnectionManagerCallbackIntf callbacks);
        @Override
        public void setReachability(boolean reachable)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setReachability(this.nativeRef, reachable);
        }
        private native void native_setReachability(long _nativeRef, boolean reachable);
        @Override
        public void setOnWifi(boolean enabled)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setOnWifi(this.nativeRef, enabled);
        }
        private native void native_setOnWifi(long _nativeRef, boolean enabled);
        @Override
        public void reportConnectionEvent(ConnectionEvent event)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_reportConnectionEvent(this.nativeRef, event);
        }
        private native void native_reportConnectionEvent(long _nativeRef, ConnectionEvent event);
        @Override
        public ConnectionStatus getStatus()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getStatus(this.nativeRef);
        }
        private native ConnectionStatus native_getStatus(long _nativeRef);
        private native void nativeDestroy(long _nativeRef);
    }
}
