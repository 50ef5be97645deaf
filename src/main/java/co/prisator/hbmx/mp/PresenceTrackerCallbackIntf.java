/*
 * Receives presence updates: a list of changed member presences, a conversation and message id
 * when watching changes, and emoticons sent with a double timestamp.
 */
package co.prisator.hbmx.mp;

import java.util.ArrayList;

public interface PresenceTrackerCallbackIntf {
    void onMemberPresenceChanged(ArrayList<MemberPresence> members);
    void onMemberIsWatchingMessageChanged(String conversationId, String messageId);
    void onMemberSentEmoticon(String conversationId, String messageId, String emoticon, double timestamp);
}
