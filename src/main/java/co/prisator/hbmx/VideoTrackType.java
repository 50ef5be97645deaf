package co.prisator.hbmx;

/**
 * The track of an MP4 file that an encoded frame belongs to.
 */
public enum VideoTrackType {
    VIDEO,
    AUDIO;
}
