package co.prisator.common.models;

import co.prisator.hbmx.tasks.PriorityQueueTask;

class DeleteConversationTask extends PriorityQueueTask<Conversation> {
    final Conversation conversation;
    DeleteConversationTask(final Conversation conversation, final int priority) {
        super(priority);
        this.conversation = conversation;
    }

    @Override public Conversation access() {
        Conversation.Log.info("conversation " + conversation._serverConversationID + " delete() called, post sent: " + conversation._posted);

        conversation._deleted = true;
        conversation.daoUpdate(true);

        return conversation;
    }
}
