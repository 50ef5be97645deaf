/*
 * Tracks which conversation the current user is in by handing enter and leave calls to a native
 * object. The static create takes a callback object and returns a tracker built in native code.
 * Each call on that tracker passes the held native handle and its arguments to a matching native
 * method. leaveConversation takes no ID, so the native side decides which conversation it ends.
 * The native object is released once, by destroy or when the proxy is finalized.
 */
package co.prisator.hbmx.mp;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class PresenceTrackerIntf {

    /**
     * Declared native, so the callbacks object goes to native code and the returned tracker is
     * built there.
     */
    public static native PresenceTrackerIntf create(PresenceTrackerCallbackIntf callbacks);

    public abstract void enterConversation(String conversationID);

    public abstract void leaveConversation();

    /**
     * Java side of a native tracker: it holds the native handle and routes each abstract method to
     * a private native method that takes that handle first.
     */
    private static final class CppProxy
            extends PresenceTrackerIntf {

        private final long nativeRef;
        /**
         * Set to true by the first destroy, so later calls skip nativeDestroy and the handle is
         * freed at most once.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef) {
            // A zero handle refers to no native object, so construction fails here instead of on
            // the first forwarded call.
            if (nativeRef == 0) {
                throw new RuntimeException("nativeRef is zero");
            }
            this.nativeRef = nativeRef;
        }

        public void destroy() {
            if (!destroyed.getAndSet(true)) {
                nativeDestroy(this.nativeRef);
            }
        }

        /**
         * Runs when the garbage collector reclaims an undestroyed proxy and releases its native
         * object; the flag prevents a second release.
         */
        protected void finalize() throws Throwable {
            destroy();
            super.finalize();
        }

        @Override
        public void enterConversation(String conversationID) {
            // This guard is checked only when the JVM runs with assertions enabled.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_enterConversation(this.nativeRef, conversationID);
        }

        private native void native_enterConversation(long _nativeRef, String conversationID);

        @Override
        public void leaveConversation() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_leaveConversation(this.nativeRef);
        }

        private native void native_leaveConversation(long _nativeRef);

        private native void nativeDestroy(long nativeRef);
    }
}
