/*
 * Holds a login's device id, secret, user id, a flag for logging in as a new user, and a
 * UserRecord. All five are set in the constructor and read back through getters.
 */
package co.prisator.hbmx.mp;

public final class ExistingLogin {
    final String mDeviceID;

    final String mSecret;

    final String mUserID;

    /**
     * This is a plain boolean stored next to the user id. Nothing in this class checks it against
     * mUser.
     */
    final boolean mLoggedInAsNewUser;

    /**
     * The record reference is kept as passed, and getUser returns that same object.
     */
    final UserRecord mUser;

    public ExistingLogin(String mDeviceID,
                         String mSecret,
                         String mUserID,
                         boolean mLoggedInAsNewUser,
                         UserRecord mUser) {
        this.mDeviceID = mDeviceID;
        this.mSecret = mSecret;
        this.mUserID = mUserID;
        this.mLoggedInAsNewUser = mLoggedInAsNewUser;
        this.mUser = mUser;
    }

    public final String getDeviceID() {
        return mDeviceID;
    }

    public final String getSecret() {
        return mSecret;
    }

    public final String getUserID() {
        return mUserID;
    }

    public final boolean getLoggedInAsNewUser() {
        return mLoggedInAsNewUser;
    }

    public final UserRecord getUser() {
        return mUser;
    }

    @Override
    public final String toString() {
        return "ExistingLogin{" +
                "mDeviceID=" + mDeviceID +
                ",mSecret=" + mSecret +
                ",mUserID=" + mUserID +
                ",mLoggedInAsNewUser=" + mLoggedInAsNewUser +
                ",mUser=" + mUser +
        "}";
    }
}
