/*
 * Holds one video frame: up to three byte-array planes, the track and frame type, an int of flags,
 * a long presentation timestamp and an int duration, all set once in the constructor and read
 * through getters; toString prints each field.
 */
package co.prisator.hbmx;

public final class VideoFrame {
    public static final int FRAME_FLAG_DISCARD = 1;
    /**
     * The plane arrays are kept as given, not copied, and the getters return those same arrays, so
     * writes into them change this frame's data.
     */
    final byte[] mPlane0;
    final byte[] mPlane1;
    final byte[] mPlane2;
    final VideoTrackType mTrack;
    final VideoFrameType mType;
    final int mFlags;
    final long mPts;
    final int mDuration;

    public VideoFrame(byte[] mPlane0, byte[] mPlane1, byte[] mPlane2, VideoTrackType mTrack, VideoFrameType mType, int mFlags, long mPts, int mDuration) {
        this.mPlane0 = mPlane0;
        this.mPlane1 = mPlane1;
        this.mPlane2 = mPlane2;
        this.mTrack = mTrack;
        this.mType = mType;
        this.mFlags = mFlags;
        this.mPts = mPts;
        this.mDuration = mDuration;
    }

    public final byte[] getPlane0() {
        return mPlane0;
    }

    public final byte[] getPlane1() {
        return mPlane1;
    }

    public final byte[] getPlane2() {
        return mPlane2;
    }

    public final VideoTrackType getTrack() {
        return mTrack;
    }

    public final VideoFrameType getType() {
        return mType;
    }

    public final int getFlags() {
        return mFlags;
    }

    public final long getPts() {
        return mPts;
    }

    public final int getDuration() {
        return mDuration;
    }

    @Override
    public final String toString() {
        // Arrays concatenated into a string print as type and identity hash, not as their bytes,
        // so this output does not show plane contents.
        return  "VideoFrame{" +
                "mPlane0=" + mPlane0 + "," +
                "mPlane1=" + mPlane1 + "," +
                "mPlane2=" + mPlane2 + "," +
                "mTrack=" + mTrack + "," +
                "mType=" + mType + "," +
                "mFlags=" + mFlags + "," +
                "mPts=" + mPts + "," +
                "mDuration=" + mDuration +
                "}";
    }
}
