/*
 * Holds one process-wide set of ORMLite DAOs for the conversation, user, invite, message and video
 * models, all created on the connection source of a single DatabaseOpenHelper. initialize(Context)
 * must run first: it builds the singleton, gets the helper from OpenHelperManager, creates every
 * DAO and opens the writable database. getInstance then returns that same object and throws if
 * called earlier. The getters hand out the DAOs directly, and reset clears their object caches
 * before resetting the helper.
 */
package co.prisator.common.ormlite;

import android.content.Context;

import co.prisator.common.models.Conversation;
import co.prisator.common.models.ConversationUser;
import co.prisator.common.models.Invite;
import co.prisator.common.models.Message;
import co.prisator.common.models.User;
import co.prisator.common.models.Video;
import co.prisator.common.models.VideoType;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonDaoManager extends DaoManager {
    private static final Logger Log = LoggerFactory.getLogger(CommonDaoManager.class);

    /**
     * Written only under the class lock in initialize(Context) and read under the same lock in
     * getInstance.
     */
    private static CommonDaoManager _instance;
    private final DatabaseOpenHelper _helper;
    /**
     * Made by makeWeakCache and exposed through getObjectCache. None of the DAOs here are given
     * it, and reset leaves it untouched.
     */
    private final HydratedReferenceObjectCache _objectCache;

    // DAOs
    private Dao<Conversation, Integer> _conversationDao;
    private Dao<ConversationUser, Integer> _conversationUserDao;
    private Dao<Invite, Integer> _inviteDao;
    private Dao<Message, String> _messageDao;
    private Dao<User, Integer> _userDao;
    private Dao<Video, String> _videoDao;
    private Dao<VideoType, Integer> _videoTypeDao;

    private CommonDaoManager(Context context) {
        // OpenHelperManager hands out a reference-counted helper; this getHelper is balanced by
        // the releaseHelper in finalize.
        _helper = OpenHelperManager.getHelper(context, DatabaseOpenHelper.class);
        _objectCache = HydratedReferenceObjectCache.makeWeakCache();
    }

    @Override
    public void finalize() throws Throwable {
        // The null check covers an object whose constructor threw before _helper was set.
        if (_helper != null) {
            OpenHelperManager.releaseHelper();
        }
        super.finalize();
    }

    public HydratedReferenceObjectCache getObjectCache() {
        return _objectCache;
    }

    public Dao<Conversation, Integer> getConversationDao() {
        return _conversationDao;
    }

    public Dao<ConversationUser, Integer> getConversationUserDao() {
        return _conversationUserDao;
    }

    public Dao<Invite, Integer> getInviteDao() { return _inviteDao; }

    public Dao<Message, String> getMessageDao() {
        return _messageDao;
    }

    public Dao<User, Integer> getUserDao() {
        return _userDao;
    }

    public Dao<Video, String> getVideoDao() {
        return _videoDao;
    }

    public Dao<VideoType, Integer> getVideoTypeDao() {
        return _videoTypeDao;
    }

    /**
     * Needs the DAOs from initialize to be in place; each DAO's cached objects are dropped before
     * _helper.reset runs.
     */
    public void reset() {
        _conversationDao.clearObjectCache();
        _conversationUserDao.clearObjectCache();
        _inviteDao.clearObjectCache();
        _messageDao.clearObjectCache();
        _userDao.clearObjectCache();
        _videoDao.clearObjectCache();
        _videoTypeDao.clearObjectCache();
        _helper.reset();
    }

    // DAO initialization method
    private void initialize() {
        try {
            ConnectionSource conn = _helper.getConnectionSource();
            // createDao is ORMLite's DaoManager static factory, which builds a DAO for each class
            // on conn or reuses one already made for that class.
            _conversationDao = createDao(conn, Conversation.class);
            _conversationUserDao = createDao(conn, ConversationUser.class);
            _inviteDao = createDao(conn, Invite.class);
            _messageDao = createDao(conn, Message.class);
            _userDao = createDao(conn, User.class);
            _videoDao = createDao(conn, Video.class);
            _videoTypeDao = createDao(conn, VideoType.class);

        } catch (SQLException e) {
            // The SQLException is logged and rethrown unchecked, so initialize(Context) fails with
            // a RuntimeException.
            Log.error("Failed to intialize ORMLite database helper", e);
            throw new RuntimeException(e);
        }

        // Warm up the database now
        _helper.getWritableDatabase();
        // By this point getWritableDatabase has opened the database, creating or upgrading it if
        // needed, ahead of the first query; write-ahead logging is switched on once it is open.
        _helper.setWriteAheadLoggingEnabled(true);
    }

    public static synchronized void initialize(Context context) {
        // Only the first call builds anything; later calls return at once and ignore their
        // context.
        if (_instance == null) {
            _instance = new CommonDaoManager(context);
            _instance.initialize();
        }
    }

    public static synchronized CommonDaoManager getInstance() {
        // Throws instead of returning null when initialize(Context) has not run.
        if (_instance == null) {
            Log.error("Getting the CommonDaoManager before it's been initialized", new Throwable("Getting the CommonDaoManager before it's been initialized"));
            throw new RuntimeException("Getting the CommonDaoManager before it's been initialized");
        }
        return _instance;
    }
}
