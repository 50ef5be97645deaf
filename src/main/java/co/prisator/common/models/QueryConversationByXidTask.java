/*
 * Looks up a Conversation by the server-side id held in its _serverConversationID column. It
 * yields the first match, or null when none exists or the query fails; the failure is logged.
 */
package co.prisator.common.models;

import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.hbmx.tasks.Task;

import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

final class QueryConversationByXidTask extends Task<Conversation> {

    final String xid;

    QueryConversationByXidTask(String xid) {
        this.xid = xid;
    }

    @Override
    public final Conversation access() {

        Conversation conversation = null;
        try {

            QueryBuilder<Conversation, Integer> queryBuilder = CommonDaoManager.getInstance().getConversationDao().queryBuilder();
            // The column name is written literally here and must stay in step with Conversation's
            // field name.
            queryBuilder.where().eq("_serverConversationID", this.xid);

            conversation = queryBuilder.queryForFirst();
        } catch(SQLException e) {
            Conversation.Log.error("Failed to get conversation by conversation ID", e);
        }
        return conversation;
    }
}
