package co.prisator.common.models;

import co.prisator.hbmx.tasks.Task;

class ClearUsersTask extends Task<Conversation> {
    final Conversation conversation;
    ClearUsersTask(final Conversation conversation) {
        this.conversation = conversation;
    }

    @Override public Conversation access() {
        ConversationUser.clearUsers(conversation).await();
        conversation.refreshMembers();
        return conversation;
    }
}
