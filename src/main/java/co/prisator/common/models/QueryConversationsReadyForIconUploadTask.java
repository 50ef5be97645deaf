/*
 * Lists the non-deleted conversations whose icon upload state is READY, least recently modified
 * first. A database error is logged and returns an empty list.
 */
package co.prisator.common.models;

import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.hbmx.tasks.Task;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

final class QueryConversationsReadyForIconUploadTask extends Task<List<Conversation>> {
    QueryConversationsReadyForIconUploadTask() {
    }

    @Override
    public final List<Conversation> access() {
        try {
            QueryBuilder<Conversation, Integer> queryBuilder = CommonDaoManager.getInstance().getConversationDao().queryBuilder();
            Where where = queryBuilder.where();
            where.and(where.eq("_iconUploadState", Conversation.IconUploadState.READY),
                    where.eq("_deleted", Boolean.valueOf(false)));
            // Ascending _modifiedAt means a conversation modified at 50 comes back before one
            // modified at 100.
            queryBuilder.orderBy("_modifiedAt", true);
            return queryBuilder.query();
        } catch (SQLException e) {
            Conversation.Log.error("Failed to get conversation ready for icon upload", e);
            return Collections.emptyList();
        }
    }
}
