/*
 * Completion handler attached by User.updateBlocked. After a successful unblock, it waits for the
 * conversation returned by Conversation.queryByRecipient to have its messages unblocked. A block,
 * or a failed server call, does nothing here.
 */
package co.prisator.common.models;

import co.prisator.hbmx.tasks.TaskResult;

class UnblockMessagesResult extends TaskResult<Boolean> {
    final User user;
    final boolean blocked;
    UnblockMessagesResult(User user, boolean blocked) {
        super();
        this.user = user;
        this.blocked = blocked;
    }

    @Override
    public void onResult(Boolean success) {
        if (!blocked && success) {
            Conversation oneOnOne = Conversation.queryByRecipient(user).get();
            // The user may have no such conversation yet, in which case there is nothing to
            // unblock.
            if (oneOnOne != null) {
                oneOnOne.unblockMessages().await();
            }
        }
    }
}
