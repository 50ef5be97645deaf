/*
 * Loads every user row except the current user, matched by phone, and the reserved server ID that
 * UserWhere's constructor filters out. A SQL failure is logged and yields an empty list, so
 * callers get an empty list rather than null on failure.
 */
package co.prisator.common.models;

import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.hbmx.tasks.Task;

import com.j256.ormlite.stmt.PreparedQuery;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

final class QueryAllUsersTask extends Task<List<User>> {
    QueryAllUsersTask() {
        super();
    }

    @Override
    public final List<User> access() {
        try {
            // No ordering is set, so rows come back in whatever order the database returns them.
            User.UserWhere where = new User.UserWhere().excludeCurrentUser();
            PreparedQuery<User> query = where.builder().prepare();
            return CommonDaoManager.getInstance().getUserDao().query(query);
        } catch (SQLException e) {
            User.Log.error("Failed to query all", e);
            return Collections.emptyList();
        }
    }
}
