/*
 * Finds the non-group conversation whose members, counting the current user, are exactly the
 * current user and the given user, and returns the first match or null. Because sets are compared,
 * order does not matter: members {me, A} match, but {me, A, B} do not.
 */
package co.prisator.common.models;

import co.prisator.hbmx.tasks.Task;

import java.util.HashSet;
import java.util.Set;

final class QueryConversationByRecipientTask extends Task<Conversation> {
    final User user;

    QueryConversationByRecipientTask(User user) {
        this.user = user;
    }

    @Override
    public final Conversation access() {
        Set wantedUsers = new HashSet();
        wantedUsers.add(User.currentUser());
        wantedUsers.add(this.user);
        Set conversationUsers = new HashSet();
        for (Conversation conversation : Conversation.queryAllWithGroupFlag(Conversation.GroupState.NOT_GROUP).get()) {
            conversationUsers.clear();
            conversationUsers.addAll(conversation.getUsersIncludingCurrent());
            if (conversationUsers.equals(wantedUsers)) {
                return conversation;
            }
        }
        return null;
    }
}
