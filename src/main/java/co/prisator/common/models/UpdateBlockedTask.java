/*
 * Blocks or unblocks a user on the server, then mirrors the result locally. It needs the user's
 * server ID; with one, it calls the REST add or remove endpoint. Only when that call succeeds does
 * it store the new blocked flag, wait for the database update, and record an analytics event
 * tagged with the block source. It returns whether the server call succeeded.
 */
package co.prisator.common.models;

import co.prisator.hbmx.mp.ApplicationIntf;
import co.prisator.hbmx.mp.UserBlockSource;
import co.prisator.hbmx.tasks.Task;

class UpdateBlockedTask extends Task<Boolean> {
    final User user;
    final boolean blocked;
    final UserBlockSource source;
    UpdateBlockedTask(User user, boolean blocked, UserBlockSource source) {
        super();
        this.user = user;
        this.blocked = blocked;
        this.source = source;
    }

    @Override
    public Boolean access() {
        String xid = user._serverUserID;
        // With no server ID there is nothing to send, and returning false also makes
        // UnblockMessagesResult skip the message unblock.
        if (xid == null) {
            User.Log.warn("blocked attempted for user w/o xid");
            return false;
        }
        boolean success;
        if (blocked) {
            // A null return from the REST call counts as success; any non-null value counts as
            // failure.
            success = ApplicationIntf.getRestApi().addBlockedUser(xid) == null;
        } else {
            success = ApplicationIntf.getRestApi().removeBlockedUser(xid) == null;
        }
        if (success) {
            // The local flag changes only after server success, so a failed call leaves the local
            // blocked state unchanged.
            user._blocked = blocked;
            user.update().await();

            if (blocked) {
                ApplicationIntf.getAnalytics().userBlock(source);
            } else {
                ApplicationIntf.getAnalytics().userUnblock(source);
            }
        }
        return success;
    }
}
