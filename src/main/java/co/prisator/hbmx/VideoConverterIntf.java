/*
 * Java side of a native media converter: create binds an input path and an output path to a native
 * object, and each abstract operation works on those files and returns a Status. The private
 * CppProxy implements every operation the same way: it asserts it has not been destroyed, then
 * forwards all arguments together with its stored handle to a matching native method and returns
 * that method's Status unchanged. The native object is freed at most once, through destroy or
 * finalize, with an AtomicBoolean that makes repeated calls harmless.
 */
package co.prisator.hbmx;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Callers get instances only from create; the proxy subclass is private, so its destroy method is
 * reachable from this class only.
 */
public abstract class VideoConverterIntf {
    /**
     * @param inputPath  path of the input file
     * @param outputPath path of the output file
     */
    public static native VideoConverterIntf create(
            String inputPath,
            String outputPath);

    /**
     * Converts the input video to a standard MP4.
     */
    public abstract Status convertToStandardMp4();

    /**
     * Adds a watermark to the video.
     */
    public abstract Status addWatermarkToVideo(
            Image watermarkImage,
            int videoWidth,
            int videoHeight,
            int paddingSide,
            int paddingBot);

    /**
     * Adds a watermark to the animated GIF.
     */
    public abstract Status addWatermarkToAnimatedGif(
            Image watermarkImage,
            int videoWidth,
            int videoHeight,
            int paddingSide,
            int paddingBot);

    /**
     * Extracts a thumbnail from an animated GIF.
     */
    public abstract Status extractThumbFromAnimatedGif();

    /**
     * Convert a video into animated GIF.
     *
     * @param targetDurationMs Target video time in milliseconds.
     * @param cropType Video crop type.
     * @param frameRate Frame rate of the animated GIF.
     * @param bestSize Size heuristic for the animated GIF.
     */
    public abstract Status convertToAnimatedGif(
            int targetDurationMs,
            CropType cropType,
            int frameRate,
            int bestSize);

    /**
     * Applies an audio post-process effect.
     */
    public abstract Status applyAudioEffect(
            AudioEffect audioEffect);

    /**
     * Applies an audio post-process effect while converting to MP4 audio.
     */
    public abstract Status convertToMp4AudioWithEffect(
            AudioEffect audioEffect);

    /**
     * Each operation passes its arguments through as given; checking or adjusting them is left
     * entirely to the native side.
     */
    private static final class CppProxy extends VideoConverterIntf
    {
        /**
         * Handle to the native converter, nonzero by the constructor's check, passed first to
         * every native call.
         */
        private final long nativeRef;
        /**
         * Set to true once, by the first destroy call, and never reset.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle from the native side is refused here, so no proxy is ever built around
            // it.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy()
        {
            // Only the call that flips the flag from false sees false and frees the native object;
            // later calls do nothing.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        /**
         * Called by the garbage collector; if destroy already ran, the flag makes this call free
         * nothing.
         */
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public Status convertToStandardMp4()
        {
            // Checked only when assertions are enabled; the Status comes straight back from native
            // code.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_convertToStandardMp4(this.nativeRef);
        }
        private native Status native_convertToStandardMp4(
                long _nativeRef);

        @Override
        public Status addWatermarkToVideo(
                Image watermarkImage,
                int videoWidth,
                int videoHeight,
                int paddingSide,
                int paddingBot)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Width, height and the two padding values are forwarded unchanged with the watermark
            // image.
            return native_addWatermarkToVideo(this.nativeRef, watermarkImage, videoWidth, videoHeight, paddingSide, paddingBot);
        }
        private native Status native_addWatermarkToVideo(
                long _nativeRef,
                Image watermarkImage,
                int videoWidth,
                int videoHeight,
                int paddingSide,
                int paddingBot);

        @Override
        public Status addWatermarkToAnimatedGif(
                Image watermarkImage,
                int videoWidth,
                int videoHeight,
                int paddingSide,
                int paddingBot)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Same arguments and order as the video watermark call, sent to a separate native
            // method for GIF input.
            return native_addWatermarkToAnimatedGif(this.nativeRef, watermarkImage, videoWidth, videoHeight, paddingSide, paddingBot);
        }
        private native Status native_addWatermarkToAnimatedGif(
                long _nativeRef,
                Image watermarkImage,
                int videoWidth,
                int videoHeight,
                int paddingSide,
                int paddingBot);

        @Override
        public Status extractThumbFromAnimatedGif()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Takes no argument besides the handle; it works on the paths given to create.
            return native_extractThumbFromAnimatedGif(this.nativeRef);
        }
        private native Status native_extractThumbFromAnimatedGif(
                long _nativeRef);

        @Override
        public Status convertToAnimatedGif(
                int targetDurationMs,
                CropType cropType,
                int frameRate,
                int bestSize)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Duration in milliseconds, crop type, frame rate and size hint reach native code in
            // the same order as declared.
            return native_convertToAnimatedGif(this.nativeRef, targetDurationMs, cropType, frameRate, bestSize);
        }
        private native Status native_convertToAnimatedGif(
                long _nativeRef,
                int targetDurationMs,
                CropType cropType,
                int frameRate,
                int bestSize);

        @Override
        public Status applyAudioEffect(
                AudioEffect audioEffect)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The effect value is passed through and the native Status is returned unchanged.
            return native_applyAudioEffect(this.nativeRef, audioEffect);
        }
        private native Status native_applyAudioEffect(
                long _nativeRef,
                AudioEffect audioEffect);

        @Override
        public Status convertToMp4AudioWithEffect(
                AudioEffect audioEffect)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Same effect argument as applyAudioEffect, sent to a separate native method.
            return native_convertToMp4AudioWithEffect(this.nativeRef, audioEffect);
        }
        private native Status native_convertToMp4AudioWithEffect(
                long _nativeRef,
                AudioEffect audioEffect);

        /**
         * Frees the native converter; destroy is its only caller.
         */
        private native void nativeDestroy(long _nativeRef);
    }
}
