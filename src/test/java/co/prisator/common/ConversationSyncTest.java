/*
 * Builds server-style JSON payloads, feeds them to Conversation.queryOrCreateBySyncPayload or
 * queryOrCreateByPushPayload, and reads back conversations, users, messages and videos. The tests
 * check how one payload creates rows and how a later one updates or deletes them. Each model call
 * runs through the rule's background method, which hands back the block's result. Every test
 * starts from an emptied database, and MessageQueueTest reuses the static helpers and phone
 * constants.
 */
package co.prisator.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import co.prisator.common.models.Conversation;
import co.prisator.common.models.Message;
import co.prisator.common.models.User;
import co.prisator.common.models.Video;
import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.common.utils.XIDUtils;
import co.prisator.stubs.StandInRule;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Server payloads merged into conversations, their members, messages and videos. */
@RunWith(RobolectricTestRunner.class)
public class ConversationSyncTest {
    /**
     * Member phones used in payloads here and in MessageQueueTest; members and creators are given
     * by phone alone.
     */
    static final String ANN = "+15555550101";
    static final String BOB = "+15555550102";

    @Rule
    public StandInRule standIn = new StandInRule();

    @Before
    public void setUp() throws Exception {
        emptyDatabase(standIn);
    }

    /** The database outlives one test's app; a unit-test build may empty it. */
    static void emptyDatabase(StandInRule standIn) throws Exception {
        CommonApplication.getInstance()._environment.isUnitTest = true;
        // The reset goes through the background call like every model call; the block returns null
        // only because the call needs a value.
        standIn.background(() -> {
            CommonDaoManager.getInstance().reset();
            return null;
        });
    }

    static JSONObject member(String phone) throws Exception {
        return new JSONObject().put("phone", phone);
    }

    /**
     * The message id becomes the message's XID, created_at is in seconds, and the nested video
     * object carries the XID under which the video row is created.
     */
    static JSONObject videoEntry(String messageId, long createdAtSec, String creatorPhone, String videoXid) throws Exception {
        return new JSONObject().put("message_id", messageId).put("created_at", createdAtSec)
                .put("creator", member(creatorPhone)).put("video", new JSONObject().put("video_id", videoXid));
    }

    /**
     * Entries are wrapped as messages.entries, and with no entries the list is empty. The returned
     * object stays open so callers can add title, group, members or archive_mark.
     */
    static JSONObject payload(String xid, JSONObject... entries) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject entry : entries) {
            list.put(entry);
        }
        return new JSONObject().put("conversation_id", xid).put("messages", new JSONObject().put("entries", list));
    }

    @Test
    public void requestPayloadCreatesThenUpdatesConversation() throws Exception {
        String videoXid = XIDUtils.createXID();
        // Two entries: a video message from one member and a text message from the other.
        JSONObject first = payload("c-sync", videoEntry("m-1", 100, ANN, videoXid),
                new JSONObject().put("message_id", "m-2").put("created_at", 200).put("creator", member(BOB)).put("text", "hi"))
                .put("title", "Team").put("group", true)
                .put("members", new JSONArray().put(member(ANN)).put(member(BOB)));
        // Besides creating the row, a sync payload marks the conversation posted, as checked
        // below.
        Conversation conversation = standIn.background(() -> Conversation.queryOrCreateBySyncPayload("c-sync", first).get());

        assertEquals("Team", conversation.getTitle());
        assertTrue(conversation.isGroup());
        assertTrue(conversation.isPosted());
        Set<String> phones = new HashSet<>();
        for (User user : conversation.getUsersIncludingCurrent()) {
            phones.add(user.getPhone());
        }
        // The list may also hold the current user, so only containment of both phones is checked.
        assertTrue(phones.contains(ANN) && phones.contains(BOB));
        Message videoMessage = standIn.background(() -> Message.queryByXid("m-1").get());
        assertEquals(videoXid, videoMessage.getVideoXID());
        assertEquals(conversation, videoMessage.getConversation());
        assertNotNull(standIn.background(() -> Video.queryByXid(videoXid).get()));

        // An entry with only an id and deleted marks that message deleted; the members list now
        // names one phone.
        JSONObject update = payload("c-sync", new JSONObject().put("message_id", "m-2").put("deleted", true))
                .put("title", "Renamed").put("members", new JSONArray().put(member(ANN)));
        Conversation same = standIn.background(() -> Conversation.queryOrCreateBySyncPayload("c-sync", update).get());
        // The same ID shows the payload updated the existing row instead of making a new one.
        assertEquals(conversation.getID(), same.getID());
        assertEquals("Renamed", same.getTitle());
        // The new members list replaces the earlier two rather than adding to them.
        assertEquals(1, same.getUsersIncludingCurrent().size());
        assertEquals(ANN, same.getUsersIncludingCurrent().get(0).getPhone());
        assertTrue(standIn.background(() -> Message.queryByXid("m-2").get()).isDeleted());
        // m-1 is absent from the update and is left as it was, so a missing entry never means
        // deletion.
        assertFalse(standIn.background(() -> Message.queryByXid("m-1").get()).isDeleted());
    }

    @Test
    public void aVideoTheServerCallsUploadedStaysUploaded() throws Exception {
        String videoXid = XIDUtils.createXID();
        JSONObject entry = videoEntry("m-up", 100, ANN, videoXid);
        // Marks the mp4 variant as uploaded in the payload; the stored video type must keep that
        // flag.
        entry.getJSONObject("video").put("video_types", new JSONObject().put("mp4", new JSONObject().put("upload_complete", true)));
        standIn.background(() -> Conversation.queryOrCreateBySyncPayload("c-up", payload("c-up", entry)).get());

        assertTrue(standIn.background(() -> Video.queryByXid(videoXid).get()).getVideoType(Video.MP4_TYPE).isUploadComplete());
    }

    @Test
    public void pushLeavesConversationUnpostedUntilARequestConfirmsIt() throws Exception {
        // A push payload with no entries; HIDDEN sets the hidden flag on the new row, and the row
        // stays unposted.
        JSONObject push = payload("c-push").put("title", "From push");
        Conversation pushed = standIn.background(() -> Conversation.queryOrCreateByPushPayload("c-push", push,
                Conversation.DefaultHiddenState.HIDDEN).get());
        assertFalse(pushed.isPosted());
        assertTrue(pushed.isHidden());

        // A later sync of the same id, even with no entries, posts the conversation without
        // creating a new row.
        Conversation synced = standIn.background(() -> Conversation.queryOrCreateBySyncPayload("c-push", payload("c-push")).get());
        assertEquals(pushed.getID(), synced.getID());
        assertTrue(synced.isPosted());
    }
}
