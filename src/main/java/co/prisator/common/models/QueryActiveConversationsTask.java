/*
 * Runs the prepared query from Conversation.getActivePreparedQuery against the conversation DAO
 * and returns the matching conversations. If the database throws, the error is logged and an empty
 * list is returned.
 */
package co.prisator.common.models;

import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.hbmx.tasks.Task;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

final class QueryActiveConversationsTask extends Task<List<Conversation>> {
    QueryActiveConversationsTask() {
    }

    @Override
    public final List<Conversation> access() {
        try {
            return CommonDaoManager.getInstance().getConversationDao().query(Conversation.getActivePreparedQuery());
        } catch (SQLException e) {
            Conversation.Log.error("Failed to query active", e);
            return Collections.emptyList();
        }
    }
}
