/*
 * Finds the group conversation that a given user belongs to, is not deleted and has the newest
 * modification time. A Conversation query is joined to a ConversationUser query filtered on the
 * user's _id, ordered by _modifiedAt and cut to its first row. It returns null when there is no
 * match or after a logged SQL failure.
 */
package co.prisator.common.models;

import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.hbmx.tasks.Task;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

class QueryMostRecentlyModifiedGroupTask extends Task<Conversation> {
    final User user;
    QueryMostRecentlyModifiedGroupTask(User user) {
        super();
        this.user = user;
    }

    @Override
    public Conversation access() {
        try {
            QueryBuilder<ConversationUser, Integer> cuBuilder = CommonDaoManager.getInstance().getConversationUserDao().queryBuilder();
            Where<ConversationUser, Integer> cuWhere = cuBuilder.where();
            // The user is matched by local database ID, so the user must already be stored for
            // this to find anything.
            cuWhere.eq("_user_id", user._id);
            cuBuilder.distinct();

            QueryBuilder<Conversation, Integer> builder = CommonDaoManager.getInstance().getConversationDao().queryBuilder();
            Where<Conversation, Integer> where = builder.where();
            where.and(where.eq("_group", true), where.eq("_deleted", false));
            // The join applies the membership filter on cuBuilder to the conversation query,
            // keeping only conversations that have this user as a member.
            builder.join(cuBuilder);
            // false means descending, so queryForFirst on the next line yields the most recently
            // modified conversation.
            builder.orderBy("_modifiedAt", false);
            return where.queryForFirst();
        } catch (SQLException e) {
            User.Log.error("Failed to get oldest conversation", e);
            return null;
        }
    }
}
