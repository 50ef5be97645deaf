/*
 * Lists users whose icon upload state is READY, the state resetIconUpload sets when a user has an
 * icon ID. A failure is logged and falls through to the empty list after the catch, so callers get
 * an empty list rather than null.
 */
package co.prisator.common.models;

import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.hbmx.tasks.Task;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

final class QueryUsersReadyForIconUploadTask extends Task<List<User>> {
    QueryUsersReadyForIconUploadTask() {
        super();
    }

    @Override
    public List<User> access() {
        try {
            QueryBuilder<User, Integer> builder = CommonDaoManager.getInstance().getUserDao().queryBuilder();
            Where<User, Integer> where = builder.where();
            where.eq(User.COLUMN_ICON_UPLOAD_STATE, User.IconUploadState.READY);
            return builder.query();
        } catch (SQLException e) {
            User.Log.error("Failed to get users ready for icon upload", e);
        }
        // Reached only when the query threw, since the try block returns directly otherwise.
        return Collections.emptyList();
    }
}
