package co.prisator.common.models;

import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.hbmx.tasks.Task;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

final class ConversationUser$5 extends Task<ConversationUser> {

    final Conversation conversation;
    final User user;

    ConversationUser$5(Conversation conversation, User user) {
        this.conversation = conversation;
        this.user = user;
    }

    @Override
    public final ConversationUser access() {

        ConversationUser conversationUser = null;
        try {

            QueryBuilder<ConversationUser, Integer> queryBuilder = CommonDaoManager.getInstance().getConversationUserDao().queryBuilder();

            Where<ConversationUser, Integer> where = queryBuilder.where();
            where.and(
                    where.eq(ConversationUser.COLUMN_CONVERSATION_ID, this.conversation.getID()),
                    where.eq(ConversationUser.COLUMN_USER_ID, this.user.getID())
            );

            conversationUser = queryBuilder.queryForFirst();
        } catch(SQLException e) {
            ConversationUser.Log.error("Failed to get conversation user", e);
        }
        return conversationUser;
    }
}
