/*
 * Returns the earliest-created message in a conversation that is not hidden, blocked, deleted or
 * viewed and whose video download state is anything but COMPLETE. It returns null when no message
 * matches or the query fails. Joining to videos drops messages that have no linked video.
 */
package co.prisator.common.models;

import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.hbmx.tasks.Task;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

class QueryEarliestUnviewedMessageNeedingDownloadTask extends Task<Message> {
    final Conversation conversation;

    QueryEarliestUnviewedMessageNeedingDownloadTask(Conversation conversation) {
        this.conversation = conversation;
    }

    @Override
    public Message access() {
        try {
            QueryBuilder<Video, String> videoQuery = CommonDaoManager.getInstance().getVideoDao().queryBuilder();
            // The ne test accepts every download state other than COMPLETE. A NULL state does not
            // satisfy it in SQL.
            videoQuery.where().ne("_videoDownloadState", Video.VideoDownloadState.COMPLETE);
            QueryBuilder<Message, String> queryBuilder = CommonDaoManager.getInstance().getMessageDao().queryBuilder();
            Where where = queryBuilder.where();
            where.and(where.eq("_hidden", Boolean.valueOf(false)),
                    where.eq("_blocked", Boolean.valueOf(false)),
                    where.eq("_deleted", Boolean.valueOf(false)),
                    where.eq("_viewed", Boolean.valueOf(false)),
                    where.eq("_conversation_id", Integer.valueOf(this.conversation._id)));
            queryBuilder.join(videoQuery);
            // Ascending _createdAt plus queryForFirst returns the oldest match.
            queryBuilder.orderBy("_createdAt", true);
            return queryBuilder.queryForFirst();
        } catch (SQLException e) {
            Conversation.Log.error("Unable to get oldest unviewed message needing download", e);
            return null;
        }
    }
}
