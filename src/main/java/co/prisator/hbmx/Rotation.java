package co.prisator.hbmx;

/**
 * Clockwise rotation of a video frame, in steps of 90 degrees.
 */
public enum Rotation {
    ROTATE0,
    ROTATE90,
    ROTATE180,
    ROTATE270;
}
