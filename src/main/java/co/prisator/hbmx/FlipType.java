package co.prisator.hbmx;

/**
 * Lists the axes an image can be mirrored on.
 */
public enum FlipType {
    NONE,
    HORIZONTAL,
    VERTICAL;
}
