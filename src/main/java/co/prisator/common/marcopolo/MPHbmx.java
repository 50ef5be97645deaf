/*
 * Configures the HBMX application layer during MPCommonApplication.initializeImpl. It registers
 * callbacks and the app's own tables, converts a device login stored in older preferences into an
 * ExistingLogin once, and then gives the user manager its delegate, locale and push token. The
 * device id the user manager returns is copied to the model library.
 */
package co.prisator.common.marcopolo;

import co.prisator.common.ModelLibrary;
import co.prisator.common.marcopolo.hbmx.MPCommonHbmxCallbacks;
import co.prisator.common.models.Message;
import co.prisator.common.models.User;
import co.prisator.hbmx.PlatformKeyValueStore;
import co.prisator.hbmx.mp.ApplicationIntf;
import co.prisator.hbmx.mp.ExistingLogin;
import co.prisator.hbmx.mp.InviteBatch;
import co.prisator.hbmx.mp.UserManagerIntf;
import co.prisator.hbmx.mp.UserRecord;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class MPHbmx extends ApplicationIntf {

    public static void initialize(MPCommonApplication commonApp) {
        configure(new MPCommonHbmxCallbacks());

        // Tell HBMX what our custom DB tables are
        getDataLayer().setTables(
                new Message.Table(),
                new User.Table());

        // Login (if possible)
        ExistingLogin login = null;

        PlatformKeyValueStore prefs = PlatformKeyValueStore.getInstance();

        // MIGRATED_TO_USER_MGR is set the first time migration runs, so a device with stored
        // credentials migrates at most once.
        boolean isMigrated = prefs.getBoolean("MIGRATED_TO_USER_MGR");
        boolean existingUser = prefs.getBoolean("EXISTING_USER");

        String phoneE164Number = prefs.getString("PHONE_NUMBER");
        String deviceId = prefs.getString("DEVICE_ID");
        String deviceSecret = prefs.getString("SECRET");
        String userId = prefs.getString("SERVER_USER_ID");

        // Migrate existing user's information over to HBMX
        if (deviceId != null && !isMigrated) {
            prefs.setBoolean("MIGRATED_TO_USER_MGR", true);
            // The user record comes from the local user found by the stored phone number; if none
            // is found, the login carries a null record.
            User modelUser = User.queryByPhone(phoneE164Number).uncheckedGet();

            UserRecord userRecord = null;
            if (modelUser != null) {
                userRecord = new UserRecord(
                        modelUser.getXID(),
                        modelUser.getFirstName(),
                        modelUser.getLastName(),
                        modelUser.isRegistered(),
                        modelUser.getPhone(),
                        modelUser.getEmail(),
                        null,
                        null,
                        prefs.getBoolean("USER_INVITED"),
                        null,
                        InviteBatch.NONE,
                        0,
                        0,
                        0,
                        0,
                        0,
                        false
                );
            }
            // login stays null when no device id is stored or migration already ran, and
            // configureWithExistingLogin then receives null.
            login = new ExistingLogin(deviceId, deviceSecret, userId, !existingUser, userRecord);
        }

        UserManagerIntf userMgr = getUserManager();

        userMgr.setDelegate(commonApp);
        // Whatever device id the user manager returns, new or carried over, is what the model
        // library uses from here on.
        String newDeviceId = userMgr.configureWithExistingLogin(login);

        // Set the device id locally
        ModelLibrary.getInstance().setDeviceID(newDeviceId);

        // Set locale on HBMX
        Locale loc = Locale.getDefault();
        TimeZone m_tz = Calendar.getInstance().getTimeZone();
        // The locale goes as its toString form, e.g. en_US, together with the default time zone
        // id, e.g. America/New_York.
        userMgr.setLocale(loc.toString(), m_tz.getID());

        // Set push token
        String gcmToken = prefs.getString("GCM_TOKEN");
        // A push token is passed only if one was stored earlier.
        if (gcmToken != null) {
            userMgr.setPushToken(gcmToken);
        }

        // Clear the REST API callbacks
        getRestApi().setCallbacks(null);
    }
}
