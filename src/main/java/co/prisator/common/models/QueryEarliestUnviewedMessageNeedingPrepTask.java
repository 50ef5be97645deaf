/*
 * Returns the earliest-created message in a conversation that is not hidden, blocked, deleted or
 * viewed and whose video download state is exactly READY. It returns null if none matches or the
 * database throws. The filter is the same as the download query's, except that one accepts any
 * state but COMPLETE while this one accepts only READY.
 */
package co.prisator.common.models;

import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.hbmx.tasks.Task;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

class QueryEarliestUnviewedMessageNeedingPrepTask extends Task<Message> {
    final Conversation conversation;

    QueryEarliestUnviewedMessageNeedingPrepTask(Conversation conversation) {
        this.conversation = conversation;
    }

    @Override
    public Message access() {
        try {
            QueryBuilder<Video, String> videoQuery = CommonDaoManager.getInstance().getVideoDao().queryBuilder();
            videoQuery.where().eq("_videoDownloadState", Video.VideoDownloadState.READY);
            QueryBuilder<Message, String> queryBuilder = CommonDaoManager.getInstance().getMessageDao().queryBuilder();
            Where where = queryBuilder.where();
            where.and(where.eq("_hidden", Boolean.valueOf(false)),
                    where.eq("_blocked", Boolean.valueOf(false)),
                    where.eq("_deleted", Boolean.valueOf(false)),
                    where.eq("_viewed", Boolean.valueOf(false)),
                    where.eq("_conversation_id", Integer.valueOf(this.conversation._id)));
            // The join drops messages that have no linked video row matching videoQuery.
            queryBuilder.join(videoQuery);
            // Ascending order with queryForFirst picks the oldest, so a message created at 10 wins
            // over one created at 20.
            queryBuilder.orderBy("_createdAt", true);
            return queryBuilder.queryForFirst();
        } catch (SQLException e) {
            Conversation.Log.error("Unable to get oldest unviewed message needing download", e);
            return null;
        }
    }
}
