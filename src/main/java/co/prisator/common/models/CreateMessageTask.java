package co.prisator.common.models;

import co.prisator.hbmx.tasks.PriorityQueueTask;

class CreateMessageTask extends PriorityQueueTask<Message> {
    final Conversation conversation;
    final User creator;
    final Video video;
    final Message.HiddenState hiddenState;
    CreateMessageTask(final Conversation conversation, final int priority, final User creator, final Video video, final Message.HiddenState hiddenState) {
        super(priority);
        this.conversation = conversation;
        this.creator = creator;
        this.video = video;
        this.hiddenState = hiddenState;
    }

    @Override
    public Message access() {
        final Message message = Message.createMessage(conversation, creator, video, hiddenState).get();
        conversation._modifiedAt = System.currentTimeMillis();
        conversation.daoUpdate();
        return message;
    }
}
