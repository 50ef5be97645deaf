package co.prisator.common.models;

import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.hbmx.tasks.TaskObservable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Join row linking one conversation to one member user.
 */
@DatabaseTable(daoClass = CommonDao.class)
public class ConversationUser extends CommonDaoModel<ConversationUser, Integer> {

    static final Logger Log = LoggerFactory.getLogger(ConversationUser.class);

    // For ORMLite.
    @SuppressWarnings("unused")
    private ConversationUser() {
    }

    /**
     * A row built here is marked hydrated at once, because both references are supplied directly
     * rather than loaded.
     */
    ConversationUser(Conversation conversation, User user) {
        super();

        this._conversation = conversation;
        this._user = user;
        this._hydrated = true;
    }

    static TaskObservable<ConversationUser> create(ConversationUser conversationUser) {
        return new ConversationUser$1(1, conversationUser).submit();
    }

    //////////////////////////////////
    // Start Columns
    //////////////////////////////////

    static final String COLUMN_CONVERSATION_ID = "_conversation_id";
    static final String COLUMN_USER_ID = "_user_id";

    @DatabaseField(generatedId = true)
    private int _id;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private volatile Conversation _conversation;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private volatile User _user;

    @DatabaseField
    private volatile boolean _hydrated;

    @Override
    protected Dao<ConversationUser, Integer> getDao() {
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
     * Returns the existing link for this pair, or inserts a new one when none is found.
     */
    static TaskObservable<ConversationUser> queryOrCreate(Conversation conversation, User user) {
        return new ConversationUser$2(conversation, user).submit();
    }

    /**
     * Deleting an absent link is a no-op; the conversation is returned either way.
     */
    static TaskObservable<Conversation> removeUser(final Conversation conversation, final User user) {
        return new ConversationUser$3(0, conversation, user).submit();
    }

    static TaskObservable<Conversation> clearUsers(Conversation conversation) {
        // Priority -1 here, 0 for removeUser and 1 for create are passed to the priority queue
        // tasks.
        return new ConversationUser$4(-1, conversation).submit();
    }

    static TaskObservable<ConversationUser> query(final Conversation conversation, final User user) {
        return new ConversationUser$5(conversation, user).submit();
    }

    @Override
    public boolean equals(Object compare) {
        // Equality and hash use only the generated id, so unsaved rows, which all share id 0,
        // compare equal to each other.
        return compare instanceof ConversationUser && ((ConversationUser)compare).getID() == getID();
    }

    @Override
    public int hashCode() {
        return getID();
    }
}
