package co.prisator.common.models;

import co.prisator.hbmx.tasks.PriorityQueueTask;

class UnreadCountTask extends PriorityQueueTask<Conversation> {
    final Conversation conversation;
    UnreadCountTask(final Conversation conversation, final int priority) {
        super(priority);
        this.conversation = conversation;
    }

    @Override
    public Conversation access() {
        // only store the count when it has changed
        final int unreadCount = conversation.queryUnviewedMessageCount().get().intValue();
        if (unreadCount != conversation._unreadMessageCount) {
            conversation._unreadMessageCount = unreadCount;
            conversation.daoUpdate();
        }

        return conversation;
    }
}
