package co.prisator.common.models;

import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.hbmx.mp.TxCancelReason;
import co.prisator.hbmx.tasks.Task;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

class ArchiveMessagesTask extends Task<Conversation> {
    final Conversation conversation;
    ArchiveMessagesTask(final Conversation conversation) {
        this.conversation = conversation;
    }

    @Override public Conversation access() {
        // delete the messages created at or before the conversation's archive mark

        try {
            final QueryBuilder<Message, String> messageQb = CommonDaoManager.getInstance().getMessageDao().queryBuilder();
            final Where<Message, String> messageWhere = messageQb.where();
            messageWhere.and(
                    messageWhere.eq("_conversation_id", conversation._id),
                    messageWhere.eq("_deleted", false),
                    messageWhere.le("_createdAt", conversation._archiveMark)
            );

            for (final Message m : messageQb.query()) {
                Conversation.Log.info("Archiving message: " + m.getXID());
                m.delete(false, TxCancelReason.BACKGROUND);
            }
        } catch (final SQLException e) {
            Conversation.Log.error("Unable to archive old messages", e);
        }

        return conversation;
    }
}
