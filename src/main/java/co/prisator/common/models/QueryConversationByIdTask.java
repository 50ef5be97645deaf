/*
 * Loads a Conversation by its primary key, yielding null when no row exists or when the query
 * fails; the failure is logged.
 */
package co.prisator.common.models;

import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.hbmx.tasks.Task;

import java.sql.SQLException;

final class QueryConversationByIdTask extends Task<Conversation> {

    final int id;

    QueryConversationByIdTask(int id) {
        this.id = id;
    }

    @Override
    public final Conversation access() {

        Conversation conversation = null;
        try {
            conversation = CommonDaoManager.getInstance().getConversationDao().queryForId(this.id);
        } catch(SQLException e) {
            Conversation.Log.error("Failed to get conversation", e);
        }
        return conversation;
    }
}
