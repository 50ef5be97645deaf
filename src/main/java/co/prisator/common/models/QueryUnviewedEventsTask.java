/*
 * Lists a conversation's unviewed event messages, meaning those with a non-null _event that are
 * not hidden, blocked or deleted, oldest first. Unlike the video message queries, neither a video
 * nor a creator is required. A database error is logged and returns an empty list.
 */
package co.prisator.common.models;

import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.hbmx.tasks.Task;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

class QueryUnviewedEventsTask extends Task<List<Message>> {
    final Conversation conversation;

    QueryUnviewedEventsTask(Conversation conversation) {
        this.conversation = conversation;
    }

    @Override
    public List<Message> access() {
        try {
            QueryBuilder<Message, String> queryBuilder = CommonDaoManager.getInstance().getMessageDao().queryBuilder();
            Where where = queryBuilder.where();
            where.and(where.eq("_conversation_id", Integer.valueOf(this.conversation._id)),
                    where.eq("_hidden", Boolean.valueOf(false)),
                    where.eq("_blocked", Boolean.valueOf(false)),
                    where.eq("_deleted", Boolean.valueOf(false)),
                    where.isNotNull("_event"),
                    where.eq("_viewed", Boolean.valueOf(false)));
            // Ascending _createdAt keeps events in the order they were created, so one at 5 comes
            // before one at 9.
            queryBuilder.orderBy("_createdAt", true);
            return queryBuilder.query();
        } catch (SQLException e) {
            Conversation.Log.error("Unable to get event messanges referencing conversation", e);
            return Collections.emptyList();
        }
    }
}
