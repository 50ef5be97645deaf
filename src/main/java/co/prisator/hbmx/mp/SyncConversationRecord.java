/*
 * Snapshot of one synced conversation: its ID, two int timestamps, a member list and a nested
 * SyncMessagesRecord holding its messages. The fields are final, but the list and nested record
 * are kept by reference. As a result, the caller who built the record and any reader share the
 * same objects.
 */
package co.prisator.hbmx.mp;

import java.util.ArrayList;

public final class SyncConversationRecord {

    final String mConversationId;

    final int mCreatedAt;

    final int mModifiedAt;

    /**
     * Stored and returned as the same ArrayList, so edits made through getMembers change this
     * record as well.
     */
    final ArrayList<UserRecord> mMembers;

    final SyncMessagesRecord mMessages;

    public SyncConversationRecord(
            String conversationId,
            int createdAt,
            int modifiedAt,
            ArrayList<UserRecord> members,
            SyncMessagesRecord messages) {
        // No argument is checked; null values are stored as given.
        mConversationId = conversationId;
        mCreatedAt = createdAt;
        mModifiedAt = modifiedAt;
        mMembers = members;
        mMessages = messages;
    }

    public final String getConversationId() {
        return mConversationId;
    }

    public final int getCreatedAt() {
        return mCreatedAt;
    }

    public final int getModifiedAt() {
        return mModifiedAt;
    }

    public final ArrayList<UserRecord> getMembers() {
        return mMembers;
    }

    public final SyncMessagesRecord getMessages() {
        return mMessages;
    }

    @Override
    public final String toString() {
        // Prints members and messages through their own toString methods, so the output nests each
        // UserRecord and message.
        return "SyncConversationRecord{" +
                "mConversationId=" + mConversationId +
                ",mCreatedAt=" + mCreatedAt +
                ",mModifiedAt=" + mModifiedAt +
                ",mMembers=" + mMembers +
                ",mMessages=" + mMessages +
                "}";
    }
}
