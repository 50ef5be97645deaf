/*
 * Immutable holder that pairs a device ID and an auth token with two long time values and a
 * UserRecord. The constructor stores each argument as given, without validation, and the getters
 * return the stored references. toString joins every field in declaration order and prints null
 * for any that is missing.
 */
package co.prisator.hbmx.mp;

/**
 * Response object containing device and user-specific authentication data.
 */
public final class ApiToken
{
    final String mDeviceID;

    final String mAuthToken;

    final long mCurrentTime;

    /**
     * Nothing ties this value to mCurrentTime. The constructor accepts any pair of longs,
     * including an expiration earlier than the current time.
     */
    final long mExpirationTime;

    final UserRecord mUser;

    public ApiToken(String deviceID, 
                    String authToken, 
                    long currentTime, 
                    long expirationTime, 
                    UserRecord user)
    {
        this.mDeviceID = deviceID;
        this.mAuthToken = authToken;
        this.mCurrentTime = currentTime;
        this.mExpirationTime = expirationTime;
        this.mUser = user;
    }

    public final String getDeviceID()
    {
        return mDeviceID;
    }

    public final String getAuthToken()
    {
        return mAuthToken;
    }

    public final long getCurrentTime()
    {
        return mCurrentTime;
    }

    public final long getExpirationTime()
    {
        return mExpirationTime;
    }

    public final UserRecord getUser()
    {
        return mUser;
    }

    @Override
    public final String toString()
    {
        return "ApiToken{" + 
               "mDeviceID=" + mDeviceID + "," + 
               "mAuthToken=" + mAuthToken + "," + 
               "mCurrentTime=" + mCurrentTime + "," + 
               "mExpirationTime=" + mExpirationTime + "," + 
               "mUser=" + mUser + "" + 
               "}";
    }
}
