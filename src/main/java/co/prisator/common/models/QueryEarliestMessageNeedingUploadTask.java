/*
 * Finds the oldest message that still needs sending. A message qualifies if its video is READY or
 * READY_TO_CONTINUE for upload, or if its video is COMPLETE but the message has not yet been put.
 * Two ID subqueries, each joining messages to videos, are combined with OR inside IN clauses, then
 * ordered by creation time; queryForFirst returns the earliest match or null. With a conversation,
 * only its messages are searched; without one, every conversation except the test bot's is
 * searched.
 */
package co.prisator.common.models;

import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.common.utils.Preferences;
import co.prisator.hbmx.tasks.Task;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

final class QueryEarliestMessageNeedingUploadTask extends Task<Message> {
    final Conversation conversation;

    QueryEarliestMessageNeedingUploadTask(Conversation conversation) {
        this.conversation = conversation;
    }

    @Override
    public final Message access() {
        try {
            // Messages whose video is waiting to be uploaded
            QueryBuilder<Video, String> readyVideoQuery = CommonDaoManager.getInstance().getVideoDao().queryBuilder();
            Where where = readyVideoQuery.where();
            where.or(where.eq("_videoUploadState", Video.VideoUploadState.READY),
                    where.eq("_videoUploadState", Video.VideoUploadState.READY_TO_CONTINUE));
            QueryBuilder<Message, String> uploadQuery = CommonDaoManager.getInstance().getMessageDao().queryBuilder();
            where = uploadQuery.where();
            where.and(where.eq("_deleted", Boolean.valueOf(false)), where.isNotNull("_creator_id"));
            // The preference default of -1 is used when no test bot conversation ID is stored.
            if (this.conversation != null) {
                where.and().eq("_conversation_id", this.conversation.getID());
            } else {
                where.and().ne("_conversation_id", Integer.valueOf(Preferences.getInstance().getInteger("TEST_BOT_CONVERSATION_ID", -1)));
            }
            // The join keeps only messages whose linked video matches readyVideoQuery.
            // selectColumns narrows the subquery to _id so it can feed the IN clause below.
            uploadQuery.join(readyVideoQuery);
            uploadQuery.selectColumns("_id");
            // Messages whose video is uploaded but which are not put yet
            QueryBuilder<Video, String> completeVideoQuery = CommonDaoManager.getInstance().getVideoDao().queryBuilder();
            completeVideoQuery.where().eq("_videoUploadState", Video.VideoUploadState.COMPLETE);
            QueryBuilder<Message, String> putQuery = CommonDaoManager.getInstance().getMessageDao().queryBuilder();
            Where where2 = putQuery.where();
            where2.and(where2.eq("_put", Boolean.valueOf(false)), where2.eq("_deleted", Boolean.valueOf(false)),
                    where2.isNotNull("_creator_id"));
            if (this.conversation != null) {
                where2.and().eq("_conversation_id", this.conversation.getID());
            } else {
                where2.and().ne("_conversation_id", Integer.valueOf(Preferences.getInstance().getInteger("TEST_BOT_CONVERSATION_ID", -1)));
            }
            putQuery.join(completeVideoQuery);
            putQuery.selectColumns("_id");
            QueryBuilder<Message, String> oldestQuery = CommonDaoManager.getInstance().getMessageDao().queryBuilder();
            where2 = oldestQuery.where();
            // A message qualifies if its ID is in either subquery. For example, if message A is
            // mid-upload and message B is complete but not put, both qualify and the one with the
            // earlier _createdAt is returned.
            where2.or(where2.in("_id", uploadQuery), where2.in("_id", putQuery));
            oldestQuery.orderBy("_createdAt", true);
            return oldestQuery.queryForFirst();
        } catch (SQLException e) {
            Conversation.Log.error("Unable to get oldest message needing upload", e);
            return null;
        }
    }
}
