/*
 * Stores recently used contacts as ORMLite rows with a generated ID and a creation time. create()
 * first deletes rows matching the same contact and then inserts a fresh one, so re-adding a
 * contact gives it the newest timestamp; getRecentContacts() reads them back newest first, up to a
 * limit. Database errors are logged rather than thrown, and the lookups return null when they
 * occur.
 */
package co.prisator.common.anyvideo.models;

import co.prisator.common.anyvideo.AnyVideoApp;
import co.prisator.common.anyvideo.task.BackgroundTask;
import co.prisator.common.anyvideo.util.Logger;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

public class RecentContact {
    private static final String TAG = "RecentContact";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_DISPLAY_NAME = "_displayName";
    public static final String COLUMN_EMAIL = "_email";
    public static final String COLUMN_PHONE = "_phone";
    public static final String COLUMN_TIMESTAMP = "_timestamp";

    /**
     * Assigned by the database on insert; stays 0 on an object that was never inserted.
     */
    @DatabaseField(generatedId = true)
    private int _id;

    @DatabaseField
    private final String _displayName;

    @DatabaseField
    private final String _phone;

    @DatabaseField
    private final String _email;

    @DatabaseField
    private final long _timestamp;

    /**
     * Leaves every field empty; ORMLite fills in the row values when it loads an entry.
     */
    private RecentContact() {
        _displayName = null;
        _phone = null;
        _email = null;
        _timestamp = 0;
    }

    private RecentContact(String displayName, String phone, String email) {
        _displayName = displayName;
        _phone = phone;
        _email = email;
        // Creation time in milliseconds, the sort key for getRecentContacts().
        _timestamp = System.currentTimeMillis();
    }

    public int getID() {
        return _id;
    }

    public String getDisplayName() {
        return _displayName;
    }

    public String getPhone() {
        return _phone;
    }

    public String getEmail() {
        return _email;
    }

    public long getTimestamp() {
        return _timestamp;
    }

    /**
     * Update by _id; since every other mapped field is final, it writes back the values the object
     * already holds.
     */
    public void save() {
        try {
            Dao<RecentContact, Integer> dao = AnyVideoApp.getInstance().getDatabaseHelper().getRecentContactDao();
            dao.update(this);
        } catch (SQLException e) {
            Logger.error(TAG, "Failed to save recent contacts", e);
        }
    }

    public void saveAsynchronous() {
        BackgroundTask task = new BackgroundTask() {
            @Override
            protected void doInBackground() {
                try {
                    Dao<RecentContact, Integer> dao = AnyVideoApp.getInstance().getDatabaseHelper().getRecentContactDao();
                    dao.update(RecentContact.this);
                } catch (SQLException e) {
                    Logger.error(TAG, "Failed to save recent contacts", e);
                }
            }
        };
        task.execute();
    }

    /**
     * Returns null both when no row has the ID and when the query fails.
     */
    public static RecentContact get(int id) {
        AnyVideoApp anyViewApp = AnyVideoApp.getInstance();

        RecentContact recentContact = null;
        try {
            Dao<RecentContact, Integer> dao = anyViewApp.getDatabaseHelper().getRecentContactDao();
            recentContact = dao.queryForId(id);
        } catch (SQLException e) {
            Logger.error(TAG, "Failed to get recent contact by id", e);
        }

        return recentContact;
    }

    /**
     * Deleting first keeps one row per contact: the match always uses the display name and adds
     * phone and email only when they are non-null. For example create("Ann", null, "a@x") removes
     * every "Ann" row with that email, whatever its phone. A failed delete is only logged and the
     * insert still runs.
     */
    public static RecentContact create(String displayName, String phone, String email) {
        AnyVideoApp anyViewApp = AnyVideoApp.getInstance();

        // Clear old entries
        try {
            Dao<RecentContact, Integer> dao = anyViewApp.getDatabaseHelper().getRecentContactDao();
            DeleteBuilder<RecentContact, Integer> builder = dao.deleteBuilder();
            Where<RecentContact, Integer> where = builder.where().eq(COLUMN_DISPLAY_NAME, displayName);
            if (phone != null) {
                where.and().eq(COLUMN_PHONE, phone);
            }

            if (email != null) {
                where.and().eq(COLUMN_EMAIL, email);
            }

            builder.delete();
        } catch (SQLException e) {
            Logger.error(TAG, "Failed to create recent contact", e);
        }

        // The new entry is timestamped now, so it sorts first.
        RecentContact recentContact = new RecentContact(displayName, phone, email);
        try {
            Dao<RecentContact, Integer> dao = anyViewApp.getDatabaseHelper().getRecentContactDao();
            dao.create(recentContact);
        } catch (SQLException e) {
            Logger.error(TAG, "Faile dto add new contact", e);
        }

        // Re-reads the inserted row by its generated ID; if the insert failed, _id is still 0 and
        // that is what gets looked up.
        return get(recentContact.getID());
    }

    /**
     * Newest first by timestamp, at most limit rows; null rather than an empty list when the query
     * fails.
     */
    public static List<RecentContact> getRecentContacts(long limit) {
        List<RecentContact> recentContacts = null;
        try {
            Dao<RecentContact, Integer> dao = AnyVideoApp.getInstance().getDatabaseHelper().getRecentContactDao();

            QueryBuilder<RecentContact, Integer> builder = dao.queryBuilder();
            builder.orderBy(COLUMN_TIMESTAMP, false);
            builder.limit(limit);
            recentContacts = builder.query();
        } catch (SQLException e) {
            Logger.error(TAG, "Failed to get recent contacts", e);
        }

        return recentContacts;
    }
}
