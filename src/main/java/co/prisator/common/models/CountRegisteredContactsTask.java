/*
 * Counts registered users, other than the current user, who are device contacts or members of a
 * live group conversation; null signals a logged SQL failure.
 */
package co.prisator.common.models;

import co.prisator.hbmx.tasks.Task;

import java.sql.SQLException;

final class CountRegisteredContactsTask extends Task<Long> {
    CountRegisteredContactsTask() {
        super();
    }

    @Override
    public final Long access() {
        try {
            // A null filter adds no text search, and a null exclusion set adds no ID exclusion
            // clause.
            User.UserWhere where = User.getRegisteredContactsUserWhere(null, null);
            return where.builder().countOf();
        } catch (SQLException e) {
            User.Log.error("Failed to count unregistered users", e);
            return null;
        }
    }
}
