/*
 * Holds one user session as a database row keyed by the session key, together with the previous
 * session key, a distinct ID, the login time in seconds, a count of opens and whether a rating was
 * declined. The login-time, open-count and rating accessors are synchronized on the instance,
 * while the key and ID accessors are not.
 */
package co.prisator.common.anyvideo.models.v1;

import com.j256.ormlite.field.DatabaseField;

public class UserAccount {
    public static final String COLUMN_SESSION_KEY = "_sessionKey";
    public static final String COLUMN_OLD_SESSION_KEY = "_oldSessionKey";
    public static final String COLUMN_DISTINCT_ID = "_distinctID";
    public static final String COLUMN_LOGIN_TIME = "_loginTime";
    public static final String COLUMN_NUM_OPENS = "_numOpens";
    public static final String COLUMN_RATING_DECLINED = "_ratingDeclined";


    /**
     * Primary key; setSessionKey changes it, so the object no longer matches the row it was read
     * from.
     */
    @DatabaseField(id=true)
    private String _sessionKey;

    @DatabaseField
    private String _oldSessionKey;

    @DatabaseField
    private String _distinctID;

    @DatabaseField
    private long _loginTime;

    @DatabaseField
    private int _numOpens;

    @DatabaseField
    private boolean _ratingDeclined;

    /**
     * No-argument constructor that ORMLite uses when reading rows.
     */
    private UserAccount() {
    }

    /**
     * Login time is stored in seconds (currentTimeMillis / 1000); the old session key stays null
     * and the rating flag stays false.
     */
    public UserAccount(String sessionKey,
                       String distinctID) {
        _sessionKey = sessionKey;
        _distinctID = distinctID;
        _loginTime = System.currentTimeMillis() / 1000;
        _numOpens = 0;
    }

    public String getSessionKey() {
        return _sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        _sessionKey = sessionKey;
    }

    public String getOldSessionKey() {
        return _oldSessionKey;
    }

    public void setOldSessionKey(String oldSessionKey) {
        _oldSessionKey = oldSessionKey;
    }

    public String getDistinctID() {
        return _distinctID;
    }

    public synchronized long getLoginTime() {
        return _loginTime;
    }

    public synchronized void setLoginTime(long loginTime) {
        _loginTime = loginTime;
    }

    public synchronized int getNumOpens() {
        return _numOpens;
    }

    public synchronized void setNumOpens(int numOpens) {
        _numOpens = numOpens;
    }

    public synchronized boolean getRatingDeclined() {
        return _ratingDeclined;
    }

    public synchronized void setRatingDeclined(boolean ratingDeclined) {
        _ratingDeclined = ratingDeclined;
    }

    @Override
    public String toString() {
        return "sessionKey: " +
               _sessionKey;
    }
}
