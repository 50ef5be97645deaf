/*
 * Finds or creates the one-to-one conversation with the given user, then posts it with the invite
 * type, source, batch and invite message, and returns that same conversation. The lookup is
 * awaited with get(), so post runs only after the lookup or creation has finished.
 */
package co.prisator.common.models;

import co.prisator.hbmx.mp.InviteBatch;
import co.prisator.hbmx.mp.InviteSource;
import co.prisator.hbmx.tasks.Task;

final class CreateConversationForInvitedUserTask extends Task<Conversation> {
    final User user;
    final Invite.InviteType inviteType;
    final InviteSource source;
    final InviteBatch batch;
    final Message inviteMessage;

    CreateConversationForInvitedUserTask(User user, Invite.InviteType inviteType, InviteSource source, InviteBatch batch, Message inviteMessage) {
        this.user = user;
        this.inviteType = inviteType;
        this.source = source;
        this.batch = batch;
        this.inviteMessage = inviteMessage;
    }

    @Override
    public final Conversation access() {
        Conversation conversation = Conversation.queryOrCreateByRecipient(this.user).get();
        conversation.post(this.inviteType, this.source, this.batch, this.inviteMessage);
        return conversation;
    }
}
