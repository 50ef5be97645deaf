/*
 * Wraps a native API client. It covers blocked users, muted conversations, share links, emotes,
 * seen markers, video, thumbnail and icon URLs, trace-log upload and arbitrary requests by path
 * and method. Each abstract method has a matching private native method in the nested proxy, which
 * adds the native handle and returns the native result unchanged, so no Java logic sits between
 * caller and native code. Results come in three shapes: a Status, a response object or string, or
 * nothing at all for void methods. setCallbacks registers the object that receives
 * onApiTokenCreated.
 */
package co.prisator.hbmx.mp;

import co.prisator.hbmx.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class RestApiIntf {

    /**
     * Block and mute changes report their outcome as a co.prisator.hbmx.Status; the matching
     * getters return a response object instead.
     */
    public abstract Status addBlockedUser(String contactId);

    public abstract Status addMutedConversation(String conversationId);

    public abstract String browserFingerprintURL();

    /**
     * Takes an InviteSource and a conversation ID and returns the status, share ID, link and
     * message together in one ShareLinkResponse.
     */
    public abstract ShareLinkResponse createShareLink(InviteSource inviteSource, String conversationID);

    /**
     * Sends a request with the given method, headers and raw body bytes to any path. The
     * asynchronous flag goes to native code, and a GenericApiResponse is returned whatever the
     * flag's value.
     */
    public abstract GenericApiResponse execGenericRequest(String path, String method, HashMap<String  , String> headers, byte[] body, boolean asynchronous);

    /**
     * Takes the same inputs as execGenericRequest but returns nothing, so no response reaches the
     * caller.
     */
    public abstract void execRetryableRequest(String path, String method, HashMap<String  , String> headers, byte[] body, boolean async);

    public abstract BlockedUsersResponse getBlockedUsers();

    public abstract MutedConversationsResponse getMutedConversations();

    /**
     * All filter arguments, including limit, reach native code unchecked; a zero or negative limit
     * arrives as is.
     */
    public abstract ArrayList<String> getSmsTestNumbers(String emulatorPortPrefix, String defaultNumber, boolean includeTollFree, boolean includeOphoneNumbers, int limit, String filterNumber);

    /**
     * Takes no arguments and returns nothing; its whole effect happens in native code.
     */
    public abstract void greenLightGo();

    public abstract String iconUrlForImageID(String imageID);

    public abstract void markMessageAsSeen(String videoId, String contactId);

    /**
     * Returns nothing, so the caller learns nothing here about whether the share ID was redeemed.
     */
    public abstract void redeemShareLink(String shareId);

    public abstract Status removeBlockedUser(String contactId);

    public abstract Status removeMutedConversation(String conversationId);

    /**
     * eventTimestamp is a double, so fractional parts survive the call.
     */
    public abstract void sendEmote(String videoId, String watchedId, String eventType, double eventTimestamp);

    /**
     * The log bytes are passed as given; the caller must supply a contentType that matches them.
     */
    public abstract GenericApiResponse sendTraceLogs(String contentType, byte[] logMessage, long timeoutSeconds);

    public abstract void setCallbacks(RestApiCallbackIntf callbacks);

    /**
     * The URL builders map an ID to a String computed in native code; nothing here caches or
     * checks the result.
     */
    public abstract String thumbUrlForVideoID(String videoID);

    public abstract String videoUrlForVideoID(String videoID);

    /**
     * Java side of a native API client: it holds the native handle and pairs each abstract method
     * with a private native method that takes the handle first.
     */
    private static final class CppProxy
            extends RestApiIntf {

        /**
         * Set once in the constructor and prepended to every native call.
         */
        private final long nativeRef;
        /**
         * Flipped by the first destroy, so the native object is released at most once.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef) {
            // A zero handle would leave every forwarded call pointing at no native object, so
            // construction fails at once.
            if (nativeRef == 0) {
                throw new RuntimeException("nativeRef is zero");
            }
            this.nativeRef = nativeRef;
        }

        public void destroy() {
            // getAndSet returns the old value, so only the first caller, whether destroy or
            // finalize, reaches nativeDestroy.
            if (!destroyed.getAndSet(true)) {
                nativeDestroy(this.nativeRef);
            }
        }

        /**
         * Runs at garbage collection and releases the native object if destroy was never called.
         */
        protected void finalize() throws Throwable {
            destroy();
            super.finalize();
        }

        @Override
        public void setCallbacks(RestApiCallbackIntf callbacks) {
            // Checked only under enabled assertions; every forwarding method below starts with the
            // same guard before using the handle.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setCallbacks(this.nativeRef, callbacks);
        }

        private native void native_setCallbacks(long _nativeRef, RestApiCallbackIntf callbacks);

        @Override
        public void greenLightGo() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_greenLightGo(this.nativeRef);
        }

        private native void native_greenLightGo(long _nativeRef);

        @Override
        public void sendEmote(String videoId, String watchedId, String eventType, double eventTimestamp) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_sendEmote(this.nativeRef, videoId, watchedId, eventType, eventTimestamp);
        }

        private native void native_sendEmote(long _nativeRef, String videoId, String watchedId, String eventType, double eventTimestamp);

        @Override
        public void markMessageAsSeen(String videoId, String contactId) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_markMessageAsSeen(this.nativeRef, videoId, contactId);
        }

        private native void native_markMessageAsSeen(long _nativeRef, String videoId, String contactId);

        @Override
        public Status addBlockedUser(String contactId) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The Status comes straight from native code; this method neither inspects nor
            // converts it.
            return native_addBlockedUser(this.nativeRef, contactId);
        }

        private native Status native_addBlockedUser(long _nativeRef, String contactId);

        @Override
        public Status removeBlockedUser(String contactId) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_removeBlockedUser(this.nativeRef, contactId);
        }

        private native Status native_removeBlockedUser(long _nativeRef, String contactId);

        @Override
        public BlockedUsersResponse getBlockedUsers() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The whole response object is built in native code; the proxy only hands it back.
            return native_getBlockedUsers(this.nativeRef);
        }

        private native BlockedUsersResponse native_getBlockedUsers(long _nativeRef);

        @Override
        public Status addMutedConversation(String conversationId) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_addMutedConversation(this.nativeRef, conversationId);
        }

        private native Status native_addMutedConversation(long _nativeRef, String conversationId);

        @Override
        public Status removeMutedConversation(String conversationId) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_removeMutedConversation(this.nativeRef, conversationId);
        }

        private native Status native_removeMutedConversation(long _nativeRef, String conversationId);

        @Override
        public MutedConversationsResponse getMutedConversations() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getMutedConversations(this.nativeRef);
        }

        private native MutedConversationsResponse native_getMutedConversations(long _nativeRef);

        @Override
        public ShareLinkResponse createShareLink(InviteSource inviteSource, String conversationID) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // inviteSource and conversationID go through unchanged, and the returned
            // ShareLinkResponse carries the status along with the link fields.
            return native_createShareLink(this.nativeRef, inviteSource, conversationID);
        }

        private native ShareLinkResponse native_createShareLink(long _nativeRef, InviteSource inviteSource, String conversationID);

        @Override
        public void redeemShareLink(String shareId) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_redeemShareLink(this.nativeRef, shareId);
        }

        private native void native_redeemShareLink(long _nativeRef, String shareId);

        @Override
        public ArrayList<String> getSmsTestNumbers(String emulatorPortPrefix, String defaultNumber, boolean includeTollFree, boolean includeOphoneNumbers, int limit, String filterNumber) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Six arguments pass through in the same order; the returned list is whatever native
            // code creates.
            return native_getSmsTestNumbers(this.nativeRef, emulatorPortPrefix, defaultNumber, includeTollFree, includeOphoneNumbers, limit, filterNumber);
        }

        private native ArrayList<String> native_getSmsTestNumbers(long _nativeRef, String emulatorPortPrefix, String defaultNumber, boolean includeTollFree, boolean includeOphoneNumbers, int limit, String filterNumber);

        @Override
        public String thumbUrlForVideoID(String videoID) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Each URL getter returns the native String directly, with no null check.
            return native_thumbUrlForVideoID(this.nativeRef, videoID);
        }

        private native String native_thumbUrlForVideoID(long _nativeRef, String videoID);

        @Override
        public String videoUrlForVideoID(String videoID) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_videoUrlForVideoID(this.nativeRef, videoID);
        }

        private native String native_videoUrlForVideoID(long _nativeRef, String videoID);

        @Override
        public String iconUrlForImageID(String imageID) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_iconUrlForImageID(this.nativeRef, imageID);
        }

        private native String native_iconUrlForImageID(long _nativeRef, String imageID);

        @Override
        public String browserFingerprintURL() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_browserFingerprintURL(this.nativeRef);
        }

        private native String native_browserFingerprintURL(long _nativeRef);

        @Override
        public GenericApiResponse sendTraceLogs(String contentType, byte[] logMessage, long timeoutSeconds) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // timeoutSeconds is passed as a long, unchanged.
            return native_sendTraceLogs(this.nativeRef, contentType, logMessage, timeoutSeconds);
        }

        private native GenericApiResponse native_sendTraceLogs(long _nativeRef, String contentType, byte[] logMessage, long timeoutSeconds);

        @Override
        public GenericApiResponse execGenericRequest(String path, String method, HashMap<String  , String> headers, byte[] body, boolean asynchronous) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The asynchronous flag is passed along, and the method still waits for native code to
            // return a GenericApiResponse.
            return native_execGenericRequest(this.nativeRef, path, method, headers, body, asynchronous);
        }

        private native GenericApiResponse native_execGenericRequest(long _nativeRef, String path, String method, HashMap<String  , String> headers, byte[] body, boolean asynchronous);

        @Override
        public void execRetryableRequest(String path, String method, HashMap<String  , String> headers, byte[] body, boolean async) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Same forwarding as execGenericRequest except that nothing comes back.
            native_execRetryableRequest(this.nativeRef, path, method, headers, body, async);
        }

        private native void native_execRetryableRequest(long _nativeRef, String path, String method, HashMap<String  , String> headers, byte[] body, boolean async);

        /**
         * Within this class only destroy calls this, behind the destroyed flag.
         */
        private native void nativeDestroy(long nativeRef);
    }
}
