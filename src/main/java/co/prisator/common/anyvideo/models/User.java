/*
 * Stores users as ORMLite rows keyed by a string id. Each static method is synchronized on
 * User.class, so the lookup and the insert inside getOrCreate cannot interleave with another
 * static call. createOrUpdate gets or creates the row, copies first_name and last_name from JSON,
 * and saves it with an update. Rows are inserted only through the create methods.
 */
package co.prisator.common.anyvideo.models;

import co.prisator.common.anyvideo.AnyVideoApp;
import co.prisator.common.anyvideo.task.BackgroundTask;
import co.prisator.common.anyvideo.util.Logger;
import co.prisator.common.anyvideo.util.IdGenerator;

import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
    private static final String TAG = "User";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_FIRST_NAME = "_firstName";
    public static final String COLUMN_LAST_NAME = "_lastName";

    /**
     * The key is supplied by the caller or by IdGenerator, not generated by the database.
     */
    @DatabaseField(id = true) final private String _id;
    @DatabaseField volatile private String _firstName;
    @DatabaseField volatile private String _lastName;

    @SuppressWarnings("unused")
    private User() {
        // create() relies on this constructor for a fresh id. The DAO also calls it when loading
        // rows and then overwrites _id with the stored value.
        _id = IdGenerator.generate();
    }

    private User(String id) {
        _id = id;
    }

    public String getID() {
        return _id;
    }

    public String getFirstName() {
        return _firstName;
    }

    public void setFirstName(String firstName) {
        _firstName = firstName;
    }

    public String getLastName() {
        return _lastName;
    }

    public void setLasttName(String lastName) {
        _lastName = lastName;
    }

    public void save() {
        AnyVideoApp application = AnyVideoApp.getInstance();
        try {
            // update only rewrites an existing row; it does not insert a user that was never
            // created.
            application.getDatabaseHelper().getUserDao().update(this);
        }
        catch (SQLException exception) {
            Logger.error(TAG, "Failed to save user", exception);
        }
    }

    public void saveAsynchronous() {
        BackgroundTask task = new BackgroundTask() {
            @Override
            protected void doInBackground() {
                AnyVideoApp application = AnyVideoApp.getInstance();
                try {
                    application.getDatabaseHelper().getUserDao().update(User.this);
                }
                catch (SQLException exception) {
                    Logger.error(TAG, "Failed to save user", exception);
                }
            }
        };
        task.execute();
    }

    public static synchronized User get(String id) {
        AnyVideoApp application = AnyVideoApp.getInstance();
        try {
            return application.getDatabaseHelper().getUserDao().queryForId(id);
        } catch (SQLException exception) {
            Logger.error(TAG, "Failed to get user", exception);
            return null;
        }
    }

    public static synchronized User getOrCreate(String id) {
        User user = get(id);
        if (user == null) {
            user = create(id);
        }
        return user;
    }

    public static synchronized User create() {
        return create(new User());
    }

    public static synchronized User create(String id) {
        return create(new User(id));
    }

    public static synchronized User createOrUpdate(String id, JSONObject json) {
        User user = null;
        try {
            user = User.getOrCreate(id);
            // isNull is true both for a missing key and for a JSON null, so an absent name keeps
            // its current value.
            if (!json.isNull("first_name")) {
                user.setFirstName(json.getString("first_name"));
            }
            if (!json.isNull("last_name")) {
                user.setLasttName(json.getString("last_name"));
            }
            // The update finds a row because getOrCreate inserted one when none existed.
            user.save();
        }
        catch (JSONException exception) {
            Logger.error(TAG, "Failed to update user", exception);
            throw new RuntimeException(exception);
        }
        return user;
    }

    private static synchronized User create(User user) {
        AnyVideoApp application = AnyVideoApp.getInstance();
        try {
            application.getDatabaseHelper().getUserDao().create(user);
        }
        catch (SQLException exception) {
            Logger.error(TAG, "Faile dto create user", exception);
        }
        // Re-reading returns the stored row, or null if the insert failed and no row with this id
        // exists.
        return User.get(user.getID());
    }
}
