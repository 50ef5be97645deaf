/*
 * Named unit of work passed to the platform's thread, timer and queue calls. A Java subclass
 * supplies run and getName, or CppProxy forwards both to a native object through its handle.
 */
package co.prisator.hbmx;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class RunnableIntf
{
    public abstract void run();
    public abstract String getName();

    private static final class CppProxy extends RunnableIntf
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public final void destroy()
        {
            // getAndSet lets exactly one caller, explicit or finalizer, free the native object.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        @Override
        protected final void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public final void run()
        {
            // With assertions disabled, the call goes to native code even after destroy.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_run(this.nativeRef);
        }
        private native void native_run(long _nativeRef);

        @Override
        public final String getName()
        {
            // The name comes from native code on each call; startThread uses it as the thread
            // name.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getName(this.nativeRef);
        }
        private native String native_getName(long _nativeRef);

        private native void nativeDestroy(long _nativeRef);
    }
}
