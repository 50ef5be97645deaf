package co.prisator.common.models;

import co.prisator.hbmx.tasks.PriorityQueueTask;

import java.sql.SQLException;

final class ConversationUser$1 extends PriorityQueueTask<ConversationUser> {

    final ConversationUser conversationUser;

    ConversationUser$1(int priority, ConversationUser conversationUser) {
        super(priority);
        this.conversationUser = conversationUser;
    }

    @Override
    public final ConversationUser access() {
        try {
            // Insert failures are rethrown unchecked, unlike the lookup tasks, which log and
            // return null.
            this.conversationUser.daoCreate();
            return this.conversationUser;
        } catch(SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
