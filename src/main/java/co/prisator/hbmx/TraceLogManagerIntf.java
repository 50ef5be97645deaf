/*
 * Java side of a trace-log manager whose work is done in native code. create is a native factory;
 * the private CppProxy implements each abstract method by asserting it is not destroyed and then
 * calling a matching native method with its stored handle. The methods report received error logs
 * and archived log files, and read the limits for file size, file count and rolling frequency. The
 * native object is freed at most once, either by destroy or by finalize.
 */
package co.prisator.hbmx;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class TraceLogManagerIntf {
    /**
     * path is the directory on disk where log data files should be kept.
     */
    public static native TraceLogManagerIntf create(
            String path);

    public abstract void errorLogReceived(
            LogLevel logLevel);

    public abstract void logFileArchived(
            String relativePath,
            long sizeBytes);

    public abstract long getMaxFileSizeBytes();

    public abstract int getMaxFiles();

    public abstract int getRollingFreqSeconds();

    private static final class CppProxy extends TraceLogManagerIntf
    {
        /**
         * Handle to the native object behind this proxy, checked in the constructor to be nonzero
         * and passed as the first argument of every native call.
         */
        private final long nativeRef;
        /**
         * Becomes true the first time destroy runs and never goes back to false.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy()
        {
            // getAndSet returns the old value, so only the first caller sees false and frees the
            // object; for example, destroy followed later by finalize frees it once.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public void errorLogReceived(
                LogLevel logLevel)
        {
            // This check runs only when Java assertions are enabled; otherwise the call goes
            // straight to native code with the stored handle.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_errorLogReceived(this.nativeRef, logLevel);
        }
        private native void native_errorLogReceived(
                long _nativeRef,
                LogLevel logLevel);

        @Override
        public void logFileArchived(
                String relativePath,
                long sizeBytes)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_logFileArchived(this.nativeRef, relativePath, sizeBytes);
        }
        private native void native_logFileArchived(
                long _nativeRef,
                String relativePath,
                long sizeBytes);

        @Override
        public long getMaxFileSizeBytes()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getMaxFileSizeBytes(this.nativeRef);
        }
        private native long native_getMaxFileSizeBytes(
                long _nativeRef);

        @Override
        public int getMaxFiles()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getMaxFiles(this.nativeRef);
        }
        private native int native_getMaxFiles(
                long _nativeRef);

        @Override
        public int getRollingFreqSeconds()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getRollingFreqSeconds(this.nativeRef);
        }
        private native int native_getRollingFreqSeconds(
                long _nativeRef);

        /**
         * Releases the native object; destroy is its only caller.
         */
        private native void nativeDestroy(long _nativeRef);
    }
}
