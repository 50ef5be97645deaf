/*
 * The sizes and rates a recording is made with: video width and height (landscape, as the camera
 * delivers frames; the recorder swaps them for the portrait encoder surface), frame rate and bit
 * rate, and the AAC sample rate and bit rate. CodecFactory builds the encoder formats from it and
 * stores its values in the cached codec options, so a changed profile forces a new codec probe.
 */
package co.prisator.common.video;

public class VideoQualityProfile {
    /**
     * The profile of the main version: 640x480 H.264 at 30 fps and 1 Mbit/s, mono AAC at 44.1 kHz
     * and 64 kbit/s.
     */
    public static final VideoQualityProfile CURRENT_MP = new VideoQualityProfile(640, 480, 30, 1000000, 44100, 64000);

    private final int _videoWidth;
    private final int _videoHeight;
    private final int _videoFrameRate;
    private final int _videoBitRate;
    private final int _audioSampleRate;
    private final int _audioBitRate;

    public VideoQualityProfile(int videoWidth, int videoHeight, int videoFrameRate, int videoBitRate,
                               int audioSampleRate, int audioBitRate) {
        _videoWidth = videoWidth;
        _videoHeight = videoHeight;
        _videoFrameRate = videoFrameRate;
        _videoBitRate = videoBitRate;
        _audioSampleRate = audioSampleRate;
        _audioBitRate = audioBitRate;
    }

    public int getVideoWidth() {
        return _videoWidth;
    }

    public int getVideoHeight() {
        return _videoHeight;
    }

    public int getVideoFrameRate() {
        return _videoFrameRate;
    }

    public int getVideoBitRate() {
        return _videoBitRate;
    }

    public int getAudioSampleRate() {
        return _audioSampleRate;
    }

    public int getAudioBitRate() {
        return _audioBitRate;
    }
}
