/*
 * Stand-in for what the older app left on a phone that had it installed (the start's old-app option): its account
 * on the service (this phone's own number, signed up by the older app), its database joya.db with the CurrentUser
 * row of that account, and a few of its video messages with their thumbnails in the app's files folder, named as
 * the older app named them (its file prefix, then the video's key), recorded with the media stand-ins.
 */
package co.prisator.standin.start;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import co.prisator.common.CommonApplication;
import co.prisator.common.models.Video;
import co.prisator.standin.media.MessageFile;
import co.prisator.standin.server.ServerStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.robolectric.util.ReflectionHelpers;

final class OldInstall {
    /** The name the older app's user signed up with, and how many of its videos are left. */
    static final String NAME = "Ann Lee";
    static final int VIDEOS = 3;

    private OldInstall() {
    }

    /** Leaves the older app's account, database and files on the phone; call before the app's first screen. */
    static void leave(Context app, OtherPhones others, ServerStandIn server) throws Exception {
        OtherPhones.Person me = others.signUpOwnNumber(server, NAME);
        File db = app.getDatabasePath("joya.db");
        db.getParentFile().mkdirs();
        SQLiteDatabase joya = SQLiteDatabase.openOrCreateDatabase(db, null);
        joya.execSQL("CREATE TABLE CurrentUser (_id TEXT PRIMARY KEY, _sharedSecret TEXT, _phoneNumber TEXT,"
                + " _registered INTEGER)");
        joya.execSQL("INSERT INTO CurrentUser VALUES (?, ?, ?, 1)", new Object[] {me.id, me.secret, me.phone});
        joya.close();
        // The prefix the app's migration looks for in a build like this one.
        String prefix = ReflectionHelpers.getStaticField(Video.class,
                CommonApplication.getEnvironment().isReleaseBuild() ? "AVK_PROD_FILE_PREFIX" : "AVK_DEV_FILE_PREFIX");
        long day = 24L * 60 * 60 * 1000;
        for (int i = 0; i < VIDEOS; i++) {
            String key = UUID.randomUUID().toString();
            File video = new File(app.getFilesDir(), prefix + key + ".mp4");
            video.getParentFile().mkdirs();
            File thumb = new File(app.getFilesDir(), prefix + key + ".jpg");
            Files.write(thumb.toPath(), MessageFile.record(video, key));
            // recorded on days before this app came
            video.setLastModified(System.currentTimeMillis() - (VIDEOS - i) * day);
        }
    }
}
