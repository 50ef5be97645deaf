/*
 * Inserts one User row through its DAO as a priority-queued task and returns the same instance; a
 * SQL failure is rethrown unchecked instead of being turned into null.
 */
package co.prisator.common.models;

import co.prisator.hbmx.tasks.PriorityQueueTask;

import java.sql.SQLException;

final class CreateUserTask extends PriorityQueueTask<User> {
    final User user;
    CreateUserTask(int i, User user) {
        super(i);
        this.user = user;
    }

    @Override
    public final User access() {
        try {
            user.daoCreate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return user;
    }
}
