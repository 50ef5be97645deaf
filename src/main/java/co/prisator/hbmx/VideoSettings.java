/*
 * Holds a fixed set of video parameters: size, bit rate, frame rate, color format and rotation.
 * All six fields are final and set once by the constructor, the getters return them unchanged, and
 * toString prints every one of them.
 */
package co.prisator.hbmx;

public final class VideoSettings {
    /*package*/ final int mWidth;
    /*package*/ final int mHeight;
    /*package*/ final int mBitRate;
    /*package*/ final int mFrameRate;
    /*package*/ final ColorFormat mColorFormat;
    /*package*/ final Rotation mRotation;

    /**
     * No values are checked: zero or negative sizes and rates, and a null colorFormat or rotation,
     * are stored exactly as given.
     */
    public VideoSettings(int width,
                         int height,
                         int bitRate,
                         int frameRate,
                         ColorFormat colorFormat,
                         Rotation rotation) {
        this.mWidth = width;
        this.mHeight = height;
        this.mBitRate = bitRate;
        this.mFrameRate = frameRate;
        this.mColorFormat = colorFormat;
        this.mRotation = rotation;
    }

    public final int getWidth() {
        return mWidth;
    }
    public final int getHeight() {
        return mHeight;
    }
    public final int getBitRate() {
        return mBitRate;
    }
    public final int getFrameRate() {
        return mFrameRate;
    }
    public final ColorFormat getColorFormat() {
        return mColorFormat;
    }
    public final Rotation getRotation() {
        return mRotation;
    }

    @Override
    public final String toString() {
        // For example, 640 by 480 at 30 fps gives text starting
        // VideoSettings{mWidth=640,mHeight=480, followed by the rest; a null color format or
        // rotation prints as null.
        StringBuilder sb = new StringBuilder("VideoSettings{");
        sb.append("mWidth=").append(mWidth).append(',');
        sb.append("mHeight=").append(mHeight).append(',');
        sb.append("mBitRate=").append(mBitRate).append(',');
        sb.append("mFrameRate=").append(mFrameRate).append(',');
        sb.append("mColorFormat=").append(mColorFormat).append(',');
        sb.append("mRotation=").append(mRotation);
        sb.append("}");
        return sb.toString();
    }
}
