/*
 * Supplies the query and create steps for the one-to-one conversation with a user. The query step
 * looks the conversation up by recipient and, if found, restores it: a deleted one is undeleted,
 * and a hidden one is unhidden only when the user is registered. Any such change stamps the
 * modified time and waits for the save. The create step makes an empty non-group conversation,
 * hidden when the user is unregistered, then adds the current user and the recipient.
 */
package co.prisator.common.models;

final class QueryOrCreateConversationByRecipientTask extends QueryOrCreateTask<Conversation> {
    final User user;

    QueryOrCreateConversationByRecipientTask(User user) {
        this.user = user;
    }

    @Override
    public final Conversation query() {
        Conversation conversation = Conversation.queryByRecipient(this.user).get();
        if (conversation != null) {
            StringBuilder stringBuilder = new StringBuilder("queryOrCreateByRecipient found conversation: ");
            stringBuilder.append(conversation.getXID());
            stringBuilder.append(" for user: ");
            stringBuilder.append(this.user.getXID());
            String logMessage = stringBuilder.toString();
            boolean changed = false;
            if (conversation.isDeleted()) {
                conversation.setDeleted(false);
                logMessage = logMessage + " - undeleting";
                changed = true;
            }
            if (this.user.isRegistered() && conversation.isHidden()) {
                conversation.setHidden(false);
                logMessage = logMessage + " - unhiding";
                changed = true;
            }
            // Saving only when a flag flipped avoids a write and a modified-time bump on every
            // lookup. For example, a deleted, hidden conversation with an unregistered user is
            // undeleted but stays hidden.
            if (changed) {
                conversation.setModifiedAtMs(System.currentTimeMillis());
                conversation.update().await();
            }
            Conversation.Log.info(logMessage);
        }
        return conversation;
    }

    @Override
    public final Conversation create() {
        // Server ID and title start as null. The hidden state follows registration: a registered
        // user gets NOT_HIDDEN, and an unregistered user gets HIDDEN.
        Conversation conversation = Conversation.createEmpty(null, Conversation.PostedState.NOT_POSTED, this.user.isRegistered() ? Conversation.DefaultHiddenState.NOT_HIDDEN : Conversation.DefaultHiddenState.HIDDEN, Conversation.GroupState.NOT_GROUP, null).get();
        conversation.addUser(User.currentUser(), false).await();
        conversation.addUser(this.user, false).await();
        StringBuilder stringBuilder = new StringBuilder("queryOrCreateByRecipient created conversation for user: ");
        stringBuilder.append(this.user.getXID());
        stringBuilder.append(" registered: ");
        stringBuilder.append(this.user.isRegistered());
        stringBuilder.append(" hidden: ");
        stringBuilder.append(conversation.isHidden());
        Conversation.Log.info(stringBuilder.toString());
        return conversation;
    }
}
