/*
 * Plays 16-bit PCM audio on Android by pulling frames from a provider on a dedicated thread and
 * writing them to a streaming AudioTrack. setPlaybackFrameProvider configures and starts the
 * track, estimates output latency and launches that thread. stopPlayback sets the shared volatile
 * _complete flag and joins the thread, which then stops and releases the track itself.
 * getChannelConfig and getSampleRate read the stored settings, so setPlaybackFrameProvider must
 * run first.
 */
package co.prisator.hbmx;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlatformAudioOutput implements AudioOutputIntf {
    private static final Logger Log = LoggerFactory.getLogger(PlatformAudioOutput.class);
    /**
     * Multiplies the platform's minimum buffer size; a reported minimum of 4000 bytes gives a
     * 20000-byte track buffer.
     */
    private static int FRAMES_TO_BUFFER = 5;
    /**
     * Sample count asked of the provider per call; whatever byte array comes back is written
     * whole, regardless of its length.
     */
    static int FRAME_SAMPLE_COUNT = 1024;
    /**
     * Volatile so the play thread sees the stop request made by stopPlayback on another thread.
     */
    volatile boolean _complete;
    AudioFrameProvider _provider;
    AudioTrack _audioTrack;
    private AudioSettings _settings;
    private Thread _playThread;
    private long _playbackLatencyUs;

    @Override
    public Status setPlaybackFrameProvider(AudioFrameProvider provider, AudioSettings settings)
    {
        _provider = provider;
        _settings = settings;

        _complete = false;

        // Any channel count other than 2 falls back to mono.
        int channelConfig = settings.getChannelCount() == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        int minBufferSize = AudioTrack.getMinBufferSize(settings.getSampleRate(), channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        try
        {
            _audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    settings.getSampleRate(),
                    channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT,
                    minBufferSize * FRAMES_TO_BUFFER,
                    AudioTrack.MODE_STREAM);
            _audioTrack.play();
        }
        catch (Exception e)
        {
            Log.error("Unable to configure audio track", e);
            // The constructor may have succeeded before play() threw, so a half-started track is
            // released here rather than leaked.
            if (_audioTrack != null) {
                _audioTrack.release();
                _audioTrack = null;
            }
            // The returned Status records the file and line of the exception's top stack frame.
            StackTraceElement stackTraceElement = e.getStackTrace()[0];
            return new Status(ErrorCode.AUDIOTRACK_ERROR, e.getLocalizedMessage(),
                    stackTraceElement.getFileName(),
                    stackTraceElement.getLineNumber(),
                    new HashMap<>());
        }

        // ballpark of default latency number (250ms)
        _playbackLatencyUs = 250000;
        try {
            // Looked up reflectively; if the method is absent, NoSuchMethodException leaves the
            // 250 ms default in place.
            Method getLatency = AudioTrack.class.getMethod("getLatency", (Class<?>[])null);
            if (getLatency != null) {
                try {
                    // The value is taken as milliseconds and converted to microseconds, with
                    // negatives clamped to 0; 120 becomes 120000, while anything over 5 s becomes
                    // 0 rather than the default.
                    long latency = Math.max(
                            ((Integer)getLatency.invoke(_audioTrack, (Object[])null)).intValue() * 1000L,
                            0);
                    // sanity check: ignore value if latency is more than 5sec.
                    if (latency > 5000000L) {
                        latency = 0;
                    }
                    _playbackLatencyUs = latency;
                } catch (Exception ignored) {
                }
            }
        } catch (NoSuchMethodException ignored) {
        }

        _playThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // In stream mode write blocks until the track accepts the data, which paces the
                // loop; a null frame is skipped and the provider is asked again immediately.
                while (!_complete) {
                    byte[] samples = _provider.provideAudioFrame(FRAME_SAMPLE_COUNT);
                    if (samples != null) {
                        _audioTrack.write(samples, 0, samples.length);
                    }
                }

                // Stopping is skipped for a track that never initialized or is already stopped,
                // since stop() on an uninitialized track throws IllegalStateException.
                if (_audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED &&
                        _audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                    _audioTrack.stop();
                }
                _audioTrack.release();
                _audioTrack = null;
            }
        });
        _playThread.start();
        // Null signals success; only the track-setup failure path returns a Status.
        return null;
    }

    @Override
    public AudioChannelConfig getChannelConfig()
    {
        return _settings.getChannelCount() == 2 ? AudioChannelConfig.STEREO : AudioChannelConfig.MONO;
    }

    @Override
    public long getPlaybackLatencyUs() {
        return _playbackLatencyUs;
    }

    @Override
    public int getSampleRate()
    {
        return _settings.getSampleRate();
    }

    @Override
    public void stopPlayback()
    {
        // Does nothing if setup failed or the play thread has already released and cleared the
        // track, so a second call returns at once.
        if (_audioTrack != null) {
            _complete = true;
            try {
                _playThread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see the interruption.
                Thread.currentThread().interrupt();
            }
        }
    }

}
