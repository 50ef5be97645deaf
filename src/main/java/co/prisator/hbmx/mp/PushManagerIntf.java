/*
 * Wraps a native push manager. Callers register a long-lived delegate, switch websocket push on or
 * off, and classify a push's string map into a PushMessageType. They also pass in each received
 * push with its transport, state, deletion flag and a per-call PushDelegateIntf. Each method
 * forwards through a held native handle. The delegate from setDelegate and the per-push delegate
 * are separate objects with different interfaces.
 */
package co.prisator.hbmx.mp;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class PushManagerIntf {

    public abstract void enablePushFromWebsocket(boolean enable);

    /**
     * The delegate passed here applies only to this call; it is separate from the one stored by
     * setDelegate.
     */
    public abstract void pushReceived(HashMap<String  , String> data, PushTransport transport, PushReceivedState state, boolean isDeletion, PushDelegateIntf delegate);

    public abstract PushMessageType pushType(HashMap<String  , String> data);

    public abstract void setDelegate(PushManagerDelegateIntf delegate);

    private static final class CppProxy
            extends PushManagerIntf {

        /**
         * Handle of the native object; set once in the constructor and passed first to every
         * native method.
         */
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef) {
            // Rejects a zero handle so that no proxy exists without a native object behind it.
            if (nativeRef == 0) {
                throw new RuntimeException("nativeRef is zero");
            }
            this.nativeRef = nativeRef;
        }

        /**
         * getAndSet makes the release happen at most once, even when destroy and finalize both
         * run.
         */
        public void destroy() {
            if (!destroyed.getAndSet(true)) {
                nativeDestroy(this.nativeRef);
            }
        }

        /**
         * Releases the native object when the proxy is collected without an explicit destroy.
         */
        protected void finalize() throws Throwable {
            destroy();
            super.finalize();
        }

        @Override
        public void setDelegate(PushManagerDelegateIntf delegate) {
            // Checked only with assertions enabled; each forwarding method in this proxy starts
            // with the same check.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setDelegate(this.nativeRef, delegate);
        }

        private native void native_setDelegate(long _nativeRef, PushManagerDelegateIntf delegate);

        @Override
        public void enablePushFromWebsocket(boolean enable) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_enablePushFromWebsocket(this.nativeRef, enable);
        }

        private native void native_enablePushFromWebsocket(long _nativeRef, boolean enable);

        @Override
        public PushMessageType pushType(HashMap<String  , String> data) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Returns whatever enum value native code picks for this map, including UNKNOWN or
            // ALREADY_HANDLED.
            return native_pushType(this.nativeRef, data);
        }

        private native PushMessageType native_pushType(long _nativeRef, HashMap<String  , String> data);

        @Override
        public void pushReceived(HashMap<String  , String> data, PushTransport transport, PushReceivedState state, boolean isDeletion, PushDelegateIntf delegate) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // All six arguments go to native code unchanged; this proxy does not inspect the map
            // or the delegate.
            native_pushReceived(this.nativeRef, data, transport, state, isDeletion, delegate);
        }

        private native void native_pushReceived(long _nativeRef, HashMap<String  , String> data, PushTransport transport, PushReceivedState state, boolean isDeletion, PushDelegateIntf delegate);

        /**
         * Frees the native object; within this class only destroy calls it, behind the destroyed
         * flag.
         */
        private native void nativeDestroy(long nativeRef);
    }
}
