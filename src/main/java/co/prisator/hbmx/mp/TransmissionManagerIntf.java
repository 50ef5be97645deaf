/*
 * Declares the operations for moving video and message data: registering callbacks, downloads,
 * video and message uploads, pausing, per-video cancellation, throttling, speed measurement and
 * setting the active conversation. The private CppProxy implements all of them. Each proxy method
 * asserts the proxy is not destroyed, then passes its stored nativeRef and its arguments unchanged
 * to a private native method of the same name with a native_ prefix. Apart from the value
 * measureTransmissionSpeed returns, results come back through the TxManagerCallbackIntf given to
 * setCallbacks and through the DownloadNotifyIntf or UploadNotifyIntf passed with each call. The
 * destroyed flag is the only Java state the methods share, and once destroy has run no other
 * method may be called.
 */
package co.prisator.hbmx.mp;

import co.prisator.hbmx.TransmissionMeasurement;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class TransmissionManagerIntf
{
    public abstract void setCallbacks(TxManagerCallbackIntf callbacks);

    public abstract void userNotified(MessageIntf msg, ReceiveScenario scenario);

    public abstract void newVideoAvailableForDownload(ConversationIntf conv);
    public abstract void download(DownloadRequest req, DownloadNotifyIntf callback);
    /**
     * The urls argument has the UploadUrls type that TxManagerCallbackIntf.postMessageUpload
     * returns, and answerBytes is a byte array handed over unchanged with the request.
     */
    public abstract void uploadVideo(UploadRequest req, UploadUrls urls, UploadService pipeline, byte[] answerBytes, UploadNotifyIntf callback);
    /**
     * Unlike uploadVideo, this takes no notify object, so any outcome has to come through the
     * callbacks set by setCallbacks; statusString is a byte array passed through as given.
     */
    public abstract void uploadMessage(UploadRequest req, byte[] statusString);
    public abstract void pauseForBackground();
    /**
     * The video is chosen by videoXid, and reason is one of the five TxCancelReason values, NONE
     * included.
     */
    public abstract void cancelOperationsForVideo(String videoXid, TxCancelReason reason);
    /**
     * TransmissionSpeed runs from FULLSPEED through LTE and THREEG down to NONE.
     */
    public abstract void setTransmissionThrottle(TransmissionSpeed throttle);

    public abstract TransmissionMeasurement measureTransmissionSpeed();
    public abstract void setActiveConversationID(String activeConversationXid);

    /**
     * Wraps a handle to a native implementation; no code in this class calls the private
     * constructor.
     */
    private static final class CppProxy extends TransmissionManagerIntf
    {
        /**
         * Opaque native handle, fixed for the proxy's life and passed as the first argument of
         * every native call; a zero value is refused in the constructor.
         */
        private final long nativeRef;
        /**
         * Flipped once by destroy; getAndSet means nativeDestroy runs at most once, even if
         * destroy is called twice or races with finalize.
         */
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
        /**
         * Runs when the collector reclaims the proxy and releases the native object if destroy was
         * never called explicitly; an earlier destroy makes this a no-op.
         */
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }
        public void setCallbacks(TxManagerCallbackIntf callbacks)
        {
            // Checked only when assertions are enabled; with them off, the call goes ahead with
            // nativeRef even after destroy. The same guard opens every forwarding method below.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setCallbacks(this.nativeRef, callbacks);
        }
        private native void native_setCallbacks(long _nativeRef, TxManagerCallbackIntf callbacks);
        public void userNotified(MessageIntf msg, ReceiveScenario scenario)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_userNotified(this.nativeRef, msg, scenario);
        }
        private native void native_userNotified(long _nativeRef, MessageIntf msg, ReceiveScenario scenario);
        public void newVideoAvailableForDownload(ConversationIntf conv)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_newVideoAvailableForDownload(this.nativeRef, conv);
        }
        private native void native_newVideoAvailableForDownload(long _nativeRef, ConversationIntf conv);
        public void download(DownloadRequest req, DownloadNotifyIntf callback)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_download(this.nativeRef, req, callback);
        }
        private native void native_download(long _nativeRef, DownloadRequest req, DownloadNotifyIntf callback);
        public void uploadVideo(UploadRequest req, UploadUrls urls, UploadService pipeline, byte[] answerBytes, UploadNotifyIntf callback)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_uploadVideo(this.nativeRef, req, urls, pipeline, answerBytes, callback);
        }
        private native void native_uploadVideo(long _nativeRef, UploadRequest req, UploadUrls urls, UploadService pipeline, byte[] answerBytes, UploadNotifyIntf callback);
        public void uploadMessage(UploadRequest req, byte[] statusString)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_uploadMessage(this.nativeRef, req, statusString);
        }
        private native void native_uploadMessage(long _nativeRef, UploadRequest req, byte[] statusString);
        public void pauseForBackground()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_pauseForBackground(this.nativeRef);
        }
        private native void native_pauseForBackground(long _nativeRef);
        public void cancelOperationsForVideo(String videoXid, TxCancelReason reason)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_cancelOperationsForVideo(this.nativeRef, videoXid, reason);
        }
        private native void native_cancelOperationsForVideo(long _nativeRef, String videoXid, TxCancelReason reason);
        public void setTransmissionThrottle(TransmissionSpeed throttle)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setTransmissionThrottle(this.nativeRef, throttle);
        }
        private native void native_setTransmissionThrottle(long _nativeRef, TransmissionSpeed throttle);
        public TransmissionMeasurement measureTransmissionSpeed()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Returns the TransmissionMeasurement built on the native side as is, with no check in
            // Java.
            return native_measureTransmissionSpeed(this.nativeRef);
        }
        private native TransmissionMeasurement native_measureTransmissionSpeed(long _nativeRef);
        public void setActiveConversationID(String activeConversationXid)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setActiveConversationID(this.nativeRef, activeConversationXid);
        }
        private native void native_setActiveConversationID(long _nativeRef, String activeConversationXid);
        private native void nativeDestroy(long nativeRef);
    }
}
