package co.prisator.common.video.recorder;

import co.prisator.common.video.codec.Codec;

interface FrameSource {
    /**
     * Callers run prepareForCamera on the session queue and the loop methods on the encoder
     * thread, in the order pre, encode until false, post.
     */
    Codec getVideoEncoder();

    /**
     * Called on the recording session queue
     */
    void prepareForCamera();

    /**
     * Called on the video encoder thread just before entering the frame loop
     */
    void preEncoderLoop();

    /**
     * The frame loop - called until it returns false.
     */
    boolean encodeFrame() throws InterruptedException;

    /**
     * Called on the video encoder thread just after the frame loop exits
     */
    void postEncoderLoop();
}
