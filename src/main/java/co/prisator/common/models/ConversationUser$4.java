package co.prisator.common.models;

import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.hbmx.tasks.PriorityQueueTask;

import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;

final class ConversationUser$4 extends PriorityQueueTask<Conversation> {

    final Conversation conversation;

    ConversationUser$4(int priority, Conversation conversation) {
        super(priority);
        this.conversation = conversation;
    }

    @Override
    public final Conversation access() {
        try {

            // Removes every membership row of the conversation in one delete; errors are logged
            // and the conversation is still returned.
            DeleteBuilder<ConversationUser, Integer> deleteBuilder = CommonDaoManager.getInstance().getConversationUserDao().deleteBuilder();
            deleteBuilder.where().eq(ConversationUser.COLUMN_CONVERSATION_ID, this.conversation.getID());
            deleteBuilder.delete();
        } catch(SQLException e) {
            ConversationUser.Log.error("Failed to remove users from a conversation", e);
        }
        return this.conversation;
    }
}
