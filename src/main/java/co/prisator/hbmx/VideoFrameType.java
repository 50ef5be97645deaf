package co.prisator.hbmx;

/**
 * Kind of a decoded video frame; the Java side names no kind, the native core hands them over.
 */
public enum VideoFrameType {
}
