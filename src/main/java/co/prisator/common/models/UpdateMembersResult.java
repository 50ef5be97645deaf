package co.prisator.common.models;

import co.prisator.common.RestApiCall;
import co.prisator.hbmx.tasks.TaskResult;

class UpdateMembersResult extends TaskResult<Conversation> {
    final Conversation conversation;
    final boolean notifyServer;
    UpdateMembersResult(Conversation conversation, boolean notifyServer) {
        this.conversation = conversation;
        this.notifyServer = notifyServer;
    }

    @Override public void onResult(Conversation result) {
        if (notifyServer) {
            synchronized (conversation._postLock) {
                if (conversation._posted && !conversation.isTestBot()) {
                    final RestApiCall call = new RestApiCall(RestApiCall.Method.POST, conversation.getApiObjectPath());
                    call.addBodyParam("members", conversation.getMembersAsJson(false));
                    call.executeRetryable();
                }
            }
        }
    }
}
