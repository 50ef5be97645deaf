/*
 * Persists the join row that links one Conversation to one User through ORMLite. Each static
 * operation wraps its work in a task object, submits it and returns a TaskObservable. Create runs
 * at high priority, single removal at default priority and clearing all links at low priority,
 * while plain queries run as an unprioritised Task. Query-or-create is built from the other two
 * operations, blocking with get() on the query and then, if needed, on the create. Rows are
 * compared only by their generated id.
 */
package co.prisator.common.models;

import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.hbmx.tasks.PriorityQueueTask;
import co.prisator.hbmx.tasks.Task;
import co.prisator.hbmx.tasks.TaskObservable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DatabaseTable(daoClass = CommonDao.class)
public class ConversationUser extends CommonDaoModel<ConversationUser, Integer> {

    /**
     * Package-visible so the nested tasks can log their SQL failures through it.
     */
    static final Logger Log = LoggerFactory.getLogger(ConversationUser.class);

    // For ORMLite.
    @SuppressWarnings("unused")
    private ConversationUser() {
    }

    /**
     * Builds a link that has not been stored yet. Both ends are supplied in memory, so it starts
     * hydrated, and _id stays 0 until create stores the row.
     */
    ConversationUser(Conversation conversation, User user) {
        super();

        this._conversation = conversation;
        this._user = user;
        this._hydrated = true;
    }

    /**
     * The returned observable yields the same instance, whose _id has been filled in by daoCreate.
     * An SQLException is rethrown unchecked.
     */
    static TaskObservable<ConversationUser> create(ConversationUser conversationUser) {
        return new CreateLinkTask(PriorityQueueTask.HIGH_PRIORITY, conversationUser).submit();
    }

    //////////////////////////////////
    // Start Columns
    //////////////////////////////////

    static final String COLUMN_CONVERSATION_ID = "_conversation_id";
    /**
     * These must match the column names ORMLite gives the foreign fields below, because the nested
     * tasks filter on them by name.
     */
    static final String COLUMN_USER_ID = "_user_id";

    @DatabaseField(generatedId = true)
    private int _id;

    /**
     * With auto-refresh on, loading a link row also loads the referenced Conversation and User.
     * The fields are volatile so that writes made on a task thread are visible to other threads.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private volatile Conversation _conversation;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private volatile User _user;

    @DatabaseField
    private volatile boolean _hydrated;

    @Override
    protected Dao<ConversationUser, Integer> getDao() {
        // The nested tasks' builders fetch this same DAO from CommonDaoManager.
        return CommonDaoManager.getInstance().getConversationUserDao();
    }

    //////////////////////////////////
    // End Columns
    //////////////////////////////////

    int getID() {
        return _id;
    }

    Conversation getConversation() {
        return _conversation;
    }

    User getUser() {
        return _user;
    }

    @Override
    public boolean isHydrated() {
        return _hydrated;
    }

    @Override
    public void setHydrated(boolean hydrated) {
        _hydrated = hydrated;
    }

    /**
     * The query step looks for an existing link. The create step inserts a new one through create,
     * at high priority.
     */
    static TaskObservable<ConversationUser> queryOrCreate(Conversation conversation, User user) {
        return new QueryOrCreateLinkTask(conversation, user).submit();
    }

    /**
     * If no link exists, nothing is deleted, and the task still completes with the conversation.
     */
    static TaskObservable<Conversation> removeUser(final Conversation conversation, final User user) {
        return new RemoveLinkTask(PriorityQueueTask.DEFAULT_PRIORITY, conversation, user).submit();
    }

    /**
     * Deletes every link row for the conversation in one statement, whichever users they name.
     */
    static TaskObservable<Conversation> clearUsers(Conversation conversation) {
        return new ClearLinksTask(PriorityQueueTask.LOW_PRIORITY, conversation).submit();
    }

    /**
     * Yields null when no row matches or when the query fails.
     */
    static TaskObservable<ConversationUser> query(final Conversation conversation, final User user) {
        return new QueryLinkTask(conversation, user).submit();
    }

    @Override
    public boolean equals(Object compare) {
        // Only the generated id is compared, so two links that have not been stored yet (both id
        // 0) are equal.
        return compare instanceof ConversationUser && ((ConversationUser)compare).getID() == getID();
    }

    @Override
    public int hashCode() {
        return getID();
    }

    private static final class CreateLinkTask extends PriorityQueueTask<ConversationUser> {

        final ConversationUser conversationUser;

        CreateLinkTask(int priority, ConversationUser conversationUser) {
            super(priority);
            this.conversationUser = conversationUser;
        }

        @Override
        public final ConversationUser access() {
            try {
                this.conversationUser.daoCreate();
                return this.conversationUser;
            } catch(SQLException e) {
                // access() declares no checked exception, so the SQL failure is wrapped.
                throw new RuntimeException(e);
            }
        }
    }

    private static final class QueryOrCreateLinkTask extends QueryOrCreateTask<ConversationUser> {

        final Conversation conversation;
        final User user;

        QueryOrCreateLinkTask(Conversation conversation, User user) {
            this.conversation = conversation;
            this.user = user;
        }

        @Override
        public final ConversationUser query() {
            // Blocks on a separately submitted query task.
            return ConversationUser.query(this.conversation, this.user).get();
        }

        @Override
        public final ConversationUser create() {
            return ConversationUser.create(new ConversationUser(this.conversation, this.user)).get();
        }
    }

    private static final class RemoveLinkTask extends PriorityQueueTask<Conversation> {

        final Conversation conversation;
        final User user;

        RemoveLinkTask(int priority, Conversation conversation, User user) {
            super(priority);
            this.conversation = conversation;
            this.user = user;
        }

        @Override
        public final Conversation access() {

            // The row is looked up first, because deletion needs the stored object rather than the
            // conversation/user pair.
            ConversationUser conversationUser = ConversationUser.query(this.conversation, this.user).get();
            if(conversationUser != null) {
                conversationUser.daoDelete();
            }
            return this.conversation;
        }
    }

    private static final class ClearLinksTask extends PriorityQueueTask<Conversation> {

        final Conversation conversation;

        ClearLinksTask(int priority, Conversation conversation) {
            super(priority);
            this.conversation = conversation;
        }

        @Override
        public final Conversation access() {
            try {

                DeleteBuilder<ConversationUser, Integer> deleteBuilder = CommonDaoManager.getInstance().getConversationUserDao().deleteBuilder();
                deleteBuilder.where().eq(ConversationUser.COLUMN_CONVERSATION_ID, this.conversation.getID());
                deleteBuilder.delete();
            } catch(SQLException e) {
                // The failure is only logged. The caller still receives the conversation and
                // cannot tell whether anything was removed.
                ConversationUser.Log.error("Failed to remove users from a conversation", e);
            }
            return this.conversation;
        }
    }

    private static final class QueryLinkTask extends Task<ConversationUser> {

        final Conversation conversation;
        final User user;

        QueryLinkTask(Conversation conversation, User user) {
            this.conversation = conversation;
            this.user = user;
        }

        @Override
        public final ConversationUser access() {

            ConversationUser conversationUser = null;
            try {

                QueryBuilder<ConversationUser, Integer> queryBuilder = CommonDaoManager.getInstance().getConversationUserDao().queryBuilder();

                // Both equality terms are joined with AND, so a row must match the conversation
                // and the user.
                Where<ConversationUser, Integer> where = queryBuilder.where();
                where.and(
                        where.eq(ConversationUser.COLUMN_CONVERSATION_ID, this.conversation.getID()),
                        where.eq(ConversationUser.COLUMN_USER_ID, this.user.getID())
                );

                // Returns null when nothing matches. If duplicate links exist, only the first is
                // returned.
                conversationUser = queryBuilder.queryForFirst();
            } catch(SQLException e) {
                ConversationUser.Log.error("Failed to get conversation user", e);
            }
            return conversationUser;
        }
    }
}
