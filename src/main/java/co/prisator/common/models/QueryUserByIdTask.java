/*
 * Loads one user by primary key through the user DAO. It returns null both when no row has that ID
 * and after a logged lookup failure.
 */
package co.prisator.common.models;

import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.hbmx.tasks.Task;

import java.sql.SQLException;

final class QueryUserByIdTask extends Task<User> {
    final int id;
    QueryUserByIdTask(int id) {
        super();
        this.id = id;
    }

    @Override
    public final User access() {
        try {
            // Unlike UserWhere queries, this lookup does not exclude the current user or the
            // reserved server ID.
            return CommonDaoManager.getInstance().getUserDao().queryForId(id);
        } catch (SQLException e) {
            User.Log.error("Failed to get user by user ID", e);
            return null;
        }
    }
}
