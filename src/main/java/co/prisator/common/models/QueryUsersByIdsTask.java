/*
 * Fetches every user whose primary key is in the given list with one IN query. Results follow
 * database order, not list order, and IDs with no row are simply absent. It returns null on a SQL
 * failure.
 */
package co.prisator.common.models;

import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.hbmx.tasks.Task;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

final class QueryUsersByIdsTask extends Task<List<User>> {
    final List ids;
    QueryUsersByIdsTask(List ids) {
        super();
        this.ids = ids;
    }

    @Override
    public final List<User> access() {
        try {
            QueryBuilder<User, Integer> builder = CommonDaoManager.getInstance().getUserDao().queryBuilder();
            Where<User, Integer> where = builder.where();
            where.in(User.COLUMN_ID, ids);
            return builder.query();
        } catch (SQLException e) {
            User.Log.error("Failed to get users by user IDs", e);
            return null;
        }
    }
}
