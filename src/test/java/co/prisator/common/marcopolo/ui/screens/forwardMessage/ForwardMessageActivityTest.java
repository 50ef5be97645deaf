/*
 * One test forwards the signed-in user's own uploaded video message to another conversation and
 * checks that it arrives there. Two other accounts each start a chat with the user, and a sync
 * loads both chats. In the first chat a video message is created, its file is written and it is
 * uploaded. Only once the upload state is COMPLETE is ForwardMessageActivity opened; a list row is
 * picked and Next is pressed. Carol's account must then hold one message credited to the user that
 * names the same video.
 */
package co.prisator.common.marcopolo.ui.screens.forwardMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import co.prisator.common.hbmx.TransmissionManager;
import co.prisator.common.marcopolo.MPHbmx;
import co.prisator.common.marcopolo.R;
import co.prisator.common.marcopolo.ui.screens.conversation.OtherAccount;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.Message;
import co.prisator.common.models.User;
import co.prisator.common.models.Video;
import co.prisator.stubs.StandInRule;

import java.io.FileOutputStream;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Forwarding one's own message posts its video to the chosen conversation. */
@RunWith(RobolectricTestRunner.class)
public class ForwardMessageActivityTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    @Test
    public void aForwardedMessageIsPostedToTheChosenConversation() throws Exception {
        standIn.background(() -> MPHbmx.getUserManager().registerAsTestUser("Ann Lee"));
        String me = User.currentUser().getPhone();
        // Two chats now exist. The test later waits for exactly one row and expects the post to
        // land in carol's chat, so the source chat must not be listed.
        String bobsChat = new OtherAccount(standIn, "Bob").startConversationWith(me);
        OtherAccount carol = new OtherAccount(standIn, "Carol");
        String carolsChat = carol.startConversationWith(me);
        // The sync must finish before queryByXid can find bobsChat in the local store.
        standIn.background(() -> Conversation.syncAll());
        Message sent = standIn.background(() -> {
            Message m = Message.createVideoMessage(Conversation.queryByXid(bobsChat).get(), User.currentUser(),
                    Message.HiddenState.NOT_HIDDEN).get();
            // The file is written and closed by try-with-resources before uploadMessage, so the
            // upload reads complete bytes.
            try (FileOutputStream out = new FileOutputStream(m.getVideo().getLocalPath())) {
                out.write(OtherAccount.messageFile(m.getVideoXID()));
            }
            TransmissionManager.getInstance().uploadMessage(m);
            return m;
        });
        assertTrue(standIn.await(() -> Video.queryByXid(sent.getVideoXID()).get().getVideoUploadState()
                == Video.VideoUploadState.COMPLETE));

        // The bare activity serves only as the context for buildStartIntent.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ForwardMessageActivity forward = Robolectric.buildActivity(ForwardMessageActivity.class,
                ForwardMessageActivity.buildStartIntent(from, sent, sent.getConversation())).setup().get();
        ForwardMessageConversationListView list = forward._view.getConversationsList();
        assertTrue(standIn.await(() -> list.getChildCount() == 1));
        list.getChildAt(0).performClick();
        Shadows.shadowOf(forward).clickMenuItem(R.id.next_menu_next);

        assertTrue(forward.isFinishing());
        // Posting is asynchronous, so the test waits for the count, then reads the messages again
        // to check their contents.
        assertTrue(standIn.await(() -> carol.messages(carolsChat).length() == 1));
        JSONArray posted = carol.messages(carolsChat);
        assertEquals(User.currentUserXid(), posted.getJSONObject(0).getJSONObject("creator").getString("user_id"));
        // The posted message names the original video id, so it points at the video already
        // uploaded.
        assertEquals(sent.getVideoXID(), posted.getJSONObject(0).getJSONObject("video").getString("video_id"));
    }
}
