/*
 * Holds a message's xid, creation time, duration, last play location, and its deleted, viewed and
 * live flags. They are set in the constructor and read through getters. MessageIntf.getAttributes
 * returns this type, and MessageIntf.commit takes it along with the set of MessageFields that
 * changed.
 */
package co.prisator.hbmx.mp;

public final class MessageAttributes {
    /**
     * Each of the seven fields has a MessageFields constant of matching name, so a commit can mark
     * any subset of them as changed.
     */
    final String mXid;

    final long mCreatedAt;

    /**
     * Duration and last play location are floats, while the creation time is a long.
     */
    final float mDuration;

    final float mLastPlayLocation;

    final boolean mDeleted;

    final boolean mViewed;

    final boolean mLive;

    public MessageAttributes(String mXid,
                             long mCreatedAt,
                             float mDuration,
                             float mLastPlayLocation,
                             boolean mDeleted,
                             boolean mViewed,
                             boolean mLive) {
        this.mXid = mXid;
        this.mCreatedAt = mCreatedAt;
        this.mDuration = mDuration;
        this.mLastPlayLocation = mLastPlayLocation;
        this.mDeleted = mDeleted;
        this.mViewed = mViewed;
        this.mLive = mLive;
    }

    public final String getXid() {
        return mXid;
    }

    public final long getCreatedAt() {
        return mCreatedAt;
    }

    public final float getDuration() {
        return mDuration;
    }

    public final float getLastPlayLocation() {
        return mLastPlayLocation;
    }

    public final boolean getDeleted() {
        return mDeleted;
    }

    public final boolean getViewed() {
        return mViewed;
    }

    public final boolean getLive() {
        return mLive;
    }

    @Override
    public final String toString() {
        return "MessageAttributes{" +
                "mXid=" + mXid +
                ",mCreatedAt=" + mCreatedAt +
                ",mDuration=" + mDuration +
                ",mLastPlayLocation=" + mLastPlayLocation +
                ",mDeleted=" + mDeleted +
                ",mViewed=" + mViewed +
                ",mLive=" + mLive +
        "}";
    }
}
