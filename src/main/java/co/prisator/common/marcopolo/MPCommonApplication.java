/*
 * Application base class that wires startup and lifecycle into the HBMX layer. initializeImpl sets
 * up experiments, the connection manager, HBMX configuration, feature flags, crash reporting,
 * media, contacts, uploads and push in a fixed order, then calls greenLightGo. As the user manager
 * delegate it handles login by storing invite and existing-user flags, identifying the user and
 * sending analytics, and handles logout by ending the process. Foreground and background handlers
 * build the same PendingIntent, so a delayed cancel-uploads alarm set on backgrounding can be
 * withdrawn on return. A lock-guarded counter starts and stops a keep-alive service around nested
 * work.
 */
package co.prisator.common.marcopolo;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.format.DateUtils;

import co.prisator.common.CommonApplication;
import co.prisator.common.EventBus;
import co.prisator.common.ModelLibrary;
import co.prisator.common.features.Experiment;
import co.prisator.common.features.FeatureManager;
import co.prisator.common.hbmx.ConnectionManager;
import co.prisator.common.hbmx.TransmissionManager;
import co.prisator.common.logging.Analytics;
import co.prisator.common.marcopolo.logging.MPAppseeAnalytics;
import co.prisator.common.marcopolo.logging.MPCommonAnalytics;
import co.prisator.common.marcopolo.notifications.StatusBarNotification;
import co.prisator.common.marcopolo.push.GCMManager;
import co.prisator.common.marcopolo.push.PushManager;
import co.prisator.common.marcopolo.services.CancelUploadsReceiver;
import co.prisator.common.marcopolo.services.CleanupService;
import co.prisator.common.marcopolo.services.ContactsService;
import co.prisator.common.marcopolo.services.InviteService;
import co.prisator.common.marcopolo.services.KeepAliveService;
import co.prisator.common.marcopolo.services.SyncService;
import co.prisator.common.marcopolo.services.TransferQueuingService;
import co.prisator.common.marcopolo.ui.screens.home.HomeActivity;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.Message;
import co.prisator.common.models.User;
import co.prisator.common.models.Video;
import co.prisator.common.utils.ActivityUtils;
import co.prisator.common.utils.FrescoUtils;
import co.prisator.common.utils.Preferences;
import co.prisator.hbmx.BaseIntf;
import co.prisator.hbmx.PlatformKeyValueStore;
import co.prisator.hbmx.mp.UserManagerDelegateIntf;

import com.apptimize.Apptimize;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MPCommonApplication extends CommonApplication implements UserManagerDelegateIntf {
    static final Logger Log = LoggerFactory.getLogger(MPCommonApplication.class);
    /**
     * Fixed for the life of the process so both lifecycle handlers build matching PendingIntents;
     * the alarm can only be cancelled with the same request code that set it.
     */
    private static final int CANCEL_UPLOADS_ALARM_ID = ActivityUtils.generateViewId();
    private final Object _keepAliveCountLock = new Object();
    /**
     * Number of outstanding keep-alive requests, guarded by _keepAliveCountLock; the service is
     * meant to run while this is above zero.
     */
    private int _keepAliveCount;

    /**
     * Posted on the EventBus when login completes; the shown code only ever posts it with true.
     */
    public static class LoginEvent {
        private final boolean _loggedIn;

        public LoginEvent(boolean loggedIn) {
            _loggedIn = loggedIn;
        }

        public boolean isLoggedIn() {
            return _loggedIn;
        }
    }


    @Override
    public boolean isRecording() {
        // Only the home screen can report recording; any other current activity, or none, gives
        // false.
        boolean isRecording = false;
        Activity currentActivity = getCurrentActivity();
        if (currentActivity instanceof HomeActivity) {
            isRecording = ((HomeActivity) currentActivity).isRecording();
        }
        return isRecording;
    }

    @Override
    public boolean isPlaying() {
        // As with isRecording, false unless the home screen is current and playing.
        boolean isPlaying = false;
        Activity currentActivity = getCurrentActivity();
        if (currentActivity instanceof HomeActivity) {
            isPlaying = ((HomeActivity) currentActivity).isPlaying();
        }
        return isPlaying;
    }

    @Override
    protected synchronized void initializeImpl() {
        super.initializeImpl();

        initializeApptimize();

        ConnectionManager.getInstance().init(this);
        MPHbmx.initialize(this);

        FeatureManager.register();
        Experiment.initialize();
        if (FeatureManager.isFeatureEnabled("traceLogging")) {
            ModelLibrary.getInstance().startTracelogging();
        }

        User user = User.currentUser();
        if (user != null) {
            identify(user);
        }

        // A crash flag left by the previous run is reported once to analytics and HBMX, then
        // removed so the next start does not report it again.
        if (Preferences.getInstance().getBoolean("CRASH_DETECTED_DURING_PREVIOUS_EXECUTION")) {
            Analytics.getInstance().crashDetected(false);
            BaseIntf.didCrashDuringPreviousSession();
            Preferences.getInstance().remove("CRASH_DETECTED_DURING_PREVIOUS_EXECUTION");
        }

        FrescoUtils.initialize(this);
        ContactsService.initialize(this);
        TransmissionManager.getInstance().resetUploads();
        GCMManager.getInstance().init(this, _environment.getGcmID());
        PushManager.getInstance().init();

        MPHbmx.greenLightGo();
    }

    @Override
    public Intent getLaunchIntent(Context context, String inAction, Conversation conv, Message msg, boolean fromNotif) {
        // SINGLE_TOP reuses a home activity already on top, and NEW_TASK allows starting it from a
        // non-activity context such as a notification. conv must be non-null. msg may be null, in
        // which case only the conversation id and notification flag are sent, and VIDEO_XID is
        // added only when the message has a video.
        Intent intent = new Intent(context, CommonApplication.getInstance().getFlow().getHomeActivity());
        intent.setAction(inAction);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("SERVER_CONVERSATION_ID", conv.getXID());
        intent.putExtra("FROM_NOTIFICATION", fromNotif);
        if (msg != null) {
            intent.putExtra("MESSAGE_XID", msg.getXID());
            String videoXID = msg.getVideoXID();
            if (videoXID != null) {
                intent.putExtra("VIDEO_XID", videoXID);
            }
        }
        return intent;
    }

    @Override
    public void runSyncService() {
        // The two sync entry points differ only in the boolean passed to SyncService.run.
        SyncService.run(this, false);
    }

    @Override
    public void runSyncServiceSynchronous() {
        SyncService.run(this, true);
    }

    @Override
    public void runTransferQueuingService() {
        TransferQueuingService.run(this);
    }

    @Override
    public void runInviteService() {
        InviteService.run(this);
    }

    @Override
    public void incrementKeepAliveCount() {
        synchronized (_keepAliveCountLock) {
            // Post-increment compares the old value, so only the 0 to 1 step starts the service;
            // nested calls only add to the count.
            if (_keepAliveCount++ == 0) {
                KeepAliveService.start(this);
            }
        }
    }

    @Override
    public void decrementKeepAliveCount() {
        synchronized (_keepAliveCountLock) {
            // Only the 1 to 0 step stops the service; e.g. two increments then two decrements
            // start it once and stop it once.
            if (--_keepAliveCount == 0) {
                KeepAliveService.stop(this);
            }

            // e.g. a decrement at 0 gives -1, which skips the stop above and is clamped here so
            // the next increment starts the service again.
            if (_keepAliveCount < 0) {
                // Unbalanced calls drove the count negative; reset it to zero.
                _keepAliveCount = 0;
            }
        }
    }

    @Override
    public void updateAggregateNewVideoNotification() {
        StatusBarNotification.updateAggregateNewVideoNotification(getApplicationContext(), null);
    }

    @Override
    protected void handleAppEnteredForeground() {
        super.handleAppEnteredForeground();
        SyncService.handleAppEnteredForeground();
        // Same component and request code as in handleAppEnteredBackground, so this PendingIntent
        // matches the pending alarm and cancel removes it; returning within ten minutes keeps
        // uploads going.
        Intent serviceIntent = new Intent(this, CancelUploadsReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(this, CANCEL_UPLOADS_ALARM_ID, serviceIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmMgr.cancel(pi);

        // Status bar notifications are cleared on every return to the foreground.
        StatusBarNotification.cancelAll();
    }

    @Override
    protected void handleAppEnteredBackground() {
        super.handleAppEnteredBackground();
        if (!_initialized) {
            // Don't clean up before initialization is complete.
            return;
        }

        CleanupService.run(this);

        Intent serviceIntent = new Intent(this, CancelUploadsReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(this, CANCEL_UPLOADS_ALARM_ID, serviceIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        // ELAPSED_REALTIME_WAKEUP counts time asleep and wakes the device, firing
        // CancelUploadsReceiver ten minutes after backgrounding. FLAG_CANCEL_CURRENT replaces any
        // earlier pending intent, so backgrounding again restarts the ten-minute window.
        alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 10 * DateUtils.MINUTE_IN_MILLIS, pi);
    }

    @Override
    public void onLoginComplete(boolean didLoginFromVerifyCode) {
        // The EXISTING_USER flag stored below is read back by MPHbmx.initialize on a later start,
        // and USER_INVITED is read there when migrating an older login.
        boolean isExistingUser = !MPHbmx.getUserManager().didLoginAsNewUser();
        boolean wasInvited = MPHbmx.getUserManager().isInvited();

        PlatformKeyValueStore store = PlatformKeyValueStore.getInstance();
        store.setBoolean("USER_INVITED", wasInvited);
        store.setBoolean("EXISTING_USER", isExistingUser);

        // currentUser is used below without a null check, so a user must exist once login has
        // completed.
        User currentUser = User.currentUser();
        identify(currentUser);

        if (isExistingUser) {
            // Local video files are migrated only for accounts that existed before this login.
            Video.migrateAVKFiles();
        }

        MPCommonAnalytics.getInstance().joinExperiment();

        MPAppseeAnalytics.trackOnce("INVITED " + (wasInvited ? "YES" : "NO"));

        if (FeatureManager.unregisteredInGroups.get()) {
            Preferences.getInstance().setBoolean("DONE_ONBOARDING_UNREGISTERED_IN_GROUPS_V2", true);
        }

        EventBus.getInstance().post(new LoginEvent(true));

        CommonApplication.getInstance().runSyncService();

        MPCommonAnalytics analytics = MPCommonAnalytics.getInstance();
        analytics.identify(currentUser.getXID());
        boolean wasOnboarded = Preferences.getInstance().getBoolean("EVER_RECEIVED_VERIFY_CODE");
        // signupDone fires on every login; then exactly one of loginDone, signupFromInvite or
        // signupCold follows, chosen by the existing-user and invite flags.
        analytics.signupDone(isExistingUser, didLoginFromVerifyCode, wasOnboarded, wasInvited, currentUser);
        if (isExistingUser) {
            analytics.loginDone(didLoginFromVerifyCode, wasOnboarded);
        } else {
            if (wasInvited) {
                analytics.signupFromInvite();
            } else {
                analytics.signupCold();
            }
        }
    }

    @Override
    public void onLogout() {
        // logout runs first; System.exit then ends the process, so the next launch holds no
        // in-memory state from the old session.
        logout();
        System.exit(0);
    }

    public boolean isApptimizeEnabled() {
        // Returns false here, so initializeApptimize does nothing unless a subclass overrides
        // this.
        return false;
    }

    private void initializeApptimize() {
        if (this.isApptimizeEnabled()) {
            Apptimize.setup(this, this.getEnvironment().getApptimizeToken());
            // Each experiment run overwrites the stored experiment and cohort, so preferences keep
            // only the latest, and reports both to HBMX analytics.
            Apptimize.setOnExperimentRunListener(new Apptimize.OnExperimentRunListener() {
                @Override
                public void onExperimentRun(String experimentName, String variantName, boolean firstRun) {
                    Log.info("Joining apptimize experiment " + experimentName + " as " + variantName + ", firstRun=" + firstRun);
                    Preferences.getInstance().setString("APPTIMIZE_EXPERIMENT", experimentName);
                    Preferences.getInstance().setString("APPTIMIZE_COHORT", variantName);
                    MPHbmx.getAnalytics().joinApptimizeExperiment(experimentName, variantName);
                }
            });
        }
    }
}
