package co.prisator.hbmx;

/**
 * How a converted image is cropped; ORIGINAL keeps the source's frame.
 */
public enum CropType {
    ORIGINAL;
}
