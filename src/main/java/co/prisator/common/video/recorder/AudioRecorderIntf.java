/*
 * Contract for an audio capture source: initialize, start, read into buffers, optionally dump
 * stale audio, stop, then release.
 */
package co.prisator.common.video.recorder;

import java.nio.ByteBuffer;

public interface AudioRecorderIntf {
    void initialize(int sampleRate, int channelConfig, int audioFormat) throws IllegalArgumentException;

    void startRecording();

    void stopRecording();

    int read(ByteBuffer buffer, int size) throws IllegalArgumentException, InterruptedException;

    void dump();

    void release();
}
