package co.prisator.common.models;

import co.prisator.common.RestApiCall;
import co.prisator.hbmx.tasks.TaskResult;

class RemoveMemberResult extends TaskResult<Conversation> {
    final Conversation conversation;
    final boolean notifyServer;
    final User user;
    RemoveMemberResult(Conversation conversation, boolean notifyServer, User user) {
        this.conversation = conversation;
        this.notifyServer = notifyServer;
        this.user = user;
    }

    @Override public void onResult(Conversation result) {
        if (notifyServer) {
            synchronized (conversation._postLock) {
                if (conversation._posted && !conversation.isTestBot()) {
                    final String path = conversation.getApiObjectPath() + "/members/" + user.getXID();
                    new RestApiCall(RestApiCall.Method.DELETE, path).executeRetryable();
                }
            }
        }
    }
}
