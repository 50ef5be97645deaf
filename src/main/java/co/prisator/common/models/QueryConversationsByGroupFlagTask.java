/*
 * Loads all conversations whose _group column equals the given flag, using an ORMLite query
 * builder. Deleted or hidden conversations are not filtered out. A database error is logged and
 * yields an empty list.
 */
package co.prisator.common.models;

import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.hbmx.tasks.Task;

import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

final class QueryConversationsByGroupFlagTask extends Task<List<Conversation>> {
    final boolean groupFlag;

    QueryConversationsByGroupFlagTask(boolean groupFlag) {
        this.groupFlag = groupFlag;
    }

    @Override
    public final List<Conversation> access() {
        try {
            QueryBuilder<Conversation, Integer> queryBuilder = CommonDaoManager.getInstance().getConversationDao().queryBuilder();
            queryBuilder.where().eq("_group", Boolean.valueOf(this.groupFlag));
            return queryBuilder.query();
        } catch (SQLException e) {
            Conversation.Log.error("Failed to get conversations", e);
            return Collections.emptyList();
        }
    }
}
