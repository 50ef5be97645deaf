/*
 * Builds a conversation from its server ID, posted, hidden and group states and title. It hands
 * the conversation to Conversation.create and blocks with get() until that finishes, then returns
 * the created conversation. No members are added here; adding users is left to the caller.
 */
package co.prisator.common.models;

import co.prisator.hbmx.tasks.Task;

final class CreateEmptyConversationTask extends Task<Conversation> {
    final String serverConversationID;
    final Conversation.PostedState postedState;
    final Conversation.DefaultHiddenState hiddenState;
    final Conversation.GroupState groupState;
    final String title;

    CreateEmptyConversationTask(String serverConversationID, Conversation.PostedState postedState, Conversation.DefaultHiddenState hiddenState, Conversation.GroupState groupState, String title) {
        this.serverConversationID = serverConversationID;
        this.postedState = postedState;
        this.hiddenState = hiddenState;
        this.groupState = groupState;
        this.title = title;
    }

    @Override
    public final Conversation access() {
        return Conversation.create(new Conversation(this.serverConversationID, this.postedState, this.hiddenState, this.groupState, this.title)).get();
    }
}
