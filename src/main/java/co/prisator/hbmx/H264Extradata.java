/*
 * Immutable pair of SPS and PPS byte arrays.
 */
package co.prisator.hbmx;

final public class H264Extradata {
    final byte[] mSps;
    final byte[] mPps;

    public H264Extradata(byte[] sps, byte[] pps) {
        this.mSps = sps;
        this.mPps = pps;
    }

    public final byte[] getSps() {
        return mSps;
    }

    public final byte[] getPps() {
        return mPps;
    }

    @Override
    public final String toString() {
        // Arrays print as type and identity hash, not contents, so two equal payloads look
        // different.
        return "H264Extradata{" +
                "mSps=" + mSps +
                ",mPps=" + mPps +
                "}";
    }
}
