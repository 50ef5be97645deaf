/*
 * Lists the pixel layouts an image or video stream can use.
 */
package co.prisator.hbmx;

public enum ColorFormat {
    NONE,
    RGB8BIT,
    RGB16BIT,
    RGB24BIT,
    BGRA32BIT,
    ARGB32BIT,
    YUV420PLANAR,
    YUV420PLANARJPEG,
    NV12,
    NV21;
}
