/*
 * Syncs payloads into an emptied database with the helpers of ConversationSyncTest. It then checks
 * unread counts, the order of messages by creation time, archive marks and clearing. It also
 * checks that query-or-create never makes duplicate rows. Its sync helper waits for pending
 * default-priority tasks, so work queued by a sync has finished before the assertions read the
 * database.
 */
package co.prisator.common;

import static co.prisator.common.ConversationSyncTest.ANN;
import static co.prisator.common.ConversationSyncTest.BOB;
import static co.prisator.common.ConversationSyncTest.payload;
import static co.prisator.common.ConversationSyncTest.videoEntry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import co.prisator.common.models.Conversation;
import co.prisator.common.models.Message;
import co.prisator.common.models.User;
import co.prisator.common.utils.XIDUtils;
import co.prisator.hbmx.tasks.PriorityQueueTask;
import co.prisator.hbmx.tasks.TaskManager;
import co.prisator.hbmx.tasks.TaskObservable;
import co.prisator.stubs.StandInRule;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Unread counts, the next message to play, archive marks, cleanup and query-or-create. */
@RunWith(RobolectricTestRunner.class)
public class MessageQueueTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    @Before
    public void setUp() throws Exception {
        ConversationSyncTest.emptyDatabase(standIn);
    }

    /**
     * Returns the conversation only after the task manager's default-priority queue has drained;
     * the wait runs in the background call too.
     */
    private Conversation sync(JSONObject payload) throws Exception {
        Conversation conversation = standIn.background(() ->
                Conversation.queryOrCreateBySyncPayload(payload.getString("conversation_id"), payload).get());
        standIn.background(() -> {
            TaskManager.getInstance().waitForPendingOnPriorityQueue(PriorityQueueTask.DEFAULT_PRIORITY);
            return null;
        });
        return conversation;
    }

    private Message message(String xid) throws Exception {
        return standIn.background(() -> Message.queryByXid(xid).get());
    }

    @Test
    public void unviewedCountAndNextMessageFollowCreationOrder() throws Exception {
        // Entries arrive out of order (300, 100 and 200 seconds), so any order seen below comes
        // from created_at, not from payload order.
        Conversation c = sync(payload("c-count", videoEntry("m-3", 300, BOB, XIDUtils.createXID()),
                videoEntry("m-1", 100, BOB, XIDUtils.createXID()), videoEntry("m-2", 200, BOB, XIDUtils.createXID())));
        // All three messages start unviewed, so the recomputed count is 3.
        assertEquals(3, standIn.background(() -> c.updateUnreadMessageCount().get()).getUnreadMessageCount());

        Message first = standIn.background(() -> c.queryEarliestUnviewedMessage().get());
        assertEquals("m-1", first.getXID());
        // By creation time, the message after m-1 is m-2.
        assertEquals("m-2", standIn.background(() -> c.queryNextMessage(first).get()).getXID());

        first.setViewed(true);
        // The viewed flag must be saved with update before the count reflects it, which takes it
        // from 3 to 2.
        standIn.background(() -> first.update().get());
        assertEquals(2, standIn.background(() -> c.updateUnreadMessageCount().get()).getUnreadMessageCount());
        assertEquals("m-2", standIn.background(() -> c.queryEarliestUnviewedMessage().get()).getXID());
        // The next message ignores the viewed state; after the newest there is none.
        assertEquals("m-2", standIn.background(() -> c.queryNextMessage(first).get()).getXID());
        Message last = message("m-3");
        // m-3 has the latest created_at, so nothing follows it and the result is null.
        assertNull(standIn.background(() -> c.queryNextMessage(last).get()));

        // The next to download is the earliest unviewed one (the core's own attempts here fail, so none completes).
        assertEquals("m-2", standIn.background(() -> c.queryEarliestUnviewedMessageNeedingDownload().get()).getXID());
    }

    @Test
    public void archiveMarkDeletesOlderMessagesAndCleanupDeletesTheRest() throws Exception {
        // The mark 150 lies between the messages' times of 100 and 200 seconds.
        Conversation c = sync(payload("c-archive", videoEntry("m-old", 100, ANN, XIDUtils.createXID()),
                videoEntry("m-new", 200, ANN, XIDUtils.createXID())).put("archive_mark", 150));
        assertEquals(150, c.getArchiveMarkSec());
        // The message created before the mark is deleted and the later one is kept.
        assertTrue(message("m-old").isDeleted());
        assertFalse(message("m-new").isDeleted());

        // clearMessages deletes the messages the archive mark left.
        standIn.background(() -> c.clearMessages().get());
        assertTrue(message("m-new").isDeleted());
    }

    @Test
    public void queryOrCreateReturnsOneRowPerPhoneAndPerConversationId() throws Exception {
        User first = standIn.background(() -> User.queryOrCreateByPhone(ANN).get());
        // A second call for the same phone finds the first row instead of adding one.
        User again = standIn.background(() -> User.queryOrCreateByPhone(ANN).get());
        assertEquals(first.getID(), again.getID());
        assertEquals(ANN, again.getPhone());

        // Two racing calls for a new id still make a single row.
        Conversation[] both = standIn.background(() -> {
            // Both tasks start before either result is awaited, so the two lookups for the new id
            // overlap.
            TaskObservable<Conversation> a = Conversation.queryOrCreateByXid("c-q",
                    Conversation.PostedState.POSTED, Conversation.DefaultHiddenState.NOT_HIDDEN);
            TaskObservable<Conversation> b = Conversation.queryOrCreateByXid("c-q",
                    Conversation.PostedState.POSTED, Conversation.DefaultHiddenState.NOT_HIDDEN);
            return new Conversation[] { a.get(), b.get() };
        });
        assertEquals(both[0].getID(), both[1].getID());
        // queryCount yields a Long, hence the boxed expected value.
        assertEquals(Long.valueOf(1), standIn.background(() -> Conversation.queryCount().get()));
    }
}
