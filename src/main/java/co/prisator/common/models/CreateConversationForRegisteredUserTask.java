/*
 * Finds or creates the one-to-one conversation with the user and posts it with no invite details,
 * after the lookup has finished.
 */
package co.prisator.common.models;

import co.prisator.hbmx.tasks.Task;

final class CreateConversationForRegisteredUserTask extends Task<Conversation> {
    final User user;

    CreateConversationForRegisteredUserTask(User user) {
        this.user = user;
    }

    @Override
    public final Conversation access() {
        Conversation conversation = Conversation.queryOrCreateByRecipient(this.user).get();
        conversation.post();
        return conversation;
    }
}
