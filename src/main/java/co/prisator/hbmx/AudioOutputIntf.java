/*
 * Declares an audio output that reports its format and latency, plays from a frame provider and
 * can be stopped.
 */
package co.prisator.hbmx;

public interface AudioOutputIntf {
    AudioChannelConfig getChannelConfig();

    long getPlaybackLatencyUs();

    int getSampleRate();

    Status setPlaybackFrameProvider(
            AudioFrameProvider provider,
            AudioSettings newAudioSettings);

    void stopPlayback();
}
