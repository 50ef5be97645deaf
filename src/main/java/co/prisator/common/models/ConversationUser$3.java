package co.prisator.common.models;

import co.prisator.hbmx.tasks.PriorityQueueTask;

final class ConversationUser$3 extends PriorityQueueTask<Conversation> {

    final Conversation conversation;
    final User user;

    ConversationUser$3(int priority, Conversation conversation, User user) {
        super(priority);
        this.conversation = conversation;
        this.user = user;
    }

    @Override
    public final Conversation access() {

        // Finds the single link row for this pair and deletes it if present.
        ConversationUser conversationUser = ConversationUser.query(this.conversation, this.user).get();
        if(conversationUser != null) {
            conversationUser.daoDelete();
        }
        return this.conversation;
    }
}
