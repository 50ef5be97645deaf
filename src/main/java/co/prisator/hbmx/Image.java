/*
 * Immutable holder of raw pixel bytes with their width, height and colour layout.
 */
package co.prisator.hbmx;

final public class Image {
    final byte[] mBuffer;
    final int mWidth;
    final int mHeight;
    final ColorFormat mColorFormat;

    /**
     * Stores values as given. Nothing checks that the buffer length fits the width, height and
     * format.
     */
    public Image(byte[] buffer, int width, int height, ColorFormat color_format) {
        this.mBuffer = buffer;
        this.mWidth = width;
        this.mHeight = height;
        this.mColorFormat = color_format;
    }

    public final byte[] getBuffer() {
        return mBuffer;
    }

    public final int getWidth() {
        return mWidth;
    }

    public final int getHeight() {
        return mHeight;
    }

    public final ColorFormat getColorFormat() {
        return mColorFormat;
    }

    @Override
    public final String toString() {
        // Prints the buffer as an array identity, not its contents.
        return "Image{" +
                "mBuffer=" + mBuffer +
                ",mWidth=" + mWidth +
                ",mHeight=" + mHeight +
                ",mColorFormat=" + mColorFormat +
                "}";
    }
}
