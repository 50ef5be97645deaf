/*
 * Immutable snapshot of one user: an ID, a registration flag, phone, names, email, avatar ID and
 * signup date. Every field is a package-private final set only in the constructor and read through
 * a matching getter. UserIntf.getAttributes returns one of these, and commit takes one together
 * with a set of UserFields naming which of its values to write. UserFields has one constant per
 * field here, in the same order.
 */
package co.prisator.hbmx.mp;

/**
 * User attributes.
 */
public final class UserAttributes {
    public final String getXid() { return mXid; }

    public final boolean getRegistered() { return mRegistered; }

    public final String getPhone() { return mPhone; }

    public final String getFirstName() { return mFirstName; }

    public final String getLastName() { return mLastName; }

    public final String getEmail() { return mEmail; }

    public final String getImageXid() { return mImageXid; }

    public final long getSignupDate() { return mSignupDate; }

    /**
     * Prints every field, phone and email included, so any log of this string carries them.
     */
    @Override
    public final String toString() {
        return "UserAttributes{" +
                "mXid=" + mXid + "," +
                "mRegistered=" + mRegistered + "," +
                "mPhone=" + mPhone + "," +
                "mFirstName=" + mFirstName + "," +
                "mLastName=" + mLastName + "," +
                "mEmail=" + mEmail + "," +
                "mImageXid=" + mImageXid + "," +
                "mSignupDate=" + mSignupDate + "" +
                "}";
    }

    public UserAttributes(
        String xid,
        boolean registered,
        String phone,
        String firstName,
        String lastName,
        String email,
        String imageXid,
        long signupDate
    ) {
        this.mXid = xid;
        this.mRegistered = registered;
        this.mPhone = phone;
        this.mFirstName = firstName;
        this.mLastName = lastName;
        this.mEmail = email;
        this.mImageXid = imageXid;
        this.mSignupDate = signupDate;
    }

    /**
     * user XID.
     */
    final String mXid;

    /**
     * Plain flag with no default beyond what the constructor receives; its UserFields constant is
     * REGISTERED.
     */
    final boolean mRegistered;

    /**
     * phone number.
     */
    final String mPhone;

    /**
     * given name.
     */
    final String mFirstName;

    /**
     * surname, family name.
     */
    final String mLastName;

    /**
     * email address.
     */
    final String mEmail;

    /**
     * avatar xid.
     */
    final String mImageXid;

    /**
     * A long with no unit fixed in this class; UserManagerIntf.setSignupDate takes the same type,
     * and its UserFields constant is SIGNUP_DATE.
     */
    final long mSignupDate;
}
