/*
 * Inserts a new conversation row at the given queue priority, gives it an empty _members
 * collection and adds it to the object cache. Any SQLException is rethrown unchecked, so the task
 * fails rather than returning a result.
 */
package co.prisator.common.models;

import co.prisator.hbmx.tasks.PriorityQueueTask;

import java.sql.SQLException;

final class CreateConversationTask extends PriorityQueueTask<Conversation> {
    final Conversation conversation;

    CreateConversationTask(int i, Conversation conversation) {
        super(i);
        this.conversation = conversation;
    }

    @Override
    public final Conversation access() {
        try {
            this.conversation.daoCreate();
            this.conversation.daoAssignEmptyForeignCollection("_members");
            this.conversation.addToObjectCache();
            return this.conversation;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
