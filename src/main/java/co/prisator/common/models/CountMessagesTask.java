/*
 * Counts a conversation's messages that are not hidden, blocked or deleted and that carry both a
 * video and a creator. It can optionally leave out messages created by the current user. The whole
 * filter is built as one ORMLite where clause, and a database error is logged and gives a count of
 * zero.
 */
package co.prisator.common.models;

import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.hbmx.tasks.Task;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

class CountMessagesTask extends Task<Long> {
    final Conversation conversation;
    final boolean includeFromMe;

    CountMessagesTask(Conversation conversation, boolean includeFromMe) {
        this.conversation = conversation;
        this.includeFromMe = includeFromMe;
    }

    @Override
    public Long access() {
        try {
            QueryBuilder<Message, String> queryBuilder = CommonDaoManager.getInstance().getMessageDao().queryBuilder();
            Where where = queryBuilder.where();
            where.and(where.eq("_conversation_id", Integer.valueOf(this.conversation._id)),
                    where.eq("_hidden", Boolean.valueOf(false)),
                    where.eq("_blocked", Boolean.valueOf(false)),
                    where.eq("_deleted", Boolean.valueOf(false)),
                    where.isNotNull("_video_id"),
                    where.isNotNull("_creator_id"));
            // When includeFromMe is false, where.and(where, ...) takes the clause already built as
            // its first argument. The result is the visibility filter AND a test of the creator
            // against User.currentUser().getID().
            if (!this.includeFromMe) {
                // Combine the clauses above with a filter excluding the current user's messages
                where.and(where,
                        where.or(where.ne("_creator_id", Integer.valueOf(User.currentUser().getID())),
                                where.isNull("_creator_id")));
            }
            // countOf runs a COUNT over the same builder instead of loading the message rows.
            return queryBuilder.countOf();
        } catch (SQLException e) {
            Conversation.Log.error("Unable to get messages referencing conversation", e);
            return Long.valueOf(0);
        }
    }
}
