package co.prisator.common.marcopolo.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import co.prisator.common.RestApiCall;
import co.prisator.common.marcopolo.MPHbmx;
import co.prisator.common.marcopolo.R;
import co.prisator.common.marcopolo.ui.screens.conversation.PhoneDevice;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.Invite;
import co.prisator.common.models.Message;
import co.prisator.common.models.User;
import co.prisator.common.utils.XIDUtils;
import co.prisator.hbmx.mp.InviteBatch;
import co.prisator.hbmx.mp.InviteSource;
import co.prisator.marcopolo.kik.ui.screens.home.MPKHomeActivity;
import co.prisator.stubs.StandInRule;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Pushes from the server stand-in, through GCM's receiver, into the database and the status bar. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * This is not annotated as a rule itself: the chain below applies it inside PhoneDevice, so
     * PhoneDevice is set up first and torn down last.
     */
    public StandInRule standIn = new StandInRule();
    /** The conversation screen records: the phone has a camera and a microphone. */
    @Rule
    public RuleChain rules = RuleChain.outerRule(new PhoneDevice()).around(standIn);

    private Application _app;
    /**
     * This phone's own number, the one that the second user's conversations name as a member.
     */
    private String _me;
    /**
     * The second user's secret, passed as the auth argument of every standIn.http call made as
     * that user.
     */
    private String _bob;
    private String _bobId;
    /**
     * The one-to-one conversation made in setUp.
     */
    private String _cid;


    /** Bob says hello, and the app syncs the conversation. */
    private Conversation bobSaysHello() throws Exception {
        // A fresh XID keeps each message new; the sync then loads the conversation into the local
        // database before it is read back.
        standIn.http("PUT", "conversations/" + _cid + "/messages/" + XIDUtils.createXID(), "{\"text\":\"hi\"}", _bob);
        standIn.background(() -> Conversation.syncAll());
        return standIn.background(() -> Conversation.queryByXid(_cid).get());
    }

    /** Bob sends a video message to the conversation, its video already up; the server pushes it. */
    private void bobSendsVideo(String mid, String vid) throws Exception {
        // The video record is made and its file uploaded before the message that names it is put.
        standIn.http("POST", "videos/" + vid, "{}", _bob);
        standIn.http("PUT", "files/videos/" + vid + ".mp4", "mp4", _bob);
        standIn.http("PUT", "conversations/" + _cid + "/messages/" + mid, "{\"video_id\":\"" + vid + "\"}", _bob);
    }

    /** This phone's own video message in the conversation, synced. */
    private String annSendsVideo() throws Exception {
        String mid = XIDUtils.createXID();
        standIn.background(() -> {
            RestApiCall put = new RestApiCall(RestApiCall.Method.PUT, "conversations/" + _cid + "/messages/" + mid);
            put.addBodyParam("video_id", XIDUtils.createXID());
            return put.executeSynchronous();
        });
        standIn.background(() -> Conversation.syncAll());
        return mid;
    }

    /** The app invites the person with that phone number (a conversation posted with them); its id. */
    private String annInvites(String phone) throws Exception {
        // The invitee is found or made as a local user by phone number, and the new conversation's
        // XID is returned.
        return standIn.background(() -> Conversation.createForInvitedUser(User.queryOrCreateByPhone(phone).get(),
                Invite.InviteType.CLIENT, InviteSource.ADD_CONTACTS, InviteBatch.INDIVIDUAL, null).get().getXID());
    }

    /** The text of the one notification in the status bar, once there is one. */
    private String notificationText() throws Exception {
        // Waits for exactly one notification; if any other count remains at the timeout, the
        // assertion fails here, before the text is read.
        assertTrue(standIn.await(() -> shadowOf(notifications()).size() == 1));
        return shadowOf(notifications()).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private NotificationManager notifications() {
        return (NotificationManager) _app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Before
    public void signInAndRegisterForPushes() throws Exception {
        _app = RuntimeEnvironment.getApplication();
        // Grants the app the permission that GCM message broadcasts carry.
        shadowOf(_app).grantPermissions("com.google.android.c2dm.permission.SEND");
        standIn.background(() -> MPHbmx.getUserManager().registerAsTestUser("Ann"));
        _me = User.currentUser().getPhone();
        // Signed in now, the app registers its GCM token on the next connectivity change.
        assertTrue(standIn.await(() -> !GCMManager.getInstance()._gcmInitializing));
        // Sent only once the manager has stopped initializing; the await after it waits for the
        // registration to finish.
        _app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(standIn.await(() -> GCMManager.getInstance()._gcmInitialized));
        // Registered with no secret; the reply gives the new user's secret and user id.
        JSONObject bob = new JSONObject(standIn.http("POST", "registration/test_user", "{\"name\":\"Bob\"}", null));
        _bob = bob.getString("secret");
        _bobId = bob.getJSONObject("user").getString("user_id");
        // Made by the second user with this phone's number as the only listed member.
        _cid = new JSONObject(standIn.http("POST", "conversations", "{\"members\":[{\"phone\":\"" + _me + "\"}]}", _bob))
                .getString("conversation_id");
    }

    @Test
    public void aPushInTheBackgroundIsSyncedAndItsNotificationOpensTheConversation() throws Exception {
        String mid = XIDUtils.createXID();
        String vid = XIDUtils.createXID();
        bobSendsVideo(mid, vid);

        // No activity is open, so the push is handled in the background: first the message reaches
        // the database, then one notification is shown.
        assertTrue(standIn.await(() -> Message.queryByXid(mid).get() != null));
        assertTrue(standIn.await(() -> shadowOf(notifications()).size() == 1));
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        // The notification's pending intent opens the home screen with the conversation, message
        // and video XIDs as extras.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MPKHomeActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(_cid, tap.getStringExtra("SERVER_CONVERSATION_ID"));
        assertEquals(mid, tap.getStringExtra("MESSAGE_XID"));
        assertEquals(vid, tap.getStringExtra("VIDEO_XID"));
    }

    @Test
    public void aPushWhileHomeIsOpenShowsTheBannerThatOpensTheConversation() throws Exception {
        // The display's frames wait for the clock, so the banner's animations don't run it past its 3 s at once.
        ShadowChoreographer.setPaused(true);
        // Built and set up, the home screen is resumed and in front when the push arrives.
        MPKHomeActivity home = Robolectric.buildActivity(MPKHomeActivity.class).setup().get();
        bobSendsVideo(XIDUtils.createXID(), XIDUtils.createXID());

        View banner = null;
        // The app's clock moves 10 ms a turn, as a phone's does, while the push comes.
        for (long end = System.currentTimeMillis() + 20000; banner == null && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            standIn.idle();
            banner = banner(home);
            Thread.sleep(10);
        }
        assertNotNull(banner);
        assertEquals("Bob sent you a video",
                ((TextView) banner.findViewById(R.id.top_activity_notification_text)).getText().toString());
        // Clicking the banner starts the home activity again; the shadow records that start rather
        // than launching it.
        banner.performClick();
        // The home screen is brought to the front with the conversation to show.
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(MPKHomeActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(_cid, open.getStringExtra("SERVER_CONVERSATION_ID"));
    }

    /** The in-app banner over the activity's window, if shown. */
    private static View banner(Activity activity) {
        // Looks through the views added to the activity's window manager; a view whose parent is
        // null has been removed, so only an attached banner counts.
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        for (View window : windows.getViews()) {
            if (window.findViewById(R.id.top_activity_notification_text) != null && window.getParent() != null) {
                return window;
            }
        }
        return null;
    }

    @Test
    public void theSyncOnOpeningTheAppBringsTheMutedAndBlockedLists() throws Exception {
        // The hello syncs the conversation and the second user into the local database, so both
        // rows exist for the flags to land on.
        bobSaysHello();
        // On another phone of the same account the conversation was muted and Bob blocked.
        standIn.background(() -> new RestApiCall(RestApiCall.Method.PUT, "me/muted/" + _cid).executeSynchronous());
        standIn.background(() -> new RestApiCall(RestApiCall.Method.PUT, "me/blocked/" + _bobId).executeSynchronous());

        // Opening the home screen is the only step after the PUTs, so when the flags arrive they
        // show that its sync brought both lists.
        Robolectric.buildActivity(MPKHomeActivity.class).setup();

        assertTrue(standIn.await(() -> Conversation.queryByXid(_cid).get().isMuted() && User.queryByXid(_bobId).get().isBlocked()));
    }

    @Test
    public void theSamePushWhileTheConversationIsOpenShowsNoNotification() throws Exception {
        // Synced first so the conversation is in the database and can be opened from the intent's
        // extra.
        standIn.background(() -> Conversation.syncAll());
        Conversation conversation = standIn.background(() -> Conversation.queryByXid(_cid).get());
        Intent open = new Intent(_app, MPKHomeActivity.class).setAction("NEW_MESSAGE").putExtra("SERVER_CONVERSATION_ID", _cid);
        MPKHomeActivity home = Robolectric.buildActivity(MPKHomeActivity.class, open).setup().get();
        // The home screen opens the conversation named by the NEW_MESSAGE intent; the test waits
        // for this so the push arrives while the conversation is in view.
        assertTrue(standIn.await(() -> home.isViewingConversation(conversation)));
        // Synchronized because the receiver adds to it while the await condition reads it.
        Set<String> newVideos = Collections.synchronizedSet(new HashSet<>());
        _app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                newVideos.add(intent.getStringExtra("mid"));
            }
        }, new IntentFilter(".NEW_VIDEO"));

        String mid = XIDUtils.createXID();
        bobSendsVideo(mid, XIDUtils.createXID());

        assertTrue(standIn.await(() -> newVideos.contains(mid) && Message.queryByXid(mid).get() != null));
        // Runs pending work before counting, so a notification posted late, after the broadcast,
        // would still be seen.
        standIn.idle();
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void bobWatchingTheConversationShowsHimThereAsHeWatchesTheNewestMessage() throws Exception {
        String mid = annSendsVideo();
        Intent open = new Intent(_app, MPKHomeActivity.class).setAction("NEW_MESSAGE").putExtra("SERVER_CONVERSATION_ID", _cid);
        MPKHomeActivity home = Robolectric.buildActivity(MPKHomeActivity.class, open).setup().get();
        // The indicator that the other member is watching.
        View watching = home.findViewById(R.id.fragment_conversation_is_watching);

        // Bob watches from the moment this phone is in the conversation too: only then is it told of him.
        assertTrue(standIn.await(() -> {
            // Sent on every poll, so the first presence put after this phone joins the
            // conversation is the one that shows the indicator.
            standIn.http("PUT", "conversations/" + _cid + "/presence", "{\"watching\":\"" + mid + "\"}", _bob);
            return watching.getVisibility() == View.VISIBLE;
        }));
    }

    @Test
    public void bobWatchingAVideoMarksItWatchedAndTheBackgroundAppTellsSo() throws Exception {
        String mid = annSendsVideo();

        // A seen report with no body, made as the second user, on this phone's own message.
        standIn.http("POST", "conversations/" + _cid + "/messages/" + mid + "/seen", null, _bob);

        assertTrue(standIn.await(() -> Message.queryByXid(mid).get().isViewedByRecipient()));
        // The app is not in front here, so the watched report comes as a notification.
        assertEquals("Bob watched your video", notificationText());
    }

    @Test
    public void bobDeletingHisVideoTakesItAndItsNotificationAway() throws Exception {
        String mid = XIDUtils.createXID();
        bobSendsVideo(mid, XIDUtils.createXID());
        // Waits for the push's notification to exist before the delete, so the delete has to take
        // away a notification that is already shown.
        notificationText();

        standIn.http("DELETE", "conversations/" + _cid + "/messages/" + mid, null, _bob);

        // The message stays in the database, marked deleted, rather than being gone.
        assertTrue(standIn.await(() -> Message.queryByXid(mid).get().isDeleted() && shadowOf(notifications()).size() == 0));
    }

    @Test
    public void theUploadCompletingMarksAVideoWatchedWhileItCameNotViewedAgain() throws Exception {
        String mid = XIDUtils.createXID();
        String vid = XIDUtils.createXID();
        // Only the message is put, with no upload yet, so it arrives naming a video whose file is
        // not there.
        standIn.http("PUT", "conversations/" + _cid + "/messages/" + mid, "{\"video_id\":\"" + vid + "\"}", _bob);
        assertTrue(standIn.await(() -> Message.queryByXid(mid).get() != null));
        standIn.background(() -> {
            Message.queryByXid(mid).get().markAsViewed();
            // background takes a callable that returns a value, hence the null.
            return null;
        });
        assertTrue(standIn.await(() -> Message.queryByXid(mid).get().isViewed()));

        // Uploading the file completes the video; the message that was marked viewed then reads as
        // not viewed.
        standIn.http("PUT", "files/videos/" + vid + ".mp4", "mp4", _bob);

        assertTrue(standIn.await(() -> !Message.queryByXid(mid).get().isViewed()));
    }

    @Test
    public void bobRenamingAGroupRenamesItHereAndTellsSo() throws Exception {
        // A group conversation with a title, made as the second user with this phone as a member,
        // then synced in before the rename.
        String group = new JSONObject(standIn.http("POST", "conversations", "{\"group\":true,\"title\":\"Hikers\","
                + "\"members\":[{\"phone\":\"" + _me + "\"}]}", _bob)).getString("conversation_id");
        standIn.background(() -> Conversation.syncAll());

        standIn.http("POST", "conversations/" + group, "{\"title\":\"Climbers\"}", _bob);

        // The notification text is checked first; the title change is then awaited in the
        // database.
        assertEquals("Bob named the group Climbers", notificationText());
        assertTrue(standIn.await(() -> Conversation.queryByXid(group).get().getTitle().equals("Climbers")));
    }

    @Test
    public void anInviteeSigningUpTurnsTheirPendingChatIntoAnOrdinaryOneWithAnAlert() throws Exception {
        String eve = "+15550104444";
        String cid = annInvites(eve);
        // Still pending, because the invitee has no account yet.
        assertTrue(standIn.background(() -> Conversation.queryByXid(cid).get().isInvitedConversation()));

        // Eve signs up from her phone (a test number, verified without its code).
        standIn.http("POST", "registration/start", "{\"phone\":\"" + eve + "\"}", null);
        // The secret from the verify reply authorizes the complete step, which sets the name.
        String secret = new JSONObject(standIn.http("POST", "registration/verify",
                "{\"phone\":\"" + eve + "\",\"auto\":true}", null)).getString("secret");
        standIn.http("POST", "registration/complete", "{\"first_name\":\"Eve\",\"last_name\":\"Moss\"}", secret);

        assertEquals("Eve Moss joined MarcoPolo", notificationText());
        // The same conversation, found by its XID, stops being an invited one.
        assertTrue(standIn.await(() -> !Conversation.queryByXid(cid).get().isInvitedConversation()));
    }

    @Test
    public void aDayAfterAnUnacceptedInviteTheRepeatInviteNotificationOpensThePendingChat() throws Exception {
        String finn = "+15550105555";
        String cid = annInvites(finn);

        standIn.server.advance(TimeUnit.HOURS.toMillis(25));

        assertEquals(finn + " has not joined MarcoPolo yet. Invite again?", notificationText());
        Intent tap = shadowOf(shadowOf(notifications()).getAllNotifications().get(0).contentIntent).getSavedIntent();
        // The tap carries the repeat-invite action with the pending conversation's id, and the
        // conversation stays invited.
        assertEquals(".REPEAT_INVITE", tap.getAction());
        assertEquals(cid, tap.getStringExtra("SERVER_CONVERSATION_ID"));
        assertTrue(standIn.background(() -> Conversation.queryByXid(cid).get().isInvitedConversation()));
    }
}
