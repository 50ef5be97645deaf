package co.prisator.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import co.prisator.common.ormlite.DatabaseOpenHelper;
import co.prisator.hbmx.PlatformKeyValueStore;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A first database creation carries the login of the older app over from its joya.db. */
@RunWith(RobolectricTestRunner.class)
public class OldLoginMigrationTest {
    @Test
    public void credentialsOfTheOldDatabaseReachTheKeyValueStore() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File old = context.getDatabasePath("joya.db");
        old.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(old, null);
        db.execSQL("CREATE TABLE CurrentUser (_id TEXT, _sharedSecret TEXT)");
        db.execSQL("INSERT INTO CurrentUser VALUES (?, ?)", new Object[] { "u-old", "s3cret" });
        db.close();

        // The app starts after the old database is in place (so not through StandInRule). The program's
        // database is opened once per sandbox; in this test's fresh data directory a new helper
        // creates it again, as on a first start.
        CommonApplication.getInstance().initialize();
        if (!context.getDatabasePath("marcopolo.db").exists()) {
            DatabaseOpenHelper helper = new DatabaseOpenHelper(context);
            helper.getWritableDatabase();
            helper.close();
        }

        PlatformKeyValueStore store = PlatformKeyValueStore.getInstance();
        assertEquals("u-old", store.getString("AVK_USER_ID"));
        assertEquals("s3cret", store.getString("AVK_SHARED_SECRET"));
    }

    @Test
    public void anOldDatabaseWithoutALoginTableLeavesTheNewOneWorking() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File old = context.getDatabasePath("joya.db");
        old.getParentFile().mkdirs();
        SQLiteDatabase.openOrCreateDatabase(old, null).close();

        CommonApplication.getInstance().initialize();
        if (!context.getDatabasePath("marcopolo.db").exists()) {
            DatabaseOpenHelper helper = new DatabaseOpenHelper(context);
            helper.getWritableDatabase();
            helper.close();
        }

        assertTrue(context.getDatabasePath("marcopolo.db").exists());
    }
}
