/*
 * Pairs a list of SyncConversationRecord values with an mMoreData flag. Both are fixed at
 * construction and returned by the getters.
 */
package co.prisator.hbmx.mp;

import java.util.ArrayList;

public final class ConversationSyncResponse {
    /**
     * getConversations returns this same list object, so any change a caller makes to it is also
     * visible through this response.
     */
    final ArrayList<SyncConversationRecord> mConversations;

    final boolean mMoreData;

    public ConversationSyncResponse(ArrayList<SyncConversationRecord> mConversations,
                                    boolean mMoreData) {
        this.mConversations = mConversations;
        this.mMoreData = mMoreData;
    }

    public final ArrayList<SyncConversationRecord> getConversations() {
        return mConversations;
    }

    public final boolean getMoreData() {
        return mMoreData;
    }

    @Override
    public final String toString() {
        return "ConversationSyncResponse{" +
                "mConversations=" + mConversations +
                ",mMoreData=" + mMoreData +
        "}";
    }
}
