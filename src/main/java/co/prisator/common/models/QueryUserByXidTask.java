/*
 * Finds a user whose server user ID column equals xid exactly. It returns null when nothing
 * matches or after a logged SQL failure.
 */
package co.prisator.common.models;

import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.hbmx.tasks.Task;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

final class QueryUserByXidTask extends Task<User> {
    final String xid;
    QueryUserByXidTask(String xid) {
        super();
        this.xid = xid;
    }

    @Override
    public final User access() {
        try {
            QueryBuilder<User, Integer> builder = CommonDaoManager.getInstance().getUserDao().queryBuilder();
            Where<User, Integer> where = builder.where();
            where.eq(User.COLUMN_SERVER_USER_ID, xid);
            return builder.queryForFirst();
        } catch (SQLException e) {
            User.Log.error("Failed to get user by user XID", e);
            return null;
        }
    }
}
