/*
 * Loads archived messages for one conversation through native code. The static native factory
 * createForConversation takes a conversation xid and returns an instance, and each
 * loadMoreMessages call returns an ArrayList of ArchiveMessage built on the native side. CppProxy
 * forwards that call with its native handle and releases the handle once, through destroy or
 * finalize.
 */
package co.prisator.hbmx.mp;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ConversationArchiveIntf {
    public static native ConversationArchiveIntf createForConversation(String conversationXid);
    public abstract ArrayList<ArchiveMessage> loadMoreMessages();
    private static final class CppProxy extends ConversationArchiveIntf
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
            // Only the first of destroy or finalize sees false here and frees the native object.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            destroy();
            super.finalize();
        }
        @Override
        public ArrayList<ArchiveMessage> loadMoreMessages()
        {
            // Checked only when assertions are enabled. The native call then receives nativeRef as
            // its first argument.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_loadMoreMessages(this.nativeRef);
        }
        private native ArrayList<ArchiveMessage> native_loadMoreMessages(long _nativeRef);
        private native void nativeDestroy(long _nativeRef);
    }
}
