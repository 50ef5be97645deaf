/*
 * Lists a conversation's unviewed messages that are not hidden, blocked or deleted, have a video
 * and a creator, and were created strictly before a given message. The cutoff is that message's
 * getCreatedAtSec value. A database error is logged and returns an empty list.
 */
package co.prisator.common.models;

import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.hbmx.tasks.Task;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

class QueryUnviewedMessagesOlderThanTask extends Task<List<Message>> {
    final Conversation conversation;
    final Message message;

    QueryUnviewedMessagesOlderThanTask(Conversation conversation, Message message) {
        this.conversation = conversation;
        this.message = message;
    }

    @Override
    public List<Message> access() {
        try {
            QueryBuilder<Message, String> queryBuilder = CommonDaoManager.getInstance().getMessageDao().queryBuilder();
            // lt is strict, so the given message itself and any message with the same _createdAt
            // are excluded. With a cutoff of 100, a message at 99 is kept and one at 100 is not.
            Where where = queryBuilder.where();
            where.and(where.eq("_conversation_id", Integer.valueOf(this.conversation._id)),
                    where.eq("_hidden", Boolean.valueOf(false)),
                    where.eq("_blocked", Boolean.valueOf(false)),
                    where.eq("_deleted", Boolean.valueOf(false)),
                    where.isNotNull("_video_id"),
                    where.isNotNull("_creator_id"),
                    where.eq("_viewed", Boolean.valueOf(false)),
                    where.lt("_createdAt", Long.valueOf(this.message.getCreatedAtSec())));
            // No orderBy is set, so the list comes back in whatever order the database returns.
            return queryBuilder.query();
        } catch (SQLException e) {
            Conversation.Log.error("Unable to get event messages referencing conversation", e);
            return Collections.emptyList();
        }
    }
}
