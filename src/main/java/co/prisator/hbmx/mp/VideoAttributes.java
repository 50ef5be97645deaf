/*
 * Wraps a single xid string in a final field. toString prints it, and a null xid appears as the
 * text null.
 */
package co.prisator.hbmx.mp;

public final class VideoAttributes {
    final String mXid;

    public VideoAttributes(String xid) {
        mXid = xid;
    }

    public final String getXid() {
        return mXid;
    }

    @Override
    public final String toString() {
        return "VideoAttributes" +
                "{" +
                "mXid=" + mXid +
                "}";
    }
}
