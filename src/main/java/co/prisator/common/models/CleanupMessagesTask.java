package co.prisator.common.models;

import co.prisator.hbmx.mp.TxCancelReason;
import co.prisator.hbmx.tasks.Task;

import java.util.List;

class CleanupMessagesTask extends Task<Conversation> {
    final Conversation conversation;
    CleanupMessagesTask(Conversation conversation) {
        this.conversation = conversation;
    }

    @Override public Conversation access() {
        for (final Message m : (List<Message>) (List) conversation.queryAllMessagesForCleanup().get()) {
            m.delete(false, TxCancelReason.CONVERSATION_LEAVE).await();
        }
        return null;
    }
}
