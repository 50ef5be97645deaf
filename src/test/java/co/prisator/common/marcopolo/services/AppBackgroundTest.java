package co.prisator.common.marcopolo.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.widget.TextView;

import co.prisator.common.CommonApplication;
import co.prisator.common.hbmx.TransmissionManager;
import co.prisator.common.marcopolo.MPHbmx;
import co.prisator.common.marcopolo.ui.screens.conversation.OtherAccount;
import co.prisator.common.marcopolo.ui.screens.debug.NetworkDebugActivity;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.Message;
import co.prisator.common.models.User;
import co.prisator.common.models.Video;
import co.prisator.common.utils.XIDUtils;
import co.prisator.common.ui.screens.versionCheck.VersionCheckActivity;
import co.prisator.stubs.StandInRule;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** What the app does when it goes to the background and comes back. */
@RunWith(RobolectricTestRunner.class)
public class AppBackgroundTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    private Application _app;
    /**
     * Shadow of the real alarm manager, so tests can read the alarm scheduled on going to the
     * background and fire it by hand.
     */
    private ShadowAlarmManager _alarms;

    @Before
    public void setUp() throws Exception {
        _app = RuntimeEnvironment.getApplication();
        _alarms = shadowOf((AlarmManager) _app.getSystemService(Context.ALARM_SERVICE));
        // a video waiting for its upload
        standIn.background(() -> {
            Video video = Video.createEmpty().get();
            video.setVideoUploadState(Video.VideoUploadState.READY);
            return video.update().get();
        });
    }

    /** The app was open and the user left it. */
    private void goToTheBackground() {
        // Stopping the only built activity leaves nothing on screen, and the trim with
        // TRIM_MEMORY_UI_HIDDEN is the callback Android sends when the app's UI is hidden.
        Robolectric.buildActivity(NetworkDebugActivity.class).setup().pause().stop();
        _app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
    }

    private Activity comeBack() {
        Activity activity = Robolectric.buildActivity(NetworkDebugActivity.class).setup().get();
        // Idling the main looper runs the work the app posts when an activity starts again, such
        // as dropping the pause alarm or resuming uploads.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void uploadsArePausedTenMinutesAfterTheAppGoesToTheBackground() throws Exception {
        goToTheBackground();
        ShadowAlarmManager.ScheduledAlarm alarm = _alarms.peekNextScheduledAlarm();
        // Both sides are elapsed-realtime clocks, so the trigger must lie exactly 10 × 60000 =
        // 600000 ms after the current time.
        assertEquals(10 * DateUtils.MINUTE_IN_MILLIS, alarm.getTriggerAtMs() - SystemClock.elapsedRealtime());

        assertEquals(_app.getString(co.prisator.common.marcopolo.R.string.notification_video_uploading),
                shadowOf(cancelUploads(alarm)).getContentText().toString());
    }

    /** The alarm goes off and starts CancelUploadsService, which runs: the notification it posts once done. */
    private Notification cancelUploads(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // Firing delivers the alarm's pending intent; Robolectric only records the service start,
        // so the loop skips past any other services started before CancelUploadsService.
        _alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(_app).getNextStartedService();
        while (!started.getComponent().getClassName().equals(CancelUploadsService.class.getName())) {
            started = shadowOf(_app).getNextStartedService();
        }
        // Robolectric does not run recorded services, so the test creates the service itself and
        // calls onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(CancelUploadsService.class, started).create().startCommand(0, 1);

        NotificationManager notifications = (NotificationManager) _app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service may finish on another thread, so the test polls until a notification with id
        // 0 has been posted.
        assertTrue(standIn.await(() -> shadowOf(notifications).getNotification(0) != null));
        return shadowOf(notifications).getNotification(0);
    }

    /** A recorded message in the conversation, whose upload the recorder starts (and which it keeps). */
    private Message recordAndUpload(Conversation conversation) throws Exception {
        Message message = standIn.background(() -> Message.createVideoMessage(conversation, User.currentUser(),
                Message.HiddenState.HIDDEN).get());
        // The video file gets real bytes from the other account's helper, so the upload has
        // content the server can later serve.
        Files.write(Paths.get(message.getVideo().getLocalPath()), OtherAccount.messageFile(message.getVideoXID()));
        // The upload starts here directly, as the recorder would, rather than through any screen.
        TransmissionManager.getInstance().uploadMessage(message);
        return message;
    }

    @Test
    public void uploadsGoOnInTheBackgroundUntilTheAppPausesThemAndResumeWhenItComesBack() throws Exception {
        standIn.background(() -> MPHbmx.getUserManager().registerAsTestUser("Ann Lee"));
        OtherAccount bob = new OtherAccount(standIn, "Bob");
        // Bob starts a conversation with Ann's phone on the server, and the sync copies it into
        // the local database so cid can be queried.
        String cid = bob.startConversationWith(User.currentUser().getPhone());
        standIn.background(() -> Conversation.syncAll());
        Conversation conversation = standIn.background(() -> Conversation.queryByXid(cid).get());
        goToTheBackground();

        recordAndUpload(conversation);
        // The app is backgrounded but not yet paused, so this first upload must still reach Bob.
        assertTrue(standIn.await(() -> bob.messages(cid).length() == 1));

        // the server answers late: an upload is under way when the pause comes
        standIn.server.answerLate(2000);
        Message underWay = recordAndUpload(conversation);
        cancelUploads(_alarms.peekNextScheduledAlarm());
        standIn.server.answerLate(0);
        // Answers are prompt again, so if this upload made progress after the pause it would show
        // as a 200 below.
        Message paused = recordAndUpload(conversation);
        // Two seconds of wall time, idling throughout, outlast the 2000 ms delay, so any late
        // reply has been handled before the 404 checks.
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            standIn.idle();
        }
        assertEquals(404, video(underWay));
        assertEquals(404, video(paused));

        // Returning to the app must restart both uploads: the one cut off mid-flight and the one
        // never begun.
        comeBack();
        assertTrue(standIn.await(() -> video(paused) == 200));
        assertEquals(200, video(underWay));
    }

    /** The server's answer to a request for the message's video: 200 once it has it whole. */
    private int video(Message message) throws Exception {
        return ((HttpURLConnection) new URL("http://" + standIn.server.hostAndPort() + "/files/videos/"
                + message.getVideoXID() + ".mp4").openConnection()).getResponseCode();
    }

    /** A video downloaded to the phone (its file there), fetched and last watched that long ago. */
    private Video downloaded(long ago) throws Exception {
        return standIn.background(() -> {
            Video video = Video.queryOrCreateByXid(XIDUtils.createXID()).get();
            video.setDownloadState(Video.VideoDownloadState.COMPLETE);
            // The private _localCreatedAt field is set by reflection so the download's age matches
            // the play time.
            ReflectionHelpers.setField(video, "_localCreatedAt", System.currentTimeMillis() - ago);
            video.setUserPlayStartAtMs(System.currentTimeMillis() - ago);
            // The local file has to exist so the cleanup has something to delete and the test can
            // check that it is gone.
            new File(video.getLocalPath()).createNewFile();
            return video.update().get();
        });
    }

    @Test
    public void theCleanupInTheBackgroundDeletesDownloadsWatchedOverAWeekAgo() throws Exception {
        // Eight and six days sit on either side of a one-week limit, so exactly one of the two
        // downloads should be removed.
        Video old = downloaded(8 * DateUtils.DAY_IN_MILLIS);
        Video recent = downloaded(6 * DateUtils.DAY_IN_MILLIS);
        goToTheBackground();

        assertTrue(standIn.await(() -> !new File(old.getLocalPath()).exists()));
        // The cleared download goes back to READY in the database, while the recent one keeps its
        // file and its COMPLETE state.
        assertEquals(Video.VideoDownloadState.READY, standIn.background(() -> Video.queryByXid(old.getXID()).get()).getVideoDownloadState());
        assertTrue(new File(recent.getLocalPath()).exists());
        assertEquals(Video.VideoDownloadState.COMPLETE, standIn.background(() -> Video.queryByXid(recent.getXID()).get()).getVideoDownloadState());
    }

    @Test
    public void comingBackWithinTenMinutesKeepsUploadsGoing() {
        goToTheBackground();
        comeBack();

        // Coming back before the alarm fires must remove it, so no alarm is left scheduled.
        assertNull(_alarms.peekNextScheduledAlarm());
    }

    @Test
    public void aVersionTheServiceNoLongerSupportsGetsTheHardPromptOnComingBack() throws Exception {
        // The published versions object lists only 99.0 as supported and current, so the build
        // under test is expected to fall outside it and get the hard message.
        standIn.server.publishMeta(CommonApplication.getEnvironment().getVersionsObjectName(), new JSONObject()
                .put("supportedVersions", new JSONArray().put("99.0")).put("currentVersions", new JSONArray().put("99.0"))
                .put("softMessage", "A new version is out.").put("hardMessage", "This version is no longer supported."));

        Activity current = comeBack();

        // The version check runs after the activity comes back, so the test polls until that
        // activity has started another one.
        assertTrue(standIn.await(() -> shadowOf(current).peekNextStartedActivity() != null));
        Intent prompt = shadowOf(current).getNextStartedActivity();
        assertEquals(VersionCheckActivity.class.getName(), prompt.getComponent().getClassName());
        // The prompt intent is run as its own activity, and idling lets its dialog show with the
        // hard message.
        Robolectric.buildActivity(VersionCheckActivity.class, prompt).setup();
        ShadowLooper.idleMainLooper();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("This version is no longer supported.", message.getText().toString());
    }
}
