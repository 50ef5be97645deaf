package co.prisator.hbmx;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Static entry points into native code; the libraries must be loaded first, as the Hbmx
 * constructor does before calling configure.
 */
public abstract class BaseIntf {
    /**
     * Call when app is terminating.
     */
    public static native void willTerminate();

    /**
     * Call when app is entering a background state.
     */
    public static native void didEnterBackground();

    /**
     * Call when app is returning from a background state.
     */
    public static native void didEnterForeground();

    /**
     * Call when a hang is detected.
     */
    public static native void didHang();

    /**
     * Call after launching app if app did not terminate gracefully
     */
    public static native void didCrashDuringPreviousSession();


    /**
     * Returns the native base callback interface.
     */
    public static native BaseCallbackIntf baseInterface();

    /**
     * Sets the environmental data along with the base and platform callbacks.
     */
    public static native void configure(Environment environment, BaseCallbackIntf baseCallbackIntf, PlatformCallbackIntf platformCallbackIntf);

    /**
     * Has no methods beyond release; it exists only to own and free a native handle.
     */
    private static final class CppProxy extends BaseIntf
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
            // Only the first destroy frees the handle; later calls do nothing.
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }
        private native void nativeDestroy(long nativeRef);
    }
}
