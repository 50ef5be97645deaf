/*
 * Declares a video player whose work happens in native code. The static create call takes a GL
 * view and a callback and returns an instance. The nested CppProxy implements each abstract method
 * by passing its stored native handle and the arguments to a matching native method. The methods
 * cover setup (progress listener, transmission, file), playback control, seeking, speed, audio
 * effect, repeat and status queries. A proxy owns one native handle, frees it at most once through
 * destroy or finalize, and asserts that it is still live before each forwarded call.
 */
package co.prisator.hbmx;

import co.prisator.hbmx.mp.DownloadRequest;
import co.prisator.hbmx.mp.MessageIntf;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class VideoPlayerIntf {
    public abstract void setProgressIntf(VideoPlayerProgressIntf progressIntf);
    public abstract void setTransmission(DownloadRequest downloadRequest, MessageIntf message, boolean wasUploaded);
    public abstract void setFile(String file);
    public abstract void preload();
    public abstract void play();
    public abstract void playFromBeginning();
    public abstract void pause();
    public abstract void stop();
    public abstract double getDuration();
    public abstract double getPosition();
    public abstract void setPosition(double position);
    public abstract void fastForward(boolean fastForward);
    public abstract void setAudioEffect(AudioEffect audioEffect);
    public abstract void setRepeat(boolean repeat);
    public abstract String getContentUrl();
    public abstract AudioEffect getAudioEffect();
    public abstract boolean isWaitingOnUpload();

    /**
     * Static native factory taking the GL view and the player callback; callers see only the
     * abstract methods of the returned object, never its native handle.
     */
    public static native VideoPlayerIntf create(GLViewIntf glView, VideoPlayerCallbackIntf videoPlayerCallback);

    /**
     * Java side of a native player object: it keeps no playback state of its own, and each
     * override only checks the destroyed flag and calls its native_ counterpart with nativeRef as
     * the first argument.
     */
    private static final class CppProxy extends VideoPlayerIntf
    {
        /**
         * Native handle fixed at construction; being final, a proxy can never be pointed at
         * another native object after it is built.
         */
        private final long nativeRef;
        /**
         * Atomic so that a direct destroy call and the finalizer thread, which can run at the same
         * time, agree on which one frees the handle.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle would be handed to every native call and to nativeDestroy, so
            // construction fails with a RuntimeException instead of producing a proxy with nothing
            // behind it.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void destroy()
        {
            // getAndSet returns the old value, so only the first caller sees false and frees; for
            // example, destroy() followed later by finalize() calls nativeDestroy once, and the
            // second pass does nothing.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        /**
         * Runs destroy when the collector finalizes a proxy whose owner never called it; the flag
         * stops a handle already freed by destroy from being freed again.
         */
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public void setProgressIntf(VideoPlayerProgressIntf progressIntf)
        {
            // Checked only when the JVM runs with assertions enabled; otherwise a call made after
            // destroy is not stopped here and goes on to native code. The same guard opens every
            // override below.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setProgressIntf(this.nativeRef, progressIntf);
        }
        private native void native_setProgressIntf(long _nativeRef, VideoPlayerProgressIntf progressIntf);

        @Override
        public void setTransmission(DownloadRequest downloadRequest, MessageIntf message, boolean wasUploaded)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // All three arguments, including the two Java objects themselves, go to native code
            // unchanged alongside the handle.
            native_setTransmission(this.nativeRef, downloadRequest, message, wasUploaded);
        }
        private native void native_setTransmission(long _nativeRef, DownloadRequest downloadRequest, MessageIntf message, boolean wasUploaded);

        @Override
        public void setFile(String file)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setFile(this.nativeRef, file);
        }
        private native void native_setFile(long _nativeRef, String file);

        @Override
        public void preload()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_preload(this.nativeRef);
        }
        private native void native_preload(long _nativeRef);

        @Override
        public void play()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_play(this.nativeRef);
        }
        private native void native_play(long _nativeRef);

        @Override
        public void playFromBeginning()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_playFromBeginning(this.nativeRef);
        }
        private native void native_playFromBeginning(long _nativeRef);

        @Override
        public void pause()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_pause(this.nativeRef);
        }
        private native void native_pause(long _nativeRef);

        @Override
        public void stop()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_stop(this.nativeRef);
        }
        private native void native_stop(long _nativeRef);

        @Override
        public double getDuration()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Returns the native value as is, with no caching or conversion on the Java side, so
            // each call crosses into native code; getPosition below works the same way.
            return native_getDuration(this.nativeRef);
        }
        private native double native_getDuration(long _nativeRef);

        @Override
        public double getPosition()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getPosition(this.nativeRef);
        }
        private native double native_getPosition(long _nativeRef);

        @Override
        public void setPosition(double position)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // No range check here, so any double, including a negative one or one past
            // getDuration, reaches native code.
            native_setPosition(this.nativeRef, position);
        }
        private native void native_setPosition(long _nativeRef, double position);

        @Override
        public void fastForward(boolean fastForward)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_fastForward(this.nativeRef, fastForward);
        }
        private native void native_fastForward(long _nativeRef, boolean fastForward);

        @Override
        public void setAudioEffect(AudioEffect audioEffect)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setAudioEffect(this.nativeRef, audioEffect);
        }
        private native void native_setAudioEffect(long _nativeRef, AudioEffect audioEffect);

        @Override
        public void setRepeat(boolean repeat)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setRepeat(this.nativeRef, repeat);
        }
        private native void native_setRepeat(long _nativeRef, boolean repeat);

        @Override
        public String getContentUrl()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getContentUrl(this.nativeRef);
        }
        private native String native_getContentUrl(long _nativeRef);

        @Override
        public AudioEffect getAudioEffect()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getAudioEffect(this.nativeRef);
        }
        private native AudioEffect native_getAudioEffect(long _nativeRef);

        @Override
        public boolean isWaitingOnUpload()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_isWaitingOnUpload(this.nativeRef);
        }
        private native boolean native_isWaitingOnUpload(long _nativeRef);
    }
}
