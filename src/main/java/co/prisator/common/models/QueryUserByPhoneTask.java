/*
 * Finds a user whose stored phone string equals the given phone exactly, with no formatting or
 * normalization applied. It returns null when no row matches or after a logged SQL failure.
 */
package co.prisator.common.models;

import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.hbmx.tasks.Task;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

final class QueryUserByPhoneTask extends Task<User> {
    final String phone;
    QueryUserByPhoneTask(String phone) {
        super();
        this.phone = phone;
    }

    @Override
    public final User access() {
        try {
            QueryBuilder<User, Integer> builder = CommonDaoManager.getInstance().getUserDao().queryBuilder();
            Where<User, Integer> where = builder.where();
            where.eq(User.COLUMN_PHONE, phone);
            // No ordering is set, so if several rows share a phone, the database decides which one
            // queryForFirst returns.
            return builder.queryForFirst();
        } catch (SQLException e) {
            User.Log.error("Failed to get user by phone", e);
            return null;
        }
    }
}
