/*
 * Describes one member's presence: a user id, a last-seen time and an active flag.
 * PresenceTrackerCallbackIntf.onMemberPresenceChanged receives a list of these.
 */
package co.prisator.hbmx.mp;

public final class MemberPresence {
    final String mUserID;

    /**
     * Stored as a long. This class does not fix its unit.
     */
    final long mLastSeen;

    final boolean mActive;

    public MemberPresence(String mUserID,
                          long mLastSeen,
                          boolean mActive) {
        this.mUserID = mUserID;
        this.mLastSeen = mLastSeen;
        this.mActive = mActive;
    }

    public final String getUserID() {
        return mUserID;
    }

    public final long getLastSeen() {
        return mLastSeen;
    }

    public final boolean getActive() {
        return mActive;
    }

    @Override
    public final String toString() {
        return "MemberPresence{" +
                "mUserID=" + mUserID +
                ",mLastSeen=" + mLastSeen +
                ",mActive=" + mActive +
        "}";
    }
}
