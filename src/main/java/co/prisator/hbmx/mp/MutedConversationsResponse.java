/*
 * Pairs a Status with the list of muted conversation ids, both set at construction.
 */
package co.prisator.hbmx.mp;

import co.prisator.hbmx.Status;

import java.util.ArrayList;

public final class MutedConversationsResponse {
    final Status mStatus;

    /**
     * getMutedConversations returns this same list object, so the caller shares it rather than
     * getting a separate list.
     */
    final ArrayList<String> mMutedConversations;

    public MutedConversationsResponse(Status mStatus,
                                      ArrayList<String> mMutedConversations) {
        this.mStatus = mStatus;
        this.mMutedConversations = mMutedConversations;
    }

    public final Status getStatus() {
        return mStatus;
    }

    public final ArrayList<String> getMutedConversations() {
        return mMutedConversations;
    }

    @Override
    public final String toString() {
        return "MutedConversationsResponse{" +
                "mStatus=" + mStatus +
                ",mMutedConversations=" + mMutedConversations +
        "}";
    }
}
