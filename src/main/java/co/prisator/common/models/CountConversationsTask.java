/*
 * Counts every row in the conversation table through the shared DAO. If the database throws, the
 * error is logged and zero is returned, so a failed count reads as no conversations.
 */
package co.prisator.common.models;

import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.hbmx.tasks.Task;

import java.sql.SQLException;

final class CountConversationsTask extends Task<Long> {
    CountConversationsTask() {
    }

    @Override
    public final Long access() {
        try {
            return CommonDaoManager.getInstance().getConversationDao().queryBuilder().countOf();
        } catch (SQLException e) {
            Conversation.Log.error("Failed to get count of conversations", e);
            return Long.valueOf(0);
        }
    }
}
