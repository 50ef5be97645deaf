package co.prisator.common.models;

import co.prisator.hbmx.tasks.Task;

class AddUserTask extends Task<Conversation> {
    final Conversation conversation;
    final User user;
    AddUserTask(final Conversation conversation, final User user) {
        this.conversation = conversation;
        this.user = user;
    }

    @Override public Conversation access() {
        if (user == null) {
            Conversation.Log.error("addUser called with null user", new Throwable());
            return conversation;
        }

        ConversationUser.queryOrCreate(conversation, user).await();
        conversation.refreshMembers();
        return conversation;
    }
}
