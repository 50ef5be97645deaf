/*
 * A message exposes and commits its attributes, naming the changed fields, and links to its
 * conversation, creator and video.
 */
package co.prisator.hbmx.mp;

import java.util.HashSet;

public interface MessageIntf {
    MessageAttributes getAttributes();
    void commit(MessageAttributes attributes, HashSet<MessageFields> changedFields);

    ConversationIntf getConversationIntf();
    UserIntf getCreatorIntf();
    VideoIntf getVideoIntf();
}
