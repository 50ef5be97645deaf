package co.prisator.common.models;

import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.hbmx.tasks.Task;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

class FirstMessageAfterTask extends Task<Message> {

    final Conversation conversation;
    final Message message;

    FirstMessageAfterTask(Conversation conversation, Message message) {
        this.conversation = conversation;
        this.message = message;
    }

    @Override public Message access() {
        if (message == null) return null;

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
                    where.gt("_createdAt", message.getCreatedAtSec())
            );
            qb.orderBy("_createdAt", true);

            return qb.queryForFirst();

        } catch (SQLException e) {
            Conversation.Log.error("Unable to get event messages referencing conversation", e);
        }
        return null;
    }
}
