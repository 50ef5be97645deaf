package co.prisator.common.models;

import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.hbmx.tasks.Task;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

class UnviewedMessageCountTask extends Task<Long> {
    final Conversation conversation;
    UnviewedMessageCountTask(final Conversation conversation) {
        this.conversation = conversation;
    }

    @Override
    public Long access() {
        try {
            QueryBuilder<Message, String> qb = CommonDaoManager.getInstance().getMessageDao().queryBuilder();
            Where<Message, String> where = qb.where();
            where.and(
                    where.eq("_conversation_id", conversation._id),
                    where.eq("_hidden", false),
                    where.eq("_blocked", false),
                    where.eq("_deleted", false),
                    where.isNotNull("_video_id"),
                    where.isNotNull("_creator_id"),
                    where.eq("_viewed", false)
            );
            return qb.countOf();
        } catch (SQLException e) {
            Conversation.Log.warn("Failed to query the total number of new messages");
        }
        return 0L;
    }
}
