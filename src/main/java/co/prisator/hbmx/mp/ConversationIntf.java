/*
 * Reads and commits a conversation's attributes, naming the changed fields, and returns its
 * members as UserIntf values.
 */
package co.prisator.hbmx.mp;

import java.util.HashSet;

public interface ConversationIntf {
    ConversationAttributes getAttributes();
    void commit(ConversationAttributes attributes, HashSet<ConversationFields> changedFields);

    HashSet<UserIntf> getMembersIntf();
}
