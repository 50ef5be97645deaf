/*
 * Result of completing registration: a CompleteRegistrationStatus and a UserRecord, both stored as
 * given. Nothing here ensures that the record is present when the status is NO_ERROR, or absent
 * when it reports a failure.
 */
package co.prisator.hbmx.mp;

public final class CompleteRegistrationResponse
{
    final CompleteRegistrationStatus mStatus;

    final UserRecord mUserRecord;

    public CompleteRegistrationResponse(CompleteRegistrationStatus status, 
                                        UserRecord userRecord)
    {
        this.mStatus = status;
        this.mUserRecord = userRecord;
    }

    public final CompleteRegistrationStatus getStatus()
    {
        return mStatus;
    }

    public final UserRecord getUserRecord()
    {
        return mUserRecord;
    }

    @Override
    public final String toString()
    {
        return "CompleteRegistrationResponse{" + 
               "mStatus=" + mStatus + "," + 
               "mUserRecord=" + mUserRecord + "" + 
               "}";
    }
}
