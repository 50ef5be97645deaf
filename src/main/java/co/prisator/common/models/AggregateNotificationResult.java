package co.prisator.common.models;

import co.prisator.common.CommonApplication;
import co.prisator.hbmx.tasks.TaskResult;

class AggregateNotificationResult extends TaskResult<Conversation> {
    final Conversation conversation;
    AggregateNotificationResult(final Conversation conversation) {
        this.conversation = conversation;
    }

    @Override public void onResult(Conversation result) {
        // see if the new unviewed state requires a new alert
        CommonApplication.getInstance().updateAggregateNewVideoNotification();
    }
}
