package co.prisator.common.models;

import co.prisator.common.RestApiCall;
import co.prisator.common.logging.Analytics;
import co.prisator.hbmx.tasks.TaskResult;

class LeaveResultTask extends TaskResult<Conversation> {
    final Conversation conversation;
    final boolean notifyServer;
    LeaveResultTask(Conversation conversation, boolean notifyServer) {
        this.conversation = conversation;
        this.notifyServer = notifyServer;
    }

    @Override
    public void onResult(Conversation result) {
        Analytics.getInstance().groupLeave(conversation.getUsers());

        // wipe the conversation
        conversation.setIconID(null);

        conversation.update().await();
        if (conversation._group) {
            conversation.clearUsers();
        }
        conversation.clearMessages();

        // inform server we've left the conversation
        if (notifyServer) {
            synchronized (conversation._postLock) {
                if (conversation._posted && !conversation.isTestBot()) {
                    RestApiCall call = new RestApiCall(RestApiCall.Method.DELETE, conversation.getApiObjectPath() + "/me");
                    call.executeRetryable();
                }
            }
        }
    }
}
