/*
 * Persists the app's single local user as one ORMLite row whose key is the ID of a linked User,
 * together with a shared secret, a sync timestamp, contact details, a send counter and onboarding
 * flags. The static factories all lock on the class and read the row back through get(), which
 * takes the first row of the table, so at most one row is expected; replace() deletes that row
 * before inserting a new one. Setters change only the in-memory object, and save() or
 * saveAsynchronous() write it with an update, so the row must already exist. claimVideos() turns
 * stored Media rows into Video and Conversation records and sends their IDs to the server.
 */
package co.prisator.common.anyvideo.models;

import android.content.Intent;

import co.prisator.common.anyvideo.Analytics;
import co.prisator.common.anyvideo.AppActions;
import co.prisator.common.anyvideo.AnyVideoApp;
import co.prisator.common.anyvideo.task.BackgroundTask;
import co.prisator.common.anyvideo.util.IdGenerator;
import co.prisator.common.anyvideo.util.Logger;
import co.prisator.common.anyvideo.util.MediaInfoReader;
import co.prisator.common.anyvideo.models.v1.Media;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrentUser {
    private static final String TAG = "CurrentUser";
    /**
     * claimVideos tests keys with Pattern.matches, which needs the whole key to fit this
     * 8-4-4-4-12 hex layout, so a key with any text before or after a UUID is skipped.
     */
    private static final String UUID_PATTERN = "[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}";

    /**
     * Column names of the persisted fields; each string equals the name of its field, since the
     * annotations give no explicit column name.
     */
    public static final String COLUMN_USER_ID = "_user_id";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_PASSWORD = "_sharedSecret";
    public static final String COLUMN_SYNC_TIMESTAMP = "_syncTimestamp";
    public static final String COLUMN_PHONE_NUMBER = "_phoneNumber";
    public static final String COLUMN_COUNTRY_CODE = "_countryCode";
    public static final String COLUMN_EMAIL = "_email";
    public static final String COLUMN_NUM_SENDS = "_numSends";
    public static final String COLUMN_CREATED = "_created";
    public static final String COLUMN_REGISTERED = "_registered";
    public static final String COLUMN_WELCOMED = "_welcomed";
    public static final String COLUMN_LAUNCHED = "_launched";
    public static final String COLUMN_RATING_DECLINED = "_ratingDeclined";
    public static final String COLUMN_VIDEOS_CLAIMED = "_videosClaimed";
    public static final String COLUMN_LOGGED_TRANSCODING = "_loggedTranscoding";

    /**
     * Stored as a foreign key; getUser() looks the User up again by ID instead of returning this
     * reference.
     */
    @DatabaseField(foreign = true)
    private final User _user;

    /**
     * Primary key, copied from the linked User's ID in every constructor, so this row and the User
     * share one identifier.
     */
    @DatabaseField(id = true)
    private final String _id;

    @DatabaseField
    private final String _sharedSecret;

    /**
     * The mutable fields are volatile so a value set on one thread is seen by another, such as the
     * background thread in saveAsynchronous(); this does not make compound updates atomic, which
     * is why incrementNumSends() is synchronized.
     */
    @DatabaseField
    private volatile long _syncTimestamp;

    @DatabaseField
    private volatile String _phoneNumber;

    @DatabaseField
    private volatile String _countryCode;

    @DatabaseField
    private volatile String _email;

    @DatabaseField
    private volatile int _numSends;

    @DatabaseField
    private volatile boolean _created;

    @DatabaseField
    private volatile boolean _registered;

    @DatabaseField
    private volatile boolean _welcomed;

    @DatabaseField
    private volatile boolean _launched;

    @DatabaseField
    private volatile boolean _ratingDeclined;

    @DatabaseField
    private volatile boolean _videosClaimed;

    @DatabaseField
    private volatile boolean _loggedTranscoding;

    /**
     * Creates a brand-new User and generates a fresh shared secret for it.
     */
    private CurrentUser() {
        _user = User.create();
        _id = _user.getID();
        _sharedSecret = IdGenerator.generate();
    }

    /**
     * Reuses the User with the given ID, or creates one, and generates a new shared secret.
     */
    private CurrentUser(String id) {
        _user = User.getOrCreate(id);
        _id = _user.getID();
        _sharedSecret = IdGenerator.generate();
    }

    /**
     * Takes both identity and secret from the caller, as replace() needs; the secret is kept
     * exactly as given.
     */
    private CurrentUser(String id, String sharedSecret) {
        _user = User.getOrCreate(id);
        _id = _user.getID();
        _sharedSecret = sharedSecret;
    }

    public String getID() {
        return _id;
    }

    public String getSharedSecret() {
        return _sharedSecret;
    }

    public long getSyncTimestamp() {
        return _syncTimestamp;
    }

    public void setSyncTimestamp(long syncTimestamp) {
        _syncTimestamp = syncTimestamp;
    }

    public User getUser() {
        // Each call looks the User up by ID, so the result reflects the User table; null only when
        // no User is linked.
        return _user != null ? User.get(_user.getID()) : null;
    }

    public String getPhoneNumber() {
        return _phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        _phoneNumber = phoneNumber;
    }

    public String getCountryCode() {
        return _countryCode;
    }

    public void setCountryCode(String countryCode) {
        _countryCode = countryCode;
    }

    public String getEmail() {
        return _email;
    }

    public void setEmail(String email) {
        _email = email;
    }

    public int getNumSends() {
        return _numSends;
    }

    public void setNumSends(int numSends) {
        _numSends = numSends;
    }

    public boolean getCreated() {
        return _created;
    }

    public void setCreated(boolean created) {
        _created = created;
    }

    public boolean getRegistered() {
        return _registered;
    }

    public void setRegistered(boolean registered) {
        _registered = registered;
    }

    public boolean getWelcomed() {
        return _welcomed;
    }

    public void setWelcomed(boolean welcomed) {
        _welcomed = welcomed;
    }

    public boolean getLaunched() {
        return _launched;
    }

    public void setLaunched(boolean launced) {
        _launched = launced;
    }

    public boolean getRatingDeclined() {
        return _ratingDeclined;
    }

    public boolean getVideosClaimed() {
        return _videosClaimed;
    }

    public void setVideosClaimed(boolean videosClaimed) {
        _videosClaimed = videosClaimed;
    }

    public boolean getLoggedTranscoding() {
        return _loggedTranscoding;
    }

    public void setLoggedTranscoding(boolean loggedTranscoding) {
        _loggedTranscoding = loggedTranscoding;
    }

    /**
     * Synchronized so concurrent calls each count: ++ on a volatile is a separate read and write,
     * and two unsynchronized calls could both read 3 and both store 4.
     */
    public synchronized void incrementNumSends() {
        ++_numSends;
    }

    /**
     * Fetches all Media newest first by _updated. For each with a UUID key it reads width, height
     * and duration from the stored file, creates a Video and a Conversation owned by this user,
     * and records video ID to {app_type, type, conversation_id} in one JSON object, which is then
     * passed to Request.create for the migrate/claim-videos endpoint. A JSONException is logged to
     * analytics and rethrown unchecked; a SQLException is logged and not rethrown.
     */
    public void claimVideos() {
        AnyVideoApp anyVideoApp = AnyVideoApp.getInstance();

        try {
            JSONObject videos = new JSONObject();
            String app_type = anyVideoApp.getAppType();

            QueryBuilder<Media, String> queryBuilder = anyVideoApp.getDatabaseHelper().getMediaDao().queryBuilder();
            queryBuilder.orderBy("_updated", false);
            List<Media> mediaList = queryBuilder.query();

            // With no media there is nothing to claim; returning here skips the request, the
            // broadcast and clearing the pending flag.
            if (mediaList.isEmpty()) {
                return;
            }

            Analytics.initialize();
            for(Media m : mediaList) {
                String key = m.getKey();
                // A key that is not a UUID is skipped; the rest of the claim goes on
                if (! Pattern.matches(UUID_PATTERN, key))
                    continue;
                JSONObject meta = new JSONObject();
                meta.put("app_type", app_type);
                // A Media with a local path was sent from this device; one without was received.
                meta.put("type", m.getLocalPath() != null ? "sent" : "received");

                // Path is files dir, separator, media prefix, a plus sign and the key; with files
                // dir /data/files, prefix p and key K it is /data/files/p+K.
                String filename = anyVideoApp.getFilesDir() + File.separator + anyVideoApp.getMediaFilePrefix() + "+" + key;
                MediaInfoReader.MediaInfo mi = MediaInfoReader.read(anyVideoApp, filename);

                Video v = Video.create(null, false, key, mi.getWidth(), mi.getHeight(), mi.getDuration());
                Conversation c = Conversation.create(v, _user);
                c.setReadyForPost(true);

                // Received videos have their creator cleared, while sent ones keep whatever
                // Conversation.create set.
                if (m.getLocalPath() == null) {
                    c.setCreator(null);
                }
                c.save();

                meta.put("conversation_id", c.getID());
                // Keyed by the new Video's ID, not by the media key.
                videos.put(v.getID(), meta);
                Logger.debug(TAG, "claimed: ", c.getID(), " ", v.getID(), " ", v.getWidth(), " ", v.getHeight(), " ", v.getDuration());
            }
            Logger.debug(TAG, "claimed: ", videos);

            HashMap<String, Object> body = new HashMap<String, Object>();
            body.put("videos", videos);
            Request.create(anyVideoApp.getApiBaseUrl() + "migrate/claim-videos", 2, null, body);

            // Listeners for VIDEOS_CLAIMED are told only after every media item was processed and
            // the request was created.
            Intent intent = new Intent(AppActions.VIDEOS_CLAIMED);
            anyVideoApp.getBroadcaster().sendBroadcast(intent);
            // Cleared only on the full success path. The early return and the failures leave the
            // claim pending.
            anyVideoApp.setVideoClaimPending(false);

        } catch (JSONException e) {
            HashMap<String, String> props = new HashMap<String, String>();
            props.put("TypeOfFailure", "VideoClaim");
            Analytics.logEvent("MIGRATION_FAIL", null, props);
            Logger.error(TAG, "Failed to claim videos", e);
            // Rethrown unchecked, so the caller sees this failure, unlike the SQLException branch
            // below.
            throw new RuntimeException(e);
        } catch (SQLException e) {
            HashMap<String, String> props = new HashMap<String, String>();
            props.put("TypeOfFailure", "VideoClaim");
            Analytics.logEvent("MIGRATION_FAIL", null, props);
            Logger.error(TAG, "Failed to claim videos", e);
        }

    }

    /**
     * Writes the in-memory state with an update keyed on _id, so it only takes effect once
     * create() has inserted the row; returns false only when the DAO throws.
     */
    public boolean save() {
        try {
            Dao<CurrentUser, String> dao = AnyVideoApp.getInstance().getDatabaseHelper().getCurrentUserDao();
            dao.update(this);

            return true;
        } catch (SQLException e) {
            Logger.error(TAG, "Failed to save current user", e);
            return false;
        }
    }

    /**
     * Same update run through a BackgroundTask; the caller gets no result, and a failure is only
     * logged.
     */
    public void saveAsynchronous() {
        BackgroundTask task = new BackgroundTask() {
            @Override
            protected void doInBackground() {
                try {
                    Dao<CurrentUser, String> dao = AnyVideoApp.getInstance().getDatabaseHelper().getCurrentUserDao();
                    dao.update(CurrentUser.this);
                } catch (SQLException e) {
                    Logger.error(TAG, "Failed to save current user", e);
                }
            }
        };
        task.execute();
    }

    /**
     * Returns the first row of the table, or null when the table is empty or the query throws; it
     * never creates a row.
     */
    public static synchronized CurrentUser get() {
        AnyVideoApp anyViewApp = AnyVideoApp.getInstance();

        CurrentUser currentUser = null;
        try {
            Dao<CurrentUser, String> dao = anyViewApp.getDatabaseHelper().getCurrentUserDao();
            List<CurrentUser> users = dao.queryForAll();
            currentUser = users.size() > 0 ? users.get(0) : null;
        } catch (SQLException e) {
            Logger.error(TAG, "Failed to get current user", e);
        }

        return currentUser;
    }

    /**
     * Return the current user if exists. Otherwise creates one.
     */
    public static synchronized CurrentUser getOrCreate() {
        CurrentUser currentUser = get();

        // Both steps run under the class lock, so another caller of these static methods cannot
        // insert a row between the check and the create.
        return currentUser != null ? currentUser : create();
    }

    /**
     * Create a new user for current app. ATTENTION: you should first delete an existing one.
     */
    public static synchronized CurrentUser create() {
        return create(new CurrentUser());
    }

    public static synchronized CurrentUser create(String id) {
        return create(new CurrentUser(id));
    }

    public static synchronized CurrentUser create(String id, String sharedSecret) {
        return create(new CurrentUser(id, sharedSecret));
    }

    /**
     * Deletes the existing row, if any, inserts one with the given ID and secret, and hands it to
     * the app through setCurrentUser. If the lookup or delete throws, nothing is created and null
     * is returned.
     */
    public static synchronized CurrentUser replace(String id, String sharedSecret) {
        CurrentUser currentUser = null;
        try {
            AnyVideoApp anyViewApp = AnyVideoApp.getInstance();

            Dao<CurrentUser, String> dao = anyViewApp.getDatabaseHelper().getCurrentUserDao();
            List<CurrentUser> users = dao.queryForAll();
            CurrentUser user = users.size() > 0 ? users.get(0) : null;
            if (user != null) {
                dao.delete(user);
            }

            // create() returns get(), which can be null if the insert failed after the delete;
            // that value is still passed to the app.
            currentUser = create(id, sharedSecret);
            anyViewApp.setCurrentUser(currentUser);
        } catch (SQLException e) {
            Logger.error(TAG, "Failed to replace current user", e);
        }

        return currentUser;
    }

    /**
     * Inserts the row, then re-reads through get() instead of returning the argument, so the
     * caller gets the first stored row; if a row already existed, that may be the older one, and
     * an insert failure is only logged.
     */
    private static synchronized CurrentUser create(CurrentUser currentUser) {
        try {
            Dao<CurrentUser, String> dao = AnyVideoApp.getInstance().getDatabaseHelper().getCurrentUserDao();
            dao.create(currentUser);
        } catch (SQLException e) {
            Logger.error(TAG, "Failed to create current user", e);
        }

        return get();
    }
}
