/*
 * Runs a caller-built PreparedQuery against the user DAO and returns its rows, or an empty list
 * after a logged SQL failure. It pairs with User's get...PreparedQuery factories, as
 * QueryRecentGroupsForNonContactUsersTask shows.
 */
package co.prisator.common.models;

import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.hbmx.tasks.Task;

import com.j256.ormlite.stmt.PreparedQuery;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

final class RunUserQueryTask extends Task<List<User>> {
    /**
     * A raw PreparedQuery; it must be built from the user DAO's query builder for the rows to be
     * Users.
     */
    final PreparedQuery query;
    RunUserQueryTask(PreparedQuery query) {
        super();
        this.query = query;
    }

    @Override
    public final List<User> access() {
        try {
            return CommonDaoManager.getInstance().getUserDao().query(query);
        } catch (SQLException e) {
            User.Log.error("Failed to run query", e);
            return Collections.emptyList();
        }
    }
}
