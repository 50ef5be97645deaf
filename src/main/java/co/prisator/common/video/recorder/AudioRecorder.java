/*
 * Captures audio from the camcorder source through AudioRecord. initialize must run first, since
 * startRecording and read use the recorder without checking for it, while stopRecording, dump and
 * release skip their work when it is absent.
 */
package co.prisator.common.video.recorder;

import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioRecorder implements AudioRecorderIntf {
    private static final Logger Log = LoggerFactory.getLogger(AudioRecorder.class);

    private AudioRecord _record;
    private int _bufferSize;

    @Override
    public void initialize(int sampleRate, int channelConfig, int audioFormat) throws IllegalArgumentException {
        // The recorder's buffer is ten times the platform minimum, giving room for samples to
        // accumulate between reads.
        _bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat) * 10;
        _record = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER,
                sampleRate,
                channelConfig,
                audioFormat,
                _bufferSize);
        // The constructor can return a recorder that is not usable, so that case is turned into
        // the exception the interface declares.
        if (_record.getState() != AudioRecord.STATE_INITIALIZED) {
            throw new IllegalArgumentException("Audio recorder failed to initialize");
        }
    }

    public static int getMinBufferSize(int sampleRate, int channelConfig, int audioFormat) {
        return AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
    }

    @Override
    public void startRecording() {
        _record.startRecording();
    }

    @Override
    public void stopRecording() {
        if (_record != null) {
            _record.stop();
        }
    }

    @Override
    public int read(ByteBuffer audioBuffer, int size) throws IllegalArgumentException {
        // Returns the count of bytes read; negative results other than the two checked below are
        // returned as they are.
        int readSize = _record.read(audioBuffer, size);

        // Both ERROR_INVALID_OPERATION and ERROR_BAD_VALUE are pretty serious issues that need to handled appropriately.
        // Throw an exception.
        if (readSize == AudioRecord.ERROR_INVALID_OPERATION || readSize == AudioRecord.ERROR_BAD_VALUE) {
            throw new IllegalArgumentException("Failed to read from audio pipe: " + readSize);
        }
        return readSize;
    }

    @Override
    public void dump() {
        if (_record != null) {
            // Reads up to one full buffer into a throwaway array and discards it, clearing out
            // audio captured before the caller wants it.
            byte[] buffer = new byte[_bufferSize];
            _record.read(buffer, 0, buffer.length);
        }
    }

    @Override
    public void release() {
        if (_record != null) {
            _record.release();
        }
    }
}
