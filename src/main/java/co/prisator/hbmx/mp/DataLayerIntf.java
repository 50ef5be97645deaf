/*
 * Hands a message table and a user table to native code through setTables. CppProxy forwards them
 * with its native handle and releases that handle once, through destroy or finalize.
 */
package co.prisator.hbmx.mp;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class DataLayerIntf {
    public abstract void setTables(MessageTableIntf mMessages, UserTableIntf mUsers);
    private static final class CppProxy extends DataLayerIntf
    {
        private final AtomicBoolean destroyed = new AtomicBoolean(false);
        private final long nativeRef;
        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }
        public void destroy()
        {
            // getAndSet lets only the first release call reach nativeDestroy, however many times
            // destroy or finalize runs.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            destroy();
            super.finalize();
        }
        @Override
        public void setTables(MessageTableIntf mMessages, UserTableIntf mUsers)
        {
            // Checks liveness only when assertions are enabled, then passes nativeRef followed by
            // both tables exactly as given.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setTables(this.nativeRef, mMessages, mUsers);
        }
        private native void native_setTables(long _nativeRef, MessageTableIntf mMessages, UserTableIntf mUsers);
        private native void nativeDestroy(long _nativeRef);
    }
}
