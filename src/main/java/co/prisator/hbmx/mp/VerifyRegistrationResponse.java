/*
 * Pairs a VerifyRegistrationStatus with a UserRecord as one fixed result. Both are stored as
 * given, so either may be null, for instance a record alongside a failure status.
 */
package co.prisator.hbmx.mp;

public final class VerifyRegistrationResponse {
    final VerifyRegistrationStatus mStatus;
    final UserRecord mUserRecord;

    public VerifyRegistrationResponse(VerifyRegistrationStatus status, UserRecord userRecord) {
        mStatus = status;
        mUserRecord = userRecord;
    }

    public final VerifyRegistrationStatus getStatus() {
        return mStatus;
    }

    public final UserRecord getUserRecord() {
        return mUserRecord;
    }

    /**
     * Shows the status by its enum name and nests the record's own toString output.
     */
    @Override
    public final String toString() {
        return "VerifyRegistrationResponse" +
                "{" +
                "mStatus=" + mStatus +
                "," + "mUserRecord=" + mUserRecord +
                "}";
    }
}
