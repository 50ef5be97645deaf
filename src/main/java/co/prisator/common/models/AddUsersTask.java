package co.prisator.common.models;

import co.prisator.hbmx.tasks.Task;

import java.util.List;

class AddUsersTask extends Task<Conversation> {
    final Conversation conversation;
    final List users;
    AddUsersTask(Conversation conversation, List users) {
        this.conversation = conversation;
        this.users = users;
    }
    @Override public Conversation access() {
        for (final Object o : users) {
            final User u = (User) o;
            ConversationUser.queryOrCreate(conversation, u).await();
        }
        conversation.refreshMembers();
        return conversation;
    }
}
