/*
 * Loads every non-deleted message in a conversation, including hidden, blocked, viewed and
 * video-less ones, since only the conversation ID and the deleted flag are filtered. No ordering
 * is applied. A database error is logged and returns an empty list, which looks the same as a
 * conversation with no messages.
 */
package co.prisator.common.models;

import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.hbmx.tasks.Task;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

class QueryMessagesForCleanupTask extends Task<List<Message>> {
    final Conversation conversation;

    QueryMessagesForCleanupTask(Conversation conversation) {
        this.conversation = conversation;
    }

    @Override
    public List<Message> access() {
        try {
            QueryBuilder<Message, String> queryBuilder = CommonDaoManager.getInstance().getMessageDao().queryBuilder();
            Where where = queryBuilder.where();
            where.and(where.eq("_conversation_id", Integer.valueOf(this.conversation._id)),
                    where.eq("_deleted", Boolean.valueOf(false)));
            return queryBuilder.query();
        } catch (SQLException e) {
            Conversation.Log.error("Unable to get messanges referencing conversation", e);
            return Collections.emptyList();
        }
    }
}
