/*
 * Lists unregistered users, other than the current user, whose invite-sent timestamp is nonzero,
 * meaning they have been invited at least once. No ordering is applied. A SQL failure is logged
 * and yields an empty list.
 */
package co.prisator.common.models;

import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.hbmx.tasks.Task;

import com.j256.ormlite.stmt.PreparedQuery;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

final class QueryInvitedUsersTask extends Task<List<User>> {
    QueryInvitedUsersTask() {
        super();
    }

    @Override
    public final List<User> access() {
        try {
            // matchRegisteredFlag(false) drops invitees who have since registered, even though
            // they were invited.
            User.UserWhere where = new User.UserWhere().excludeCurrentUser().matchRegisteredFlag(false).includeOnlyInvited();
            PreparedQuery<User> query = where.builder().prepare();
            return CommonDaoManager.getInstance().getUserDao().query(query);
        } catch (SQLException e) {
            User.Log.error("Failed to query all invited users", e);
            return Collections.emptyList();
        }
    }
}
