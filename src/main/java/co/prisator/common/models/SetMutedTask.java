package co.prisator.common.models;

import co.prisator.common.logging.Analytics;
import co.prisator.hbmx.mp.ApplicationIntf;
import co.prisator.hbmx.tasks.Task;

class SetMutedTask extends Task<Boolean> {
    final Conversation conversation;
    final boolean muted;
    final Analytics.MuteSource muteSource;
    SetMutedTask(final Conversation conversation, final boolean muted, final Analytics.MuteSource muteSource) {
        this.conversation = conversation;
        this.muted = muted;
        this.muteSource = muteSource;
    }

    @Override public Boolean access() {
        final String xid = conversation._serverConversationID;
        if (xid == null) {
            Conversation.Log.warn("muted attempted for conversation w/o xid");
            return false;
        }

        boolean success = false;
        if (muted) {
            if (ApplicationIntf.getRestApi().addMutedConversation(xid) == null) {
                success = true;
            }
        } else {
            if (ApplicationIntf.getRestApi().removeMutedConversation(xid) == null) {
                success = true;
            }
        }

        // the local state is updated even if the server call failed
        conversation._muted = muted;
        conversation.update().await();

        if (muted) {
            Analytics.getInstance().conversationMuted(muteSource, conversation.isGroup() ? Analytics.ConversationType.GROUP : Analytics.ConversationType.ONE_ON_ONE);
        } else {
            Analytics.getInstance().conversationUnmuted(muteSource, conversation.isGroup() ? Analytics.ConversationType.GROUP : Analytics.ConversationType.ONE_ON_ONE);
        }

        return success;
    }
}
