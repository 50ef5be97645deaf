/*
 * Returns the oldest unviewed message in a conversation that is not hidden, blocked or deleted and
 * that has both a video and a creator. It returns null when none matches or the query throws. It
 * applies the same filter as the message count plus the viewed condition, with no check on the
 * video's download state.
 */
package co.prisator.common.models;

import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.hbmx.tasks.Task;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

class QueryEarliestUnviewedMessageTask extends Task<Message> {
    final Conversation conversation;

    QueryEarliestUnviewedMessageTask(Conversation conversation) {
        this.conversation = conversation;
    }

    @Override
    public Message access() {
        try {
            QueryBuilder<Message, String> queryBuilder = CommonDaoManager.getInstance().getMessageDao().queryBuilder();
            Where where = queryBuilder.where();
            where.and(where.eq("_conversation_id", Integer.valueOf(this.conversation._id)),
                    where.eq("_hidden", Boolean.valueOf(false)),
                    where.eq("_blocked", Boolean.valueOf(false)),
                    where.eq("_deleted", Boolean.valueOf(false)),
                    where.isNotNull("_video_id"),
                    where.isNotNull("_creator_id"),
                    where.eq("_viewed", Boolean.valueOf(false)));
            // Ascending _createdAt with queryForFirst returns the earliest match; of messages
            // created at 10 and 20, it returns the one at 10.
            queryBuilder.orderBy("_createdAt", true);
            return queryBuilder.queryForFirst();
        } catch (SQLException e) {
            Conversation.Log.error("Unable to get oldest unviewed message", e);
            return null;
        }
    }
}
