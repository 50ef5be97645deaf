/*
 * Holds a fixed set of per-user values: identity and name strings, contact fields, invitation
 * data, a signup number, three invite caps, a hard cap and two flags. All of them arrive through
 * one constructor and are read back through getters. Every field is final and set only once. The
 * constructor checks nothing, so any reference may be null and any number may be zero or negative.
 */
package co.prisator.hbmx.mp;

public final class UserRecord {
    /**
     * Fields are package-private as well as final, so code in co.prisator.hbmx.mp can read them
     * directly without the getters.
     */
    final String mUserID;

    final String mFirstName;
    final String mLastName;

    final boolean mIsRegistered;

    final String mPhone;
    final String mEmail;

    final String mFbId;
    final String mIconID;

    /**
     * mInviter and mInviteBatch are stored independently of mInvited, and nothing here ties them
     * together, so a record may carry an inviter while mInvited is false.
     */
    final boolean mInvited;
    final String mInviter;
    final InviteBatch mInviteBatch;

    /**
     * Stored exactly as given, with no unit or range check.
     */
    final long mSignupAt;

    /**
     * The caps are raw ints, so zero or negative values pass through unchanged.
     */
    final int mInviteTopFriendsCap;
    final int mInviteSuggestedFriendsCap;
    final int mInviteHomeInvitesCap;

    final int mClientInviteHardCap;

    final boolean mServerInviteEnabled;

    /**
     * Arguments are positional and in field order. Neighbouring parameters share types (eight
     * Strings, four ints), so swapped arguments still compile and go unnoticed.
     */
    public UserRecord(
            String userID,
            String firstName,
            String lastName,
            boolean isRegistered,
            String phone,
            String email,
            String fbId,
            String iconID,
            boolean invited,
            String inviter,
            InviteBatch inviteBatch,
            long signupAt,
            int inviteTopFriendsCap,
            int inviteSuggestedFriendsCap,
            int inviteHomeInvitesCap,
            int clientInviteHardCap,
            boolean serverInviteEnabled) {
        mUserID = userID;
        mFirstName = firstName;
        mLastName = lastName;
        mIsRegistered = isRegistered;
        mPhone = phone;
        mEmail = email;
        mFbId = fbId;
        mIconID = iconID;
        mInvited = invited;
        mInviter = inviter;
        mInviteBatch = inviteBatch;
        mSignupAt = signupAt;
        mInviteTopFriendsCap = inviteTopFriendsCap;
        mInviteSuggestedFriendsCap = inviteSuggestedFriendsCap;
        mInviteHomeInvitesCap = inviteHomeInvitesCap;
        mClientInviteHardCap = clientInviteHardCap;
        mServerInviteEnabled = serverInviteEnabled;
    }

    public final String getUserID() {
        return mUserID;
    }

    public final String getFirstName() {
        return mFirstName;
    }

    public final String getLastName() {
        return mLastName;
    }

    public final boolean getIsRegistered() {
        return mIsRegistered;
    }

    public final String getPhone() {
        return mPhone;
    }

    public final String getEmail() {
        return mEmail;
    }

    public final String getFbId() {
        return mFbId;
    }

    public final String getIconID() {
        return mIconID;
    }

    public final boolean getInvited() {
        return mInvited;
    }

    public final String getInviter() {
        return mInviter;
    }

    public final InviteBatch getInviteBatch() {
        return mInviteBatch;
    }

    public final long getSignupAt() {
        return mSignupAt;
    }

    public final int getInviteTopFriendsCap() {
        return mInviteTopFriendsCap;
    }

    public final int getInviteSuggestedFriendsCap() {
        return mInviteSuggestedFriendsCap;
    }

    public final int getInviteHomeInvitesCap() {
        return mInviteHomeInvitesCap;
    }

    public final int getClientInviteHardCap() {
        return mClientInviteHardCap;
    }

    public final boolean getServerInviteEnabled() {
        return mServerInviteEnabled;
    }

    /**
     * Prints every field by name in declaration order. Null references appear as the text null,
     * and mInviteBatch uses its own toString.
     */
    @Override
    public final String toString() {
        return "UserRecord" +
                "{" +
                "mUserID=" + mUserID +
                "," + "mFirstName=" + mFirstName +
                "," + "mLastName=" + mLastName +
                "," + "mIsRegistered=" + mIsRegistered +
                "," + "mPhone=" + mPhone +
                "," + "mEmail=" + mEmail +
                "," + "mFbId=" + mFbId +
                "," + "mIconID=" + mIconID +
                "," + "mInvited=" + mInvited +
                "," + "mInviter=" + mInviter +
                "," + "mInviteBatch=" + mInviteBatch +
                "," + "mSignupAt=" + mSignupAt +
                "," + "mInviteTopFriendsCap=" + mInviteTopFriendsCap +
                "," + "mInviteSuggestedFriendsCap=" + mInviteSuggestedFriendsCap +
                "," + "mInviteHomeInvitesCap=" + mInviteHomeInvitesCap +
                "," + "mClientInviteHardCap=" + mClientInviteHardCap +
                "," + "mServerInviteEnabled=" + mServerInviteEnabled +
                "}";
    }
}
