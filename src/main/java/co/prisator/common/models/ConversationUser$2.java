package co.prisator.common.models;

final class ConversationUser$2 extends QueryOrCreateTask<ConversationUser> {

    final Conversation conversation;
    final User user;

    ConversationUser$2(Conversation conversation, User user) {
        this.conversation = conversation;
        this.user = user;
    }

    /**
     * Delegates to the conversation-and-user lookup, so a failed query looks the same as a missing
     * row and leads to a create.
     */
    @Override
    public final ConversationUser query() {
        return ConversationUser.query(this.conversation, this.user).get();
    }

    @Override
    public final ConversationUser create() {
        return ConversationUser.create(new ConversationUser(this.conversation, this.user)).get();
    }
}
