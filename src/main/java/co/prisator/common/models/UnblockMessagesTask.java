/*
 * Clears the blocked flag on every non-deleted message in one conversation with a single UPDATE
 * statement, then refreshes the conversation's unread count. Its priority is chosen by the caller
 * when the task is built.
 */
package co.prisator.common.models;

import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.hbmx.tasks.PriorityQueueTask;

import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

class UnblockMessagesTask extends PriorityQueueTask<Conversation> {

    final Conversation conversation;

    UnblockMessagesTask(Conversation conversation, int priority) {
        super(priority);
        this.conversation = conversation;
    }

    @Override
    public Conversation access() {

        try {

            // TODO use a single transaction here
            UpdateBuilder<Message, String> updateBuilder = CommonDaoManager.getInstance().getMessageDao().updateBuilder();
            // All three conditions must hold. Deleted messages stay blocked.
            Where<Message, String> where = updateBuilder.where();
            where.and(
                    where.eq("_conversation_id", this.conversation._id),
                    where.eq("_blocked", true),
                    where.eq("_deleted", false)
            );

            updateBuilder.updateColumnValue("_blocked", false);
            updateBuilder.update();
            // The count is refreshed only after the update succeeds.
            this.conversation.updateUnreadMessageCount();
        } catch(SQLException e) {
            // Only a warning is logged, without the exception, and the conversation is returned
            // either way.
            Conversation.Log.warn("Failed to unblock messages");
        }
        return this.conversation;
    }
}
