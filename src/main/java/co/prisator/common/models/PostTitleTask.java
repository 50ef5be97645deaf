/*
 * Sends the conversation's title to its API object path in a retryable POST. It only does so when
 * the conversation is already posted and is not the test bot.
 */
package co.prisator.common.models;

import co.prisator.common.RestApiCall;
import co.prisator.hbmx.tasks.Task;

class PostTitleTask extends Task<Void> {
    final Conversation conversation;

    PostTitleTask(Conversation conversation) {
        this.conversation = conversation;
    }

    @Override
    public Void access() {
        // Holding _postLock keeps the posted check and the request together, relative to any other
        // code that locks on it.
        synchronized (this.conversation._postLock) {
            if (!(!this.conversation._posted || this.conversation.isTestBot())) {
                RestApiCall restApiCall = new RestApiCall(RestApiCall.Method.POST, this.conversation.getApiObjectPath());
                restApiCall.addBodyParam("title", this.conversation._title);
                restApiCall.executeRetryable();
            }
        }
        return null;
    }
}
