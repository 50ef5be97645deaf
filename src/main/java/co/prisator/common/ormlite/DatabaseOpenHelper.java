/*
 * Opens and maintains the app's ORMLite-backed SQLite database "marcopolo.db", whose schema
 * version comes from manifest meta-data. On first creation it builds every model table. If an
 * older "joya.db" database exists, it also copies the user ID and shared secret from it into the
 * platform key-value store. On upgrade it runs a fixed script through the nested Upgrader: each
 * fromVersion call sets a threshold, and the add calls after it run only when the installed
 * version is below that threshold, so one pass brings any older schema up to date. reset empties
 * all tables, but only in unit-test, debug or nightly builds.
 */
package co.prisator.common.ormlite;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;

import co.prisator.common.CommonApplication;
import co.prisator.common.ModelLibrary;
import co.prisator.common.R;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.ConversationUser;
import co.prisator.common.models.Invite;
import co.prisator.common.models.Message;
import co.prisator.common.models.User;
import co.prisator.common.models.Video;
import co.prisator.common.models.VideoType;
import co.prisator.hbmx.PlatformKeyValueStore;
import co.prisator.hbmx.tasks.TaskResult;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Android calls onCreate when no database file exists and onUpgrade when the stored version is
 * lower than the one passed to the constructor; both receive the raw database and ORMLite's
 * connection source.
 */
public class DatabaseOpenHelper extends OrmLiteSqliteOpenHelper {
    private static final Logger Log = LoggerFactory.getLogger(DatabaseOpenHelper.class);

    /**
     * Kept from the constructor only to locate the legacy database file in onCreate.
     */
    private final Context _context;

    public DatabaseOpenHelper(Context c) {
        // The version is computed by a static method because it is needed as a super argument,
        // before any instance field can be used; R.raw.ormlite_config names the ORMLite table
        // configuration resource.
        super(c, "marcopolo.db", null, DatabaseOpenHelper.getVersionNumber(), R.raw.ormlite_config);
        _context = c;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        String buildNumber = CommonApplication.getEnvironment().getBuildNumber();
        Log.debug("DB create - build number: " + buildNumber);
        try {
            // Every model table is listed here and again in reset; a table introduced later also
            // needs an addTable step in onUpgrade, as Invite has, so that both new and upgraded
            // installs end up with it.
            TableUtils.createTable(connectionSource, Conversation.class);
            TableUtils.createTable(connectionSource, ConversationUser.class);
            TableUtils.createTable(connectionSource, Invite.class);
            TableUtils.createTable(connectionSource, Message.class);
            TableUtils.createTable(connectionSource, User.class);
            TableUtils.createTable(connectionSource, Video.class);
            TableUtils.createTable(connectionSource, VideoType.class);
        } catch (SQLException e) {
            Log.error("Failed to create tables", e);
            // A failed create is fatal: the exception is rethrown unchecked, so onCreate does not
            // return normally with some tables missing.
            throw new RuntimeException(e);
        }

        // Carry over the credentials from the old database, if present
        File dbFile = _context.getDatabasePath("joya.db");
        // Only a fresh creation of this database looks for the legacy file, which is opened
        // read-only and not written here.
        if (dbFile.exists()) {
            SQLiteDatabase db = null;
            try {
                db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                // Only the first row of CurrentUser is used; if the table has no rows, moveToFirst
                // fails and the store is left untouched.
                Cursor cursor = db.rawQuery("SELECT _id, _sharedSecret FROM CurrentUser", new String[] { });
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            String userID = cursor.getString(cursor.getColumnIndex("_id"));
                            String sharedSecret = cursor.getString(cursor.getColumnIndex("_sharedSecret"));
                            Log.debug("Got AVK credentials from AVK DB - userID: " + userID);

                            PlatformKeyValueStore store = PlatformKeyValueStore.getInstance();
                            store.setString("AVK_USER_ID", userID);
                            store.setString("AVK_SHARED_SECRET", sharedSecret);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } catch (SQLiteException e) {
                Log.warn("Error migrating from old DB", e);
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource source, int oldVersion, int newVersion) {
        Log.info("DB upgrade old: " + oldVersion + " new: " + newVersion);
        Crashlytics.setInt("UpgradedDbFrom", oldVersion);
        Crashlytics.setInt("UpgradedDbTo", newVersion);

        // oldVersion is the installed schema version, and each add step runs only when oldVersion
        // is smaller than the threshold from the latest fromVersion call. For example, upgrading
        // from 30 skips everything through fromVersion(30) and begins with the Invite column at
        // 31.
        final Upgrader upgrader = new Upgrader(source, database, oldVersion);
        // Order matters: thresholds must ascend, and each add call applies to the nearest
        // fromVersion above it, so moving an add call changes which old versions it runs for.
        upgrader.fromVersion(2);
        upgrader.addBooleanColumn("Message", "_deleted");
        upgrader.fromVersion(3);
        upgrader.addIntegerColumn("Video", "_serverNotificationAt");
        upgrader.addIntegerColumn("Video", "_videoBufferedAt");
        upgrader.addIntegerColumn("Video", "_userPlayStartAt");
        upgrader.fromVersion(4);
        upgrader.addStringColumn("Conversation", "_inviteMessage");
        upgrader.fromVersion(5);
        upgrader.addStringColumn("Conversation", "_iconID");
        upgrader.addStringColumn("Conversation", "_title");
        upgrader.addBooleanColumn("Conversation", "_group");
        upgrader.fromVersion(6);
        // Existing rows get "NO_ICON" instead of null, because the column is added with that
        // default.
        upgrader.addStringColumn("Conversation", "_iconDownloadState", "NO_ICON");
        upgrader.fromVersion(7);
        upgrader.addStringColumn("Conversation", "_iconUploadState", "NO_ICON");
        upgrader.fromVersion(8);
        upgrader.addBooleanColumn("Conversation", "_hidden");
        upgrader.fromVersion(9);
        upgrader.addStringColumn("Conversation", "_inviteID");
        upgrader.fromVersion(10);
        upgrader.addIntegerColumn("User", "_contactQuality");
        upgrader.fromVersion(11);
        upgrader.addIntegerColumn("Conversation", "_unreadMessageCount");
        upgrader.fromVersion(12);
        upgrader.addBooleanColumn("Video", "_localThumbReady");
        upgrader.addBooleanColumn("Video", "_localAnimatedThumbReady");
        upgrader.fromVersion(13);
        upgrader.addBooleanColumn("Conversation", "_localIconReady");
        upgrader.addBooleanColumn("Conversation", "_localIconPreviewReady");
        upgrader.fromVersion(14);
        upgrader.addStringColumn("User", "_email");
        upgrader.fromVersion(15);
        upgrader.addBooleanColumn("Message", "_hidden");
        upgrader.fromVersion(16);
        upgrader.addIntegerColumn("User", "_lastSeenAt");
        upgrader.fromVersion(17);
        upgrader.addIntegerColumn("Video", "_uploadProgress");
        upgrader.fromVersion(18);
        upgrader.addFloatColumn("Message", "_lastPlayLocation");
        upgrader.fromVersion(19);
        upgrader.addBooleanColumn("Message", "_interrupted");
        upgrader.fromVersion(20);
        upgrader.addStringColumn("User", "_photoURI");
        upgrader.addIntegerColumn("User", "_smsCount");
        upgrader.fromVersion(21);
        // Default true marks every pre-existing row as hydrated, whereas the other boolean columns
        // here default to false.
        upgrader.addBooleanColumn("Conversation", "_hydrated", true);
        upgrader.addBooleanColumn("ConversationUser", "_hydrated", true);
        upgrader.addBooleanColumn("Message", "_hydrated", true);
        upgrader.addBooleanColumn("User", "_hydrated", true);
        upgrader.addBooleanColumn("Video", "_hydrated", true);
        upgrader.addBooleanColumn("VideoType", "_hydrated", true);
        upgrader.fromVersion(22);
        upgrader.addStringColumn("User", "_iconID");
        // This step is gated directly on oldVersion rather than through Upgrader, and it changes
        // data rather than schema. The titles are cleared in the result callback of
        // completeInBackground rather than inline, and only non-group conversations whose title is
        // non-null are updated.
        if (oldVersion < 24) {
            Log.debug("< 24: clearing _title for all 1:1 conversations");
            Conversation.queryAllWithGroupFlag(Conversation.GroupState.NOT_GROUP).completeInBackground(new TaskResult<List<Conversation>>() {
                @Override
                public void onResult(List<Conversation> conversations) {
                    for (Conversation conversation : conversations) {
                        if (conversation.getTitle() != null) {
                            conversation.setTitle(null, false);
                            conversation.update();
                        }
                    }
                }
            });
        }
        upgrader.fromVersion(25);
        upgrader.addIntegerColumn("Conversation", "_archiveMark");
        upgrader.fromVersion(26);
        upgrader.addBooleanColumn("User", "_localIconReady");
        upgrader.fromVersion(27);
        upgrader.addIntegerColumn("User", "_signupDate");
        upgrader.fromVersion(28);
        upgrader.addBooleanColumn("Message", "_blocked");
        upgrader.addBooleanColumn("User", "_blocked");
        upgrader.fromVersion(29);
        upgrader.addIntegerColumn("User", "_inviteSentAt");
        // Records Invite as built in this run, so later column steps on the Invite table are
        // skipped. Upgrading from 28, the table is created here from the current class and the
        // steps at 31 and 36 do nothing. Upgrading from 30, the table already exists, so no table
        // is created and both columns are added.
        upgrader.addTable(Invite.class);
        upgrader.fromVersion(30);
        upgrader.addStringColumn("User", "_priorityInfo");
        upgrader.addBooleanColumn("Message", "_live");
        upgrader.fromVersion(31);
        upgrader.addStringColumn("Invite", "_inviteTextOverride");
        upgrader.fromVersion(32);
        upgrader.addBooleanColumn("Conversation", "_highPriorityInvite");
        upgrader.addIntegerColumn("Conversation", "_lastOpenedAt");
        upgrader.fromVersion(34);
        upgrader.addIntegerColumn("User", "_qualityOrdinal");
        // Foreign references are stored as an integer column with an _id suffix, so this adds
        // _inviter_id to User.
        upgrader.addForeignColumn("User", "_inviter");
        upgrader.fromVersion(35);
        upgrader.addBooleanColumn("Conversation", "_muted");
        upgrader.fromVersion(36);
        upgrader.addStringColumn("Invite", "_inviteUrlType", "PROVIDED_BY_SERVER");
        upgrader.fromVersion(37);
        upgrader.addStringColumn("User", "_iconUploadState", "NO_ICON");
        upgrader.addBooleanColumn("Message", "_viewedByRecipient");
    }

    /**
     * Only test, debug and nightly builds clear anything; in any other build this does nothing.
     * Rows are deleted but the tables remain, so the schema version is unchanged.
     */
    public void reset() {
        if (CommonApplication.getEnvironment().isUnitTest ||
                CommonApplication.getEnvironment().isDebugBuild() ||
                CommonApplication.getEnvironment().isNightlyBuild()) {
            try {
                TableUtils.clearTable(connectionSource, Conversation.class);
                TableUtils.clearTable(connectionSource, ConversationUser.class);
                TableUtils.clearTable(connectionSource, Invite.class);
                TableUtils.clearTable(connectionSource, Message.class);
                TableUtils.clearTable(connectionSource, User.class);
                TableUtils.clearTable(connectionSource, Video.class);
                TableUtils.clearTable(connectionSource, VideoType.class);
            } catch (SQLException e) {
                Log.error("Failed to reset database", e);
                // Rethrown unchecked like a create failure; tables cleared before the one that
                // failed stay empty.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Reads the manifest meta-data entry dbVersionCode through ModelLibrary's context, because the
     * constructor's context parameter cannot be reached from this static call. The value goes
     * through toString and parseInt, so 37 and "37" both give 37. A missing entry throws
     * RuntimeException, and a non-numeric value throws NumberFormatException.
     */
    private static int getVersionNumber() {
        ModelLibrary library = ModelLibrary.getInstance();
        Context context = library.getContext();
        try {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            ApplicationInfo info = (pm == null)
                    ? null
                    : pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle meta = (null != info) ? info.metaData : null;
            Object val = null;
            if (null != meta) {
                val = meta.get("dbVersionCode");
            }
            if (null == val) {
                throw new RuntimeException();
            }
            return Integer.parseInt(val.toString());
        } catch (PackageManager.NameNotFoundException e) {
            Log.error("Failed to get version number", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Executes the schema steps of the upgrade script. Callers set a threshold with fromVersion
     * and then call add methods, each of which runs only if the installed version is below that
     * threshold. Every SQL failure is logged and ignored, so one failed step, such as adding a
     * column that already exists, does not stop the rest.
     */
    private static class Upgrader {
        private final ConnectionSource _connectionSource;
        private final SQLiteDatabase _db;
        private final int _oldVersion;
        /**
         * Simple class names of tables built by addTable in this run. Column steps skip these
         * tables because a freshly created table already has every current column; the match
         * relies on the table name equalling the class's simple name.
         */
        private final Set<String> _tablesCreatedDuringUpgrade;

        /**
         * Starts at 0, so an add call made before any fromVersion does nothing for a non-negative
         * old version.
         */
        private int _fromVersion = 0;

        Upgrader(final ConnectionSource source, final SQLiteDatabase db, final int oldVersion) {
            _connectionSource = source;
            _db = db;
            _oldVersion = oldVersion;
            _tablesCreatedDuringUpgrade = new HashSet<>();
        }

        /**
         * Only sets the threshold for the calls that follow; it runs no SQL.
         */
        void fromVersion(final int fromVersion) {
            _fromVersion = fromVersion;
        }

        /**
         * Creates the table from the class's current ORMLite configuration, and records its simple
         * name only if creation succeeded.
         */
        void addTable(Class dao) {
            if (_oldVersion < _fromVersion) {
                Log.debug("< " + _fromVersion + ": adding " + dao.getSimpleName());
                try {
                    TableUtils.createTable(_connectionSource, dao);
                    _tablesCreatedDuringUpgrade.add(dao.getSimpleName());
                } catch (SQLException e) {
                    Log.warn("DB upgrade < " + _fromVersion + " failed", e);
                }
            }
        }

        void addBooleanColumn(String table, String column) {
            addBooleanColumn(table, column, false);
        }

        /**
         * SQLite has no boolean storage class, so the default is written as 1 or 0. For "Message",
         * "_deleted", false the statement is ALTER TABLE 'Message' ADD COLUMN _deleted BOOLEAN
         * DEFAULT 0.
         */
        void addBooleanColumn(String table, String column, boolean defaultVal) {
            if (_oldVersion < _fromVersion && !_tablesCreatedDuringUpgrade.contains(table)) {
                Log.debug("< " + _fromVersion + ": adding " + column + " to " + table);
                try {
                    _db.execSQL(new StringBuilder("ALTER TABLE '")
                            .append(table)
                            .append("' ADD COLUMN ")
                            .append(column)
                            .append(" BOOLEAN DEFAULT ")
                            .append(defaultVal? "1" : "0")
                            .toString());
                } catch (SQLiteException e) {
                    Log.warn("DB upgrade < " + _fromVersion + " failed", e);
                }
            }
        }

        void addIntegerColumn(String table, String column) {
            if (_oldVersion < _fromVersion && !_tablesCreatedDuringUpgrade.contains(table)) {
                Log.debug("< " + _fromVersion + ": adding " + column + " to " + table);
                try {
                    // Existing rows read 0 for the new column instead of null.
                    _db.execSQL("ALTER TABLE '" + table + "' ADD COLUMN " + column + " INTEGER DEFAULT 0");
                } catch (SQLiteException e) {
                    Log.warn("DB upgrade < " + _fromVersion + " failed", e);
                }
            }
        }

        void addStringColumn(String table, String column) {
            if (_oldVersion < _fromVersion && !_tablesCreatedDuringUpgrade.contains(table)) {
                Log.debug("< " + _fromVersion + ": adding " + column + " to " + table);
                try {
                    // No default is given, so existing rows hold null in the new column.
                    _db.execSQL("ALTER TABLE '" + table + "' ADD COLUMN " + column + " STRING");
                } catch (SQLiteException e) {
                    Log.warn("DB upgrade < " + _fromVersion + " failed", e);
                }
            }
        }

        void addStringColumn(String table, String column, String defaultValue) {
            if (_oldVersion < _fromVersion && !_tablesCreatedDuringUpgrade.contains(table)) {
                Log.debug("< " + _fromVersion + ": adding " + column + " to " + table);
                try {
                    // The default is placed between single quotes. For "Invite", "_inviteUrlType",
                    // "PROVIDED_BY_SERVER", existing rows read PROVIDED_BY_SERVER.
                    _db.execSQL("ALTER TABLE '" + table + "' ADD COLUMN " + column + " STRING DEFAULT '" + defaultValue + "'");
                } catch (SQLiteException e) {
                    Log.warn("DB upgrade < " + _fromVersion + " failed", e);
                }
            }
        }

        void addFloatColumn(String table, String column) {
            if (_oldVersion < _fromVersion && !_tablesCreatedDuringUpgrade.contains(table)) {
                Log.debug("< " + _fromVersion + ": adding " + column + " to " + table);
                try {
                    // Declared REAL with a 0.0 default, so existing rows read 0.0.
                    _db.execSQL("ALTER TABLE '" + table + "' ADD COLUMN " + column + " REAL DEFAULT 0.0");
                } catch (SQLiteException e) {
                    Log.warn("DB upgrade < " + _fromVersion + " failed", e);
                }
            }
        }

        void addForeignColumn(String table, String column) {
            if (_oldVersion < _fromVersion && !_tablesCreatedDuringUpgrade.contains(table)) {
                Log.debug("< " + _fromVersion + ": adding " + column + " to " + table);
                try {
                    // The statement declares no default and no foreign-key constraint, so existing
                    // rows hold null.
                    _db.execSQL("ALTER TABLE '" + table + "' ADD COLUMN " + column + "_id INTEGER");
                } catch (SQLiteException e) {
                    Log.warn("DB upgrade < " + _fromVersion + " failed", e);
                }
            }
        }
    }
}
