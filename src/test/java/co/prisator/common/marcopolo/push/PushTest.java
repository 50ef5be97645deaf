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
import co.prisator.common.models.Message;
import co.prisator.common.models.User;
import co.prisator.common.utils.XIDUtils;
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
    public StandInRule standIn = new StandInRule();
    /** The conversation screen records: the phone has a camera and a microphone. */
    @Rule
    public RuleChain rules = RuleChain.outerRule(new PhoneDevice()).around(standIn);

    private Application _app;
    private String _bob;
    private String _bobId;
    private String _cid;


    /** Bob says hello, and the app syncs the conversation. */
    private Conversation bobSaysHello() throws Exception {
        standIn.http("PUT", "conversations/" + _cid + "/messages/" + XIDUtils.createXID(), "{\"text\":\"hi\"}", _bob);
        standIn.background(() -> Conversation.syncAll());
        return standIn.background(() -> Conversation.queryByXid(_cid).get());
    }

    /** Bob sends a video message to the conversation; the server pushes it once the video is up. */
    private void bobSendsVideo(String mid, String vid) throws Exception {
        standIn.http("PUT", "conversations/" + _cid + "/messages/" + mid, "{\"video_id\":\"" + vid + "\"}", _bob);
        standIn.http("PUT", "files/videos/" + vid + ".mp4", "mp4", _bob);
    }

    private NotificationManager notifications() {
        return (NotificationManager) _app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Before
    public void signInAndRegisterForPushes() throws Exception {
        _app = RuntimeEnvironment.getApplication();
        shadowOf(_app).grantPermissions("com.google.android.c2dm.permission.SEND");
        standIn.background(() -> MPHbmx.getUserManager().registerAsTestUser("Ann"));
        String me = User.currentUser().getPhone();
        // Signed in now, the app registers its GCM token on the next connectivity change.
        assertTrue(standIn.await(() -> !GCMManager.getInstance()._gcmInitializing));
        _app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(standIn.await(() -> GCMManager.getInstance()._gcmInitialized));
        JSONObject bob = new JSONObject(standIn.http("POST", "registration/test_user", "{\"name\":\"Bob\"}", null));
        _bob = bob.getString("secret");
        _bobId = bob.getJSONObject("user").getString("user_id");
        _cid = new JSONObject(standIn.http("POST", "conversations", "{\"members\":[{\"phone\":\"" + me + "\"}]}", _bob))
                .getString("conversation_id");
    }

    @Test
    public void aPushInTheBackgroundIsSyncedAndItsNotificationOpensTheConversation() throws Exception {
        String mid = XIDUtils.createXID();
        String vid = XIDUtils.createXID();
        bobSendsVideo(mid, vid);

        assertTrue(standIn.await(() -> Message.queryByXid(mid).get() != null));
        assertTrue(standIn.await(() -> shadowOf(notifications()).size() == 1));
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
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
        banner.performClick();
        // The home screen is brought to the front with the conversation to show.
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(MPKHomeActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(_cid, open.getStringExtra("SERVER_CONVERSATION_ID"));
    }

    /** The in-app banner over the activity's window, if shown. */
    private static View banner(Activity activity) {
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
        bobSaysHello();
        // On another phone of the same account the conversation was muted and Bob blocked.
        standIn.background(() -> new RestApiCall(RestApiCall.Method.PUT, "me/muted/" + _cid).executeSynchronous());
        standIn.background(() -> new RestApiCall(RestApiCall.Method.PUT, "me/blocked/" + _bobId).executeSynchronous());

        Robolectric.buildActivity(MPKHomeActivity.class).setup();

        assertTrue(standIn.await(() -> Conversation.queryByXid(_cid).get().isMuted() && User.queryByXid(_bobId).get().isBlocked()));
    }

    @Test
    public void theSamePushWhileTheConversationIsOpenShowsNoNotification() throws Exception {
        standIn.background(() -> Conversation.syncAll());
        Conversation conversation = standIn.background(() -> Conversation.queryByXid(_cid).get());
        Intent open = new Intent(_app, MPKHomeActivity.class).setAction("NEW_MESSAGE").putExtra("SERVER_CONVERSATION_ID", _cid);
        MPKHomeActivity home = Robolectric.buildActivity(MPKHomeActivity.class, open).setup().get();
        assertTrue(standIn.await(() -> home.isViewingConversation(conversation)));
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
        standIn.idle();
        assertEquals(0, shadowOf(notifications()).size());
    }
}
