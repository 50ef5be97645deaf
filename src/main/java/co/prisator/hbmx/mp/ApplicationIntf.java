/*
 * Entry point made of static native functions. configure registers an AppCallbackIntf, and the
 * others return the experiment, data-layer, REST, connection, user, push, analytics and
 * transmission objects from native code. Because all of these are static, callers never need an
 * instance. The nested CppProxy only wraps a native handle and frees it once, through destroy or
 * finalize.
 */
package co.prisator.hbmx.mp;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ApplicationIntf
{
    public static native void configure(AppCallbackIntf appCallback);

    public static native ExperimentIntf experimentManager();

    public static native void greenLightGo();

    public static native DataLayerIntf getDataLayer();

    public static native RestApiIntf getRestApi();

    public static native ConnectionManagerIntf getConnectionManager();

    public static native UserManagerIntf getUserManager();

    public static native PushManagerIntf getPushManager();

    public static native AnalyticsIntf getAnalytics();

    public static native TransmissionManagerIntf getTransmissionManager();

    /**
     * Implements no methods of its own, because ApplicationIntf has no instance methods. It only
     * owns a native handle, rejects a zero handle and releases it once, guarded by getAndSet.
     */
    private static final class CppProxy extends ApplicationIntf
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
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }

        private native void nativeDestroy(long _nativeRef);
    }
}
