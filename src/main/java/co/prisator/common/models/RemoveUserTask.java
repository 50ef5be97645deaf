package co.prisator.common.models;

import co.prisator.hbmx.tasks.Task;

class RemoveUserTask extends Task<Conversation> {
    final Conversation conversation;
    final User user;
    RemoveUserTask(final Conversation conversation, final User user) {
        this.conversation = conversation;
        this.user = user;
    }

    @Override public Conversation access() {
        if (user == null) {
            Conversation.Log.error("removeUser called with null user", new Throwable());
            return conversation;
        }

        Conversation.Log.info("removing user " + user.getXID() + " from " + conversation.getXID());

        ConversationUser.removeUser(conversation, user).await();
        conversation.refreshMembers();
        return conversation;
    }
}
