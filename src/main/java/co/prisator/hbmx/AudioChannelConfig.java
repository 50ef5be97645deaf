package co.prisator.hbmx;

/**
 * Channel layout of an audio output: one channel or two.
 */
public enum AudioChannelConfig {
    MONO,
    STEREO;
}
