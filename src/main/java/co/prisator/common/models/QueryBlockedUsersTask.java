/*
 * Lists users whose blocked flag is true, leaving out the current user and the reserved server ID.
 * Unlike QueryAllUsersTask, a SQL failure is logged and returns null, so callers must handle null
 * as well as an empty list.
 */
package co.prisator.common.models;

import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.hbmx.tasks.Task;

import com.j256.ormlite.stmt.PreparedQuery;

import java.sql.SQLException;
import java.util.List;

final class QueryBlockedUsersTask extends Task<List<User>> {
    QueryBlockedUsersTask() {
        super();
    }

    @Override
    public final List<User> access() {
        try {
            User.UserWhere where = new User.UserWhere().excludeCurrentUser().includeOnlyBlocked();
            PreparedQuery<User> query = where.builder().prepare();
            return CommonDaoManager.getInstance().getUserDao().query(query);
        } catch (SQLException e) {
            User.Log.error("Failed to get blocked users", e);
            return null;
        }
    }
}
