package co.prisator.common.marcopolo.ui.screens.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.prisator.common.marcopolo.MPHbmx;
import co.prisator.common.marcopolo.R;
import co.prisator.common.marcopolo.ui.screens.conversationArchive.ConversationArchiveActivity;
import co.prisator.common.marcopolo.ui.screens.home.HomeActivity;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.Invite;
import co.prisator.common.models.Message;
import co.prisator.common.models.User;
import co.prisator.common.models.Video;
import co.prisator.common.ui.screens.player.PlayerFragment;
import co.prisator.common.utils.XIDUtils;
import co.prisator.common.video.camera.CameraManager;
import co.prisator.hbmx.AudioEffect;
import co.prisator.hbmx.PlatformKeyValueStore;
import co.prisator.hbmx.mp.InviteBatch;
import co.prisator.hbmx.mp.InviteSource;
import co.prisator.marcopolo.kik.ui.screens.home.MPKHomeActivity;
import co.prisator.stubs.StandInRule;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * A conversation opened from a push: its unread messages play in order, with the progress line advancing, and are
 * marked seen on the server; a paused one plays on; older messages are in its archive, which plays one; a recording
 * made in it becomes a message that is uploaded and posted, with its thumbnail, with the recording banner shown
 * meanwhile, and which Save video copies into the media store; its recorder's flip button and voices, clear of the title
 * bar and of each other, take a finger's touch, and its caption field is laid out. Tips plays the bot's videos.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationFragmentTest {
    public StandInRule standIn = new StandInRule();
    @Rule
    public RuleChain rules = RuleChain.outerRule(new PhoneDevice()).around(standIn);

    OtherAccount _bob;
    String _cid;
    final String[] _mids = new String[2];

    @Before
    public void bobSendsTwoVideos() throws Exception {
        standIn.background(() -> MPHbmx.getUserManager().registerAsTestUser("Ann Lee"));
        // the sign-up's first sync, which marks seen what it finds, is over before Bob's videos
        assertTrue(standIn.await(() -> PlatformKeyValueStore.getInstance().getBoolean("INITIAL_SYNC_COMPLETE")));
        _bob = new OtherAccount(standIn, "Bob");
        _cid = _bob.startConversationWith(User.currentUser().getPhone());
        for (int i = 0; i < 2; i++) {
            _mids[i] = XIDUtils.createXID();
            _bob.sendVideo(_cid, _mids[i], XIDUtils.createXID());
            Thread.sleep(1100);
        }
        standIn.background(() -> Conversation.syncAll());
    }

    ConversationFragment open() {
        Intent push = new Intent(RuntimeEnvironment.getApplication(), MPKHomeActivity.class)
                .setAction("NEW_MESSAGE").putExtra("SERVER_CONVERSATION_ID", _cid);
        return conversationOf(Robolectric.buildActivity(MPKHomeActivity.class, push).setup().get());
    }

    static ConversationFragment conversationOf(MPKHomeActivity home) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof ConversationFragment) {
                return (ConversationFragment) f;
            }
        }
        throw new AssertionError("no conversation fragment");
    }

    /**
     * Robolectric has no EGL, so the player's and the camera preview's GL texture views never get their surfaces: the
     * player is told so, as its renderer's first onSurfaceChanged does, and the recorder is readied for the camera,
     * as the preview's start does once it has its surface.
     */
    static void surfacesReady(ConversationFragment conversation) throws Exception {
        surfaceReady(conversation._player);
        conversation._recorder._recorder.prepareForCamera();
    }

    static void surfaceReady(PlayerFragment player) throws Exception {
        Field ready = PlayerFragment.class.getDeclaredField("_surfaceReady");
        ready.setAccessible(true);
        ready.setBoolean(player, true);
        Method start = PlayerFragment.class.getDeclaredMethod("startNextPlaybackIntent");
        start.setAccessible(true);
        start.invoke(player);
    }

    static View withText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Runs the main looper with its clock until the condition holds. */
    boolean run(Callable<Boolean> until, Runnable each) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            each.run();
            if (until.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    boolean seenByMe(String mid) throws Exception {
        JSONArray messages = _bob.messages(_cid);
        for (int i = 0; i < messages.length(); i++) {
            if (messages.getJSONObject(i).getString("message_id").equals(mid)) {
                return messages.getJSONObject(i).getJSONObject("viewers").has(User.currentUserXid());
            }
        }
        return false;
    }

    @Test
    public void unreadMessagesPlayInOrderAndAreMarkedSeen() throws Exception {
        ConversationFragment conversation = open();
        surfacesReady(conversation);
        List<String> played = new ArrayList<>();
        conversation._player.message.getObservable().subscribe(m -> {
            if (m != null && !played.contains(m.getXID())) {
                played.add(m.getXID());
            }
        });
        // the progress line under the player shows, and advances as a message plays
        float[] progress = new float[1];
        assertTrue(run(() -> seenByMe(_mids[0]) && seenByMe(_mids[1]), () -> progress[0] = Math.max(progress[0],
                conversation._view._playbackProgress.isShown()
                        ? ReflectionHelpers.getField(conversation._view._playbackProgress, "_progressOverride") : 0f)));
        assertEquals(List.of(_mids), played);
        assertTrue(progress[0] > 0);
    }

    @Test
    public void aPausedMessagePlayedAgainGoesOnPlaying() throws Exception {
        ConversationFragment conversation = open();
        surfacesReady(conversation);
        // a touch on the player pauses the first message as it starts playing
        boolean[] paused = new boolean[1];
        List<String> after = new ArrayList<>();
        conversation.configuration.getObservable().subscribe(c -> {
            if (paused[0]) {
                after.add(c + " " + conversation._player.message.get().getXID());
            } else if (c == ConversationFragment.Configuration.PLAYING) {
                conversation.onPlayerTouched();
                paused[0] = true;
            }
        });
        assertTrue(run(() -> paused[0], () -> { }));
        // another plays it again: it plays on (the app's animations move the clock, so it ends soon after)
        conversation.onPlayerTouched();
        standIn.idle();
        assertEquals(Arrays.asList("BUFFERING " + _mids[0], "PLAYING " + _mids[0]), after.subList(0, 2));
    }

    @Test
    public void aRecordingStartedWhileTheLastMessagePlaysStaysRecording() throws Exception {
        ConversationFragment conversation = open();
        surfacesReady(conversation);
        boolean[] recording = new boolean[1];
        conversation.configuration.getObservable().subscribe(c -> {
            if (!recording[0] && c == ConversationFragment.Configuration.PLAYING
                    && conversation._player.message.get().getXID().equals(_mids[1])) {
                recording[0] = true;
                conversation.startRecording();
            }
        });
        assertTrue(run(() -> recording[0], () -> { }));
        // the last message plays to its end meanwhile
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertEquals(ConversationFragment.Configuration.RECORDING, conversation.configuration.get());
        // its stop ends it, the banner going as in record()
        View banner = conversation.getView().findViewById(R.id.recording_banner_container);
        conversation.stopRecording();
        assertTrue(run(() -> !banner.isShown(), () -> { }));
    }

    /** The conversation, once its unread messages have played and its recorder shows. */
    ConversationFragment openToRecord() throws Exception {
        ConversationFragment conversation = open();
        surfacesReady(conversation);
        run(() -> conversation.configuration.get() == ConversationFragment.Configuration.PREVIEW
                && !conversation._player.isPlaying.get(), () -> { });
        return conversation;
    }

    /** Records a second of the camera's picture in the conversation, the recording banner shown meanwhile; the recorded message. */
    Message record(ConversationFragment conversation) throws Exception {
        conversation.startRecording();
        assertTrue(run(() -> conversation.configuration.get() == ConversationFragment.Configuration.RECORDING, () -> { }));
        // the recording banner shows above the conversation while it records
        View banner = conversation.getView().findViewById(R.id.recording_banner_container);
        assertTrue(banner.isShown());
        // the camera's NV21 preview frames (640x480), every 40 ms for a second
        ShadowCamera camera = Shadows.shadowOf((Camera) ReflectionHelpers.getField(CameraManager.getInstance(), "_camera"));
        for (int i = 0; i < 25; i++) {
            byte[] frame = new byte[640 * 480 * 3 / 2];
            Arrays.fill(frame, 0, 640 * 480, (byte) (16 + i));
            Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
            camera.invokePreviewCallback(frame);
            ShadowLooper.idleMainLooper(40, TimeUnit.MILLISECONDS);
            Thread.sleep(40);
        }
        Message recorded = conversation._recorder.getMessage();
        conversation.stopRecording();
        assertTrue(run(() -> !banner.isShown(), () -> { }));
        return recorded;
    }

    @Test
    public void aRecordingBecomesAMessageThatIsUploadedAndPosted() throws Exception {
        Message recorded = record(openToRecord());

        // Bob sees the message once it is posted, that is once its video is up.
        assertTrue(run(() -> _bob.messages(_cid).length() == 3, () -> { }));
        JSONObject posted = _bob.messages(_cid).getJSONObject(2);
        assertEquals(recorded.getXID(), posted.getString("message_id"));
        assertEquals(recorded.getVideoXID(), posted.getJSONObject("video").getString("video_id"));
        assertTrue(standIn.await(() -> !Message.queryByXid(recorded.getXID()).get().isHidden()));
        // its thumbnail, made from its frames: the phone's for its cell, and the server's for Bob's phone
        assertTrue(standIn.await(() -> Video.queryByXid(recorded.getVideoXID()).get().isLocalThumbReady()));
        assertTrue(new File(recorded.getVideo().getThumbPath()).length() > 0);
        _bob.http("GET", "files/thumbs/" + recorded.getVideoXID() + ".jpg", null);
    }

    /** A finger's tap at the view's centre, through the window's touch dispatch. */
    static void touch(ConversationFragment conversation, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            conversation.getActivity().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theCameraFlipsAndAVoiceIsChosenByTouches() throws Exception {
        ConversationFragment conversation = openToRecord();
        View root = conversation.getView();
        // the flip button turns to the back camera
        View flip = root.findViewById(R.id.recorder_fragment_flip_button);
        assertTrue(run(flip::isShown, () -> { }));
        touch(conversation, flip);
        assertTrue(run(() -> !CameraManager.getInstance().isFrontCameraOpen(), () -> { }));
        // "Voice" shows the voices; the first of them, the robot, as a finger touches its image
        touch(conversation, root.findViewById(R.id.view_effects_voice_filter_toggle_btn_vertical));
        touch(conversation, root.findViewById(R.id.view_effects_voice_filter_controls_vertical)
                .findViewById(R.id.voice_filter_controls_button_img));
        assertEquals(AudioEffect.ROBOT, conversation._recorder.getAudioEffect());
    }

    @Test
    public void theCaptionFieldIsLaidOutAndUnseenWhileEmpty() throws Exception {
        ConversationFragment conversation = openToRecord();
        TextView caption = conversation.getView().findViewById(R.id.recorder_fragment_caption_text);
        assertTrue(caption.isShown() && caption.getHeight() > 0);
        assertTrue(caption.getText().length() == 0 && caption.getBackground() == null);
    }

    @Test
    public void saveVideoCopiesOnesOwnMessageIntoTheMediaStore() throws Exception {
        ConversationFragment conversation = openToRecord();
        Message recorded = record(conversation);
        // the message's actions: a long press on its storyline cell, then "Save video"
        RecyclerView storyline = conversation.getView().findViewById(R.id.fragment_storyline_messages_list);
        View[] cell = new View[1];
        assertTrue(run(() -> {
            for (int i = 0; i < storyline.getChildCount(); i++) {
                View child = storyline.getChildAt(i);
                if (child instanceof MessagesListCell && recorded.equals(((MessagesListCell) child).getMessage())) {
                    cell[0] = child;
                }
            }
            return cell[0] != null;
        }, () -> { }));
        cell[0].performLongClick();
        ShadowAlertDialog actions = Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        actions.clickOnItem(Arrays.asList(actions.getItems()).indexOf("Save video"));

        assertTrue(run(() -> withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Saved") != null, () -> { }));
        try (Cursor saved = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Video.Media.DATA}, null, null, null)) {
            assertTrue(saved.moveToFirst());
            File copy = new File(saved.getString(0));
            assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), copy.getParentFile());
            assertTrue(copy.length() > 0);
        }
    }

    @Test
    public void tipsPlaysTheBotsFirstMessage() throws Exception {
        MPKHomeActivity home = Robolectric.buildActivity(MPKHomeActivity.class).setup().get();
        ViewGroup grid = home.findViewById(R.id.home_fragment_conversations_grid);
        assertTrue(run(() -> withText(grid, "Tips") != null, () -> { }));
        View tips = withText(grid, "Tips");
        while (tips.getParent() != grid) tips = (View) tips.getParent();
        tips.performClick();
        ConversationFragment conversation = conversationOf(home);
        surfacesReady(conversation);

        // the bot's first video, fetched from the tips' host, plays live: the LIVE mark shows
        assertTrue(run(() -> conversation._player.isPlaying.get(), () -> { }));
        Message played = conversation._player.message.get();
        assertTrue(standIn.background(() -> played.getVideo().getMP4VideoOverrideURL()).endsWith("/first-bot.mp4"));
        assertTrue(conversation._view._playbackLiveView.isShown());
    }

    @Test
    public void aConversationChosenOnAnotherScreenReplacesTheOneShown() throws Exception {
        ConversationFragment conversation = open();
        String carols = new OtherAccount(standIn, "Carol").startConversationWith(User.currentUser().getPhone());
        standIn.background(() -> Conversation.syncAll());
        int id = standIn.background(() -> Conversation.queryByXid(carols).get().getID());
        // as "Talk to" in chat info answers, once home has entered the conversation shown before
        ReflectionHelpers.callInstanceMethod(HomeActivity.class, conversation.getActivity(), "onActivityResult",
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 1001),
                ClassParameter.from(Intent.class, new Intent().putExtra("RESULT_OK_SHOW_CONVERSATION_ID", id)));

        // entered: marked opened, with its title
        assertTrue(standIn.await(() -> Conversation.queryByXid(carols).get().getLastOpenedAtSec() > 0));
        TextView title = (TextView) conversation.getView().findViewById(R.id.fragment_conversation_title_text);
        assertTrue(title.getText().toString().startsWith("Carol"));
    }

    @Test
    public void aShownInvitedChatOpensOnTheInvitedScreen() throws Exception {
        int id = standIn.background(() -> Conversation.createForInvitedUser(User.queryOrCreateByPhone("+14155550177").get(),
                Invite.InviteType.CLIENT, InviteSource.ADD_CONTACTS, InviteBatch.INDIVIDUAL, null).get().getID());
        MPKHomeActivity home = Robolectric.buildActivity(MPKHomeActivity.class).setup().get();
        ReflectionHelpers.callInstanceMethod(HomeActivity.class, home, "onActivityResult",
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 1001),
                ClassParameter.from(Intent.class, new Intent().putExtra("RESULT_OK_SHOW_CONVERSATION_ID", id)));

        assertTrue(standIn.await(() -> ReflectionHelpers.getField(home, "_selectedConversation") != null));
        assertEquals(HomeActivity.Configuration.INVITED_CONVERSATION, home.configuration.get());
    }

    @Test
    public void olderMessagesAreInTheArchiveWhichPlaysOne() throws Exception {
        // Eleven videos: the storyline keeps the last ten, and the first is in the archive.
        for (int i = 0; i < 9; i++) {
            _bob.sendVideo(_cid, XIDUtils.createXID(), XIDUtils.createXID());
        }
        standIn.background(() -> Conversation.syncAll());
        // the app has the archive mark (a sync the app runs itself may still hold the conversation)
        assertTrue(standIn.await(() -> Conversation.queryByXid(_cid).get().getArchiveMarkSec() != 0));
        ConversationFragment conversation = open();
        // the storyline opens at its end; "See more" heads it, where the user swipes back to
        RecyclerView storyline = conversation.getView().findViewById(R.id.fragment_storyline_messages_list);
        assertTrue(run(() -> withText(conversation.getView(), "See more") != null, () -> storyline.scrollToPosition(0)));
        View seeMore = withText(conversation.getView(), "See more");
        while (!(seeMore.getParent() instanceof RecyclerView)) seeMore = (View) seeMore.getParent();
        seeMore.performClick();
        Intent next = Shadows.shadowOf(conversation.getActivity()).getNextStartedActivity();
        ConversationArchiveActivity archive = Robolectric.buildActivity(ConversationArchiveActivity.class, next).setup().get();
        ViewGroup grid = archive.findViewById(R.id.conversation_archive_activity_grid);
        assertTrue(run(() -> grid.getChildCount() > 0, () -> { }));
        grid.getChildAt(0).performClick();
        PlayerFragment player = ReflectionHelpers.getField(archive, "_player");
        surfaceReady(player);
        assertTrue(run(() -> player.isPlaying.get(), () -> { }));
        // where the user sees it
        assertTrue(player.getView().isShown());
    }
}
