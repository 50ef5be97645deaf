/*
 * Persists a conversation message as an ORMLite row keyed by its XID string, with foreign
 * references to its conversation, creator and video and flags for viewed, live, put, hidden,
 * blocked and deleted state. Static factories and queries run their database work inside Task or
 * PriorityQueueTask objects and return TaskObservable handles, which callers either block on with
 * get/await or finish in the background. Server sync data comes in through updateWithSyncPayload,
 * which merges only the fields that changed and then writes once. Outgoing messages leave through
 * put, which posts the conversation first, then PUTs the message and records success in the put
 * flag. Deletion is soft: the deleted flag is persisted first, and afterwards the video is deleted
 * and, if the message was put, a remote DELETE is sent under the same lock put holds.
 */
package co.prisator.common.models;

import co.prisator.common.RestApiCall;
import co.prisator.common.errors.ConnectionErrorCode;
import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.common.utils.DevUtils;
import co.prisator.common.utils.StringUtils;
import co.prisator.common.utils.XIDUtils;
import co.prisator.common.CommonApplication;
import co.prisator.common.hbmx.TransmissionManager;
import co.prisator.common.utils.Preferences;
import co.prisator.hbmx.PlatformKeyValueStore;
import co.prisator.hbmx.mp.ApplicationIntf;
import co.prisator.hbmx.mp.ConversationIntf;
import co.prisator.hbmx.mp.DownloadRequest;
import co.prisator.hbmx.mp.MessageAttributes;
import co.prisator.hbmx.mp.MessageFields;
import co.prisator.hbmx.mp.MessageIntf;
import co.prisator.hbmx.mp.MessageTableIntf;
import co.prisator.hbmx.mp.TxCancelReason;
import co.prisator.hbmx.mp.UploadRequest;
import co.prisator.hbmx.mp.UploadService;
import co.prisator.hbmx.mp.UploadStatus;
import co.prisator.hbmx.mp.UserIntf;
import co.prisator.hbmx.mp.VideoIntf;
import co.prisator.hbmx.tasks.PriorityQueueTask;
import co.prisator.hbmx.tasks.Task;
import co.prisator.hbmx.tasks.TaskObservable;
import co.prisator.hbmx.tasks.TaskResult;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(daoClass = CommonDao.class)
public class Message extends CommonDaoModel<Message, String> implements MessageIntf {
    static final Logger Log = LoggerFactory.getLogger(Message.class);

    /**
     * Query builders refer to columns by these strings, so they must match ORMLite's generated
     * names. ORMLite names a column after its field and appends "_id" for foreign fields, which is
     * why _conversation is queried as "_conversation_id".
     */
    static final String COLUMN_ID = "_id";
    static final String COLUMN_CONVERSATION_ID = "_conversation_id";
    static final String COLUMN_CREATOR_ID = "_creator_id";
    static final String COLUMN_VIDEO_ID = "_video_id";
    static final String COLUMN_CREATED_AT_SEC = "_createdAt";
    static final String COLUMN_VIEWED = "_viewed";
    static final String COLUMN_VIEWED_BY_RECIPIENT = "_viewedByRecipient";
    static final String COLUMN_LIVE = "_live";
    static final String COLUMN_PUT = "_put";
    static final String COLUMN_EVENT = "_event";
    static final String COLUMN_DELETED = "_deleted";
    static final String COLUMN_HIDDEN = "_hidden";
    static final String COLUMN_BLOCKED = "_blocked";

    /**
     * Parsed from a sync payload's "event" string by getEventType, which matches the exact
     * constant name, so renaming a constant changes which payloads are recognised.
     */
    public enum Event {
        USER_JOIN,
        USER_LEAVE,
        TITLE_CHANGED,
        ICON_CHANGED,
    }

    /**
     * Filter for queryCount: VIEWED and NOT_VIEWED add a condition on the viewed column, and ALL
     * adds none.
     */
    public enum ViewedState {
        ALL,
        VIEWED,
        NOT_VIEWED,
    }

    /**
     * Read only by the creating constructor, where HIDDEN sets _hidden to true and anything else
     * leaves it false.
     */
    public enum HiddenState {
        HIDDEN,
        NOT_HIDDEN,
    }

    // database fields
    @DatabaseField(id = true)
    private String _id;
    /**
     * With foreignAutoRefresh, loading a Message also loads the referenced Conversation row, and
     * the same holds for the creator and video fields below.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    volatile Conversation _conversation;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    volatile User _creator;
    @DatabaseField
    volatile Event _event;
    @DatabaseField
    volatile String _text;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    volatile Video _video;
    /**
     * Seconds since the epoch, not milliseconds. It is set from the clock at construction and
     * overwritten by a payload's "created_at".
     */
    @DatabaseField
    volatile long _createdAt;
    @DatabaseField
    volatile boolean _viewed;
    @DatabaseField
    private volatile boolean _viewedByRecipient;
    @DatabaseField
    private volatile boolean _live;
    @DatabaseField
    private volatile float _lastPlayLocation;
    /**
     * True once the server accepted this message, or from construction for messages built from a
     * server XID. put and delete read it under _putLock, so a remote DELETE is sent only for a
     * message the server knows.
     */
    @DatabaseField
    volatile boolean _put;
    @DatabaseField
    private volatile boolean _interrupted;
    /**
     * Not persisted. put holds this lock for its whole upload, so delete's check of _put waits
     * until any running put has finished and sees the final value.
     */
    final Object _putLock = new Object();
    @DatabaseField
    private volatile boolean _hidden;
    @DatabaseField
    volatile boolean _blocked;
    @DatabaseField
    volatile boolean _deleted;
    @DatabaseField
    private volatile boolean _hydrated;

    // ORMLite needs a noarg constructor
    private Message() {}

    /**
     * Constructor for a locally authored message. It gets a fresh XID, starts viewed and hydrated,
     * and leaves _put false so that a later put sends it to the server.
     */
    Message(Conversation conversation, User creator, Video video, HiddenState hiddenState) {
        _id = XIDUtils.createXID();
        _conversation = conversation;
        _creator = creator;
        _video = video;
        _hidden = (hiddenState == HiddenState.HIDDEN);
        _createdAt = System.currentTimeMillis() / 1000L;
        _viewed = true;
        _hydrated = true;
    }

    /**
     * Constructor for a message already known by its server XID. _put starts true, so a SPEEDY put
     * skips the network and delete may send a remote DELETE; _viewed stays false until sync or the
     * user marks it.
     */
    Message(String xid, Conversation conversation) {
        _id = xid;
        _conversation = conversation;
        _createdAt = System.currentTimeMillis() / 1000L;
        _put = true;
        _hydrated = true;
    }

    /**
     * Inserts the row on a priority-1 queue task. An SQLException is rethrown as a
     * RuntimeException, so the failure reaches the caller of get() instead of a half-created
     * message being returned.
     */
    static TaskObservable<Message> create(final Message message) {
        return new PriorityQueueTask<Message>(PriorityQueueTask.HIGH_PRIORITY) {
            @Override
            public Message access() {
                try {
                    message.daoCreate();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
                return message;
            }
        }.submit();
    }


    // MessageIntf getters

    public String getXID() {
        return _id;
    }

    public Conversation getConversation() {
        return _conversation;
    }

    public void setConversation(Conversation c) {
        _conversation = c;
    }

    /**
     * Returns -1 when there is no conversation; getCreatorID below uses the same sentinel.
     */
    public int getConversationID() {
        if (_conversation != null) {
            return _conversation.getID();
        }
        return -1;
    }

    public String getConversationXID() {
        if (_conversation != null) {
            return _conversation.getXID();
        }
        return null;
    }

    public User getCreator() {
        return _creator;
    }

    public void setCreator(User creator) {
        _creator = creator;
    }

    public int getCreatorID() {
        if (_creator != null) {
            return _creator.getID();
        }
        return -1;
    }

    public String getCreatorXID() {
        if (_creator != null) {
            return _creator.getXID();
        }
        return null;
    }

    public Event getEvent() {
        return _event;
    }

    public void setEvent(Event _event) {
        this._event = _event;
    }

    /**
     * The stored _text is kept raw and only the returned copy is capitalised, so
     * updateWithSyncPayload compares incoming text against _text rather than against this getter.
     */
    public String getText() {
        return StringUtils.capitalizeFirstLetter(_text);
    }

    public void setText(String text) {
        _text = text;
    }

    public Video getVideo() {
        return _video;
    }

    public void setVideo(Video video) {
        _video = video;
    }

    public String getVideoXID() {
        if (_video != null) {
            return _video.getXID();
        }
        return null;
    }

    public float getLastPlayLocation() {
        return _lastPlayLocation;
    }

    public void setLastPlayLocation(float lastPlayLocation) {
        _lastPlayLocation = lastPlayLocation;
    }

    public long getCreatedAtSec() {
        return _createdAt;
    }

    public boolean isViewed() {
        return _viewed;
    }

    public void setViewed(boolean viewed) {
        _viewed = viewed;
    }

    public boolean isLive() {
        return _live;
    }

    public void setLive(boolean live) {
        _live = live;
    }

    public boolean isPut() {
        return _put;
    }

    public void setPut(boolean put) {
        _put = put;
    }

    public boolean isInterrupted() {
        return _interrupted;
    }
    public void setInterrupted(boolean interrupted) {
        _interrupted = interrupted;
    }

    public boolean isHidden() {
        return _hidden;
    }

    public void setHidden(boolean hidden) {
        _hidden = hidden;
    }

    public boolean isBlocked() {
        return _blocked;
    }

    public void setBlocked(boolean blocked) {
        _blocked = blocked;
    }

    public boolean isDeleted() {
        return _deleted;
    }

    public boolean isViewedByRecipient() {
        return _viewedByRecipient;
    }
    public void setViewedByRecipient(boolean viewedByRecipient) {
        _viewedByRecipient = viewedByRecipient;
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
     * Acts only when the message is not yet viewed and has a conversation. The flag changes in
     * memory at once, and the unread count and aggregate notification are refreshed only after the
     * background write completes, so they see the new state. The server is told unless the
     * conversation is the test bot.
     */
    public void markAsViewed() {
        final Conversation conversation = _conversation;

        if (conversation == null) {
            return;
        }

        if (!_viewed) {
            setViewed(true);
            update().completeInBackground(new TaskResult<Message>() {

                @Override
                public void onResult(Message message) {
                    conversation.updateUnreadMessageCount();
                    CommonApplication.getInstance().updateAggregateNewVideoNotification();
                }
            });

            if (!conversation.isTestBot()) {
                ApplicationIntf.getRestApi().markMessageAsSeen(_id, conversation.getXID());
            }
        }
    }

    /**
     * Runs on a task. Each older unviewed message is written with await before the next one and
     * reported to the server unless the conversation is the test bot. The unread count and
     * notification are then refreshed once, after the whole loop.
     */
    public void markOlderThanViewed() {
        final Conversation conversation = _conversation;

        if (conversation == null) {
            return;
        }

        new Task<Void>() {

            @Override
            public Void access() {
                List<Message> messages = conversation.queryUnviewedMessagesOlderThan(Message.this)
                                                     .get();
                for (Message message : messages) {
                    message.setViewed(true);
                    message.update().await();

                    if (!conversation.isTestBot()) {
                        ApplicationIntf.getRestApi().markMessageAsSeen(message.getXID(),
                                                                       conversation.getXID());
                    }
                }

                return null;
            }
        }.submit().completeInBackground(new TaskResult<Void>() {

            @Override
            public void onResult(Void unused) {
                conversation.updateUnreadMessageCount();
                CommonApplication.getInstance().updateAggregateNewVideoNotification();
            }
        });
    }

    /**
     * The local counterpart of markAsViewed: only the database and the counters change, and
     * nothing is sent to the server.
     */
    public void markNotViewed() {
        final Conversation conversation = _conversation;

        if (conversation == null) {
            return;
        }

        if (_viewed) {
            setViewed(false);
            update().completeInBackground(new TaskResult<Message>() {

                @Override
                public void onResult(Message message) {
                    conversation.updateUnreadMessageCount();
                    CommonApplication.getInstance().updateAggregateNewVideoNotification();
                }
            });
        }
    }

    /*
     * Marks the video as ready to continue and hands the message back to the
     * transmission manager to retry the upload.
     */
    public TaskObservable<Message> retryVideoUpload() {
        // The upload state is persisted with await before the message goes to TransmissionManager,
        // so the uploader sees READY_TO_CONTINUE. A message with no video is returned untouched.
        return new Task<Message>() {
            @Override
            public Message access() {
                final Video video = _video;

                if (null == video) {
                    return Message.this;
                }
                video.setVideoUploadState(Video.VideoUploadState.READY_TO_CONTINUE);
                video.update().await();
                TransmissionManager.getInstance().uploadMessage(Message.this);
                return Message.this;
            }
        }.submit();
    }

    // statics

    public static TaskObservable<Message> queryByXid(final String xid) {
        // Returns null both when no row has the XID and when the query throws; the error is
        // logged, not rethrown.
        return new Task<Message>() {

            @Override
            public Message access() {
                Message message = null;

                try {
                    message = CommonDaoManager.getInstance().getMessageDao().queryForId(xid);
                } catch (SQLException e) {
                    Log.error("Failed to get Message", e);
                }

                return message;
            }
        }.submit();
    }

    /**
     * The query step looks the message up by XID. The create step inserts a message built with the
     * server-XID constructor, so a created one starts with put true and viewed false.
     */
    public static TaskObservable<Message> queryOrCreateForConversation(final String xid, final Conversation conversation) {
        return new QueryOrCreateTask<Message>() {

            @Override
            public Message query() {
                return queryByXid(xid).get();
            }

            @Override
            public Message create() {
                return Message.create(new Message(xid, conversation)).get();
            }
        }.submit();
    }

    /**
     * Inserts the message, then stamps the conversation's modified time with the current
     * milliseconds. The conversation update is not awaited, so the returned message may be ready
     * before that write lands.
     */
    public static TaskObservable<Message> createMessage(final Conversation conversation,
                                                        final User creator,
                                                        final Video video,
                                                        final HiddenState hiddenState) {
        return new PriorityQueueTask<Message>(PriorityQueueTask.HIGH_PRIORITY) {
            @Override
            public Message access() {
                Message message = Message.create(new Message(conversation, creator, video, hiddenState)).get();
                if (conversation != null) {
                    conversation.setModifiedAtMs(System.currentTimeMillis());
                    conversation.update();
                }
                return message;
            }
        }.submit();
    }

    /**
     * Creates an empty Video row first, so the message is inserted with a non-null video
     * reference.
     */
    public static TaskObservable<Message> createVideoMessage(final Conversation conversation,
                                                             final User creator,
                                                             final HiddenState hiddenState) {
        return new PriorityQueueTask<Message>(PriorityQueueTask.HIGH_PRIORITY) {
            @Override
            public Message access() {
                Video video = Video.createEmpty().get();
                return Message.createMessage(conversation, creator, video, hiddenState).get();
            }
        }.submit();
    }


    /**
     * Counts messages by creator, viewed state and test-bot exclusion. When sentBySelf is true but
     * there is no current user, it returns 0 without querying. Example: sentBySelf false,
     * NOT_VIEWED, current user id 7 and test bot conversation 12 count rows where creator != 7 AND
     * viewed = false AND conversation != 12.
     */
    public static TaskObservable<Long> queryCount(final boolean sentBySelf, final ViewedState viewedState) {
        return new Task<Long>() {

            @Override
            public Long access() {
                long count = 0;

                User currentUser = User.currentUser();
                if (!sentBySelf || currentUser != null) {
                    try {
                        QueryBuilder<Message, String> query = CommonDaoManager.getInstance().getMessageDao().queryBuilder();
                        Where where = query.where();

                        // Every branch adds a creator condition, so the bare where.and() calls
                        // below always have a preceding clause to join.
                        if (sentBySelf) {
                            where.eq(COLUMN_CREATOR_ID, currentUser.getID());
                        } else if (currentUser != null) {
                            where.ne(COLUMN_CREATOR_ID, currentUser.getID());
                        } else {
                            where.ne(COLUMN_CREATOR_ID, -1);
                        }

                        if (viewedState != ViewedState.ALL) {
                            where.and();
                            if (viewedState == ViewedState.VIEWED) {
                                where.eq(COLUMN_VIEWED, true);
                            } else {
                                where.eq(COLUMN_VIEWED, false);
                            }
                        }

                        // The test bot's conversation id comes from preferences, and a value of 0
                        // or less means no exclusion is added.
                        int testBotConversationId = Preferences.getInstance().getInteger("TEST_BOT_CONVERSATION_ID", -1);
                        if (testBotConversationId > 0) {
                            where.and();
                            where.ne(COLUMN_CONVERSATION_ID, testBotConversationId);
                        }

                        count = query.countOf();
                    } catch (SQLException e) {
                        Log.error("Failed to get video messages", e);
                    }
                }

                return count;
            }
        }.submit();
    }

    /**
     * Counts every row, including hidden, blocked and deleted messages.
     */
    public static TaskObservable<Long> queryCount() {
        return new Task<Long>() {

            @Override
            public Long access() {
                long count = 0;

                try {
                    QueryBuilder<Message, String> query = CommonDaoManager.getInstance().getMessageDao().queryBuilder();
                    count = query.countOf();
                } catch (SQLException e) {
                    Log.error("Failed to get count of conversations", e);
                }

                return count;
            }
        }.submit();
    }

    /**
     * Builds a subquery of muted, non-deleted conversation ids and excludes messages in those
     * conversations. It keeps only visible, unblocked, undeleted, unviewed messages that have a
     * video, creator and conversation, oldest first by created-at. On failure it returns an empty
     * list.
     */
    public static TaskObservable<List<Message>> queryUnviewedMessagesForNotifications() {
        return new Task<List<Message>>() {

            @Override
            public List<Message> access() {
                List<Message> unreadMessages = Collections.emptyList();

                try {
                    QueryBuilder<Conversation, Integer> mutedConversationQuery = CommonDaoManager.getInstance()
                                                                                                 .getConversationDao()
                                                                                                 .queryBuilder();
                    Where<Conversation, Integer> conversationWhere = mutedConversationQuery.where();
                    // Only conversations that are both muted and not deleted go into the exclusion
                    // list, and only their ids are selected so the subquery can feed notIn.
                    conversationWhere.and(conversationWhere.eq("_muted", true),
                                          conversationWhere.eq("_deleted", false));
                    mutedConversationQuery.selectColumns("_id");

                    QueryBuilder<Message, String> unviewedMessageQuery = CommonDaoManager.getInstance()
                                                                                             .getMessageDao()
                                                                                             .queryBuilder();
                    Where<Message, String> messageWhere = unviewedMessageQuery.where();
                    messageWhere.and(messageWhere.eq(COLUMN_HIDDEN, false),
                                     messageWhere.eq(COLUMN_BLOCKED, false),
                                     messageWhere.eq(COLUMN_DELETED, false),
                                     messageWhere.isNotNull(COLUMN_VIDEO_ID),
                                     messageWhere.isNotNull(COLUMN_CREATOR_ID),
                                     messageWhere.isNotNull(COLUMN_CONVERSATION_ID),
                                     messageWhere.eq(COLUMN_VIEWED, false),
                                     messageWhere.notIn(COLUMN_CONVERSATION_ID, mutedConversationQuery));
                    unviewedMessageQuery.orderBy(COLUMN_CREATED_AT_SEC, true);
                    unreadMessages = unviewedMessageQuery.query();
                } catch (SQLException e) {
                    Log.warn("Failed to query unread messages");
                }

                return unreadMessages;
            }
        }.submit();
    }

    /**
     * A single UPDATE statement clears hidden on every non-deleted message, so deleted messages
     * stay hidden. It runs at priority -1, where the create and delete tasks use 1.
     */
    public static TaskObservable<Void> unhideAll() {
        return new PriorityQueueTask<Void>(PriorityQueueTask.LOW_PRIORITY) {

            @Override
            public Void access() {
                try {
                    UpdateBuilder<Message, String> update = CommonDaoManager.getInstance().getMessageDao().updateBuilder();
                    Where where = update.where();
                    where.and(where.eq(COLUMN_HIDDEN, true), where.eq(COLUMN_DELETED, false));
                    update.updateColumnValue(COLUMN_HIDDEN, false);
                    update.update();
                } catch (SQLException e) {
                    Log.warn("Failed to unhide messages");
                }
                return null;
            }
        }.submit();
    }

    // instance methods

    public TaskObservable<Message> delete(final boolean deleteRemote, final TxCancelReason reason) {
        // The local soft delete runs first and writes with daoUpdate(true), because the ordinary
        // path skips rows already marked deleted. Only after that write completes is the video
        // deleted with the given reason and, when deleteRemote is set, a retryable remote DELETE
        // sent.
        return new PriorityQueueTask<Message>(PriorityQueueTask.HIGH_PRIORITY) {
            @Override
            public Message access() {
                Log.info("message " + Message.this.getXID() + " delete() called, put sent: " + Message.this._put);
                _deleted = true;
                daoUpdate(true);
                return Message.this;
            }
        }.submit().completeInBackground(new TaskResult<Message>() {

            @Override
            public void onResult(Message message) {
                final Video video = _video;

                if (video != null) {
                    video.delete(reason);
                }

                if (deleteRemote) {
                    // Checked under _putLock: a put in progress finishes first, and any put that
                    // starts later sees _deleted and fails, so _put is final when read here.
                    synchronized (_putLock) {
                        if (_put) {
                            new RestApiCall(RestApiCall.Method.DELETE, getApiObjectPath()).executeRetryable();
                        }
                    }
                }
            }
        });
    }

    /**
     * Uses USER_DELETE as the cancel reason for the video.
     */
    public TaskObservable<Message> delete(final boolean deleteRemote) {
        return delete(deleteRemote, TxCancelReason.USER_DELETE);
    }

    @Override
    protected int daoUpdate() {
        return daoUpdate(false);
    }

    /**
     * The no-arg override passes false, so once _deleted is set an ordinary write returns 0 rows
     * and changes nothing; only immediate true, as used by delete, still writes the row.
     */
    final int daoUpdate(boolean immediate) {
        int result = 0;
        if (!_deleted || immediate) {
            result = super.daoUpdate();
        }
        return result;
    }

    /**
     * Built as the conversation's API path plus "/messages/" plus this XID, so it needs a
     * conversation.
     */
    public String getApiObjectPath() {
        return getConversation().getApiObjectPath() + "/messages/" + _id;
    }

    /**
     * A linear scan over the constants. An unknown or null name returns null, and callers treat
     * that as unrecognised.
     */
    public static Event getEventType(String name) {
        Event eventEnum = null;

        for (Event event : Event.values()) {
            if (event.name().equals(name)) {
                eventEnum = event;
                break;
            }
        }

        return eventEnum;
    }

    /**
     * Returns null unless there is a video with an XID and a local path, logging which of the two
     * is missing. The optional override URL and the static-content flag are passed through.
     */
    public DownloadRequest createMP4DownloadRequest() {
        DownloadRequest ret = null;

        Video localVideo = _video;
        if (localVideo != null) {
            String videoXID = localVideo.getXID();
            if (videoXID == null) {
                Log.warn("createMP4DownloadRequest - videoXID is null");
            } else {
                String localPath = localVideo.getLocalPath();
                if (localPath == null) {
                    Log.warn("createMP4DownloadRequest - localPath is null");
                } else {
                    String overrideUrl = localVideo.getMP4VideoOverrideURL();
                    ret = new DownloadRequest(videoXID, _id, localPath, overrideUrl, localVideo.isContentStatic());
                }
            }
        }

        return ret;
    }

    /**
     * The video's upload state is mapped through Video.toUploadStatus and passed along with the
     * current _put flag. A message with no video returns null.
     */
    public UploadRequest createMP4UploadRequest() {
        Video localVideo = _video;
        if (localVideo == null) {
            return null;
        }
        UploadStatus uploadStatus = Video.toUploadStatus(localVideo.getVideoUploadState());
        return new UploadRequest(localVideo.getXID(),
                                 _id,
                                 uploadStatus,
                                 _put);
    }

    /**
     * Each payload key present is compared with the current value, and needsUpdate is set only on
     * a change, so an unchanged payload causes no write. The single write at the end is awaited
     * except for SYNC_ALL and SYNC_ALL_INITIAL, where it runs without waiting. JSON errors are
     * logged and rethrown as RuntimeException.
     */
    TaskObservable<Message> updateWithSyncPayload(final JSONObject payload, final SyncPayloadType payloadType) {
        return new Task<Message>() {

            @Override
            public Message access() {
                try {
                    boolean needsUpdate = false;
                    if (payload.has("creator")) {
                        JSONObject creatorJSON = payload.getJSONObject("creator");
                        if (creatorJSON.has("phone")) {
                            User creator = User.queryOrCreateBySyncPayload(creatorJSON.getString("phone"),
                                                                           creatorJSON,
                                                                           payloadType).get();

                            // The creator is replaced only when its XID differs. A message whose
                            // new creator is the current user is marked viewed at the same time.
                            if (_creator == null || !creator.getXID().equals(_creator.getXID())) {
                                setCreator(creator);
                                // ensure posts by the current user are marked as viewed
                                if (creator.isCurrentUser() && !isViewed()) {
                                    setViewed(true);
                                }
                                needsUpdate = true;
                            }

                            // For a blocked creator, a one-to-one message is flagged as blocked,
                            // while a group message is only marked viewed.
                            if (_conversation != null && creator.isBlocked()) {
                                boolean groupConversation = _conversation.isGroup();
                                if ((!groupConversation && !_blocked)) {
                                    setBlocked(true);
                                    needsUpdate = true;
                                } else if (groupConversation && !_viewed) {
                                    setViewed(true); // a blocked member's group messages are marked as viewed
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                    if (payload.has("created_at")) {
                        long createdAt = payload.getLong("created_at");
                        if (createdAt != _createdAt) {
                            _createdAt = createdAt;
                            needsUpdate = true;
                        }
                    }
                    if (payload.has("event")) {
                        String eventTypeString = payload.getString("event");
                        Event eventType = getEventType(eventTypeString);
                        if (null != eventType) {
                            if (!eventType.equals(_event)) {
                                setEvent(eventType);
                                needsUpdate = true;
                                // The inviter is recorded only when the event changes to
                                // USER_JOIN, the creator has no inviter yet, and the payload's
                                // "by" object carries a phone.
                                if (eventType == Event.USER_JOIN
                                    && _creator != null
                                    && null == _creator.getInviter()) {
                                    if (payload.has("by")) {
                                        JSONObject byJSON = payload.getJSONObject("by");
                                        if (byJSON.has("phone")) {
                                            User by = User.queryOrCreateBySyncPayload(
                                                    byJSON.getString("phone"), byJSON, payloadType).get();
                                            _creator.setInviter(by);
                                            _creator.update();
                                        }
                                    }
                                }
                            }
                        } else {
                            Log.trace("Message update with unrecognized event type " + eventTypeString);
                        }
                    }
                    if (payload.has("text")) {
                        String text = payload.getString("text");
                        if (!text.equals(_text)) {
                            setText(text);
                            needsUpdate = true;
                        }
                    }
                    if (payload.has("video")) {
                        JSONObject videoJSON = payload.getJSONObject("video");
                        Video video = Video.queryOrCreateBySyncPayload(videoJSON.getString("video_id"),
                                                                       videoJSON,
                                                                       payloadType).get();
                        // getVideoXID returns null with no video, so the comparison fails and the
                        // payload's video is attached.
                        if (!video.getXID().equals(getVideoXID())) {
                            setVideo(video);
                            needsUpdate = true;
                        }
                    }
                    // Viewers are applied when the current user authored the message or it is
                    // still unviewed. A key equal to the current user's XID marks viewed, and any
                    // other key marks viewed-by-recipient. Example: keys A and B with current user
                    // A set both flags, and needsUpdate is set even if both were already true.
                    if (payload.has("viewers")) {
                        User currentUser = User.currentUser();
                        if (currentUser != null) {
                            if ((_creator != null && _creator.equals(currentUser)) || !isViewed()) {
                                String currentUserXID = currentUser.getXID();
                                JSONObject viewers = payload.getJSONObject("viewers");

                                JSONArray keys = viewers.names();
                                if (keys != null) {
                                    for (int i = 0; i < keys.length(); ++i) {
                                        if (keys.getString(i).equals(currentUserXID)) {
                                            setViewed(true);
                                        } else {
                                            setViewedByRecipient(true);
                                        }
                                        needsUpdate = true;
                                    }
                                }
                            }
                        }
                    }

                    // On the initial full sync, a still-unviewed message is marked viewed when the
                    // store flags an existing user or the user was not invited.
                    final PlatformKeyValueStore store = PlatformKeyValueStore.getInstance();
                    if (!isViewed() &&
                        payloadType == SyncPayloadType.SYNC_ALL_INITIAL &&
                        (store.getBoolean("EXISTING_USER") || !store.getBoolean("USER_INVITED"))) {
                        // Existing or new (with no invite) user. Mark the message as viewed.
                        setViewed(true);
                        needsUpdate = true;
                    }

                    if (needsUpdate) {
                        TaskObservable<Message> observable = update();
                        if (payloadType != SyncPayloadType.SYNC_ALL && payloadType != SyncPayloadType.SYNC_ALL_INITIAL) {
                            observable.await();
                        }
                    }
                } catch (JSONException e) {
                    Log.error("Failed to update message", e);
                    throw new RuntimeException(e);
                }

                return Message.this;
            }
        }.submit();
    }

    /**
     * The whole body runs under _putLock. A deleted message or a missing conversation gives
     * CLIENT_ERROR. An already-put message with the SPEEDY service and a test-bot conversation
     * both return SUCCESS without any network call. Otherwise the conversation is posted before
     * the message PUT.
     */
    public ConnectionErrorCode put(UploadService uploadService) {
        ConnectionErrorCode errorCode = ConnectionErrorCode.SUCCESS;

        synchronized (_putLock) {
            final Conversation conversation = _conversation;
            if (_deleted) {
                Log.info("message " + _id + " put failure due to deleted message");
                errorCode = ConnectionErrorCode.CLIENT_ERROR;
            } else if ((uploadService == UploadService.SPEEDY) && _put) {
                // already put to speedy; treated as success
            } else if (conversation == null) {
                Log.info("message " + _id + " put failure due to null conversation");
                errorCode = ConnectionErrorCode.CLIENT_ERROR;
            } else if (conversation.isTestBot()) {
                // test bot conversations are not put to the server
            } else {
                // A conversation post failure is returned as is, and the message PUT is not
                // attempted.
                errorCode = conversation.post();
                if (errorCode != ConnectionErrorCode.SUCCESS) {
                    Log.info("message " + _id + " put failure due to conversation post failure");
                } else {
                    String objectPath = getApiObjectPath();

                    RestApiCall.Response response;
                    RestApiCall call = new RestApiCall(RestApiCall.Method.PUT, objectPath);
                    // Any service other than SPEEDY is sent as "azure". Text and video_id are sent
                    // only when present.
                    call.addBodyParam("upload_service", (uploadService == UploadService.SPEEDY) ? "speedy" : "azure");
                    if (_text != null) {
                        call.addBodyParam("text", _text);
                    }
                    Video video = _video;
                    if (video != null) {
                        call.addBodyParam("video_id", video.getXID());
                    }
                    // Messages in an invited conversation are PUT with silent set to true.
                    if (_conversation.isInvitedConversation()) {
                        call.addBodyParam("silent", true);
                    }
                    response = call.executeSynchronous();

                    errorCode = response.getConnectionErrorCode();
                    if (errorCode != ConnectionErrorCode.SUCCESS) {
                        String apiErrorCode = response.getApiErrorCode();
                        // When the server does not know the conversation, it is marked as not
                        // posted so that the next put posts it again, and the result is reported
                        // as SERVER_ERROR.
                        if (apiErrorCode != null && apiErrorCode.equals("CONVERSATION_NOT_FOUND")) {
                            conversation.setPosted(false);
                            conversation.update();
                            errorCode = ConnectionErrorCode.SERVER_ERROR;
                        }
                    } else {
                        // The response body updates the video before _put is set and saved with
                        // await, so a later delete sees the message as put.
                        JSONObject responseJSON = response.bodyAsJSONObject();
                        if (video != null) {
                            video.updateWithSyncPayload(responseJSON, SyncPayloadType.REQUEST).await();
                        }

                        _put = true;
                        update().await();
                        Log.info("Message put " + _id);
                    }
                }
            }

            return errorCode;
        }
    }


    // equality

    @Override
    public boolean equals(Object other) {
        // Equality and hashCode both use only the XID, so two instances loaded separately for the
        // same row are equal.
        boolean equal = false;
        if (other instanceof Message) {
            Message otherMessage = (Message) other;
            equal = otherMessage.getXID().equals(getXID());
        }
        return equal;
    }

    @Override
    public int hashCode() {
        return getXID().hashCode();
    }


    // DAO

    @Override
    protected Dao<Message, String> getDao() {
        return CommonDaoManager.getInstance().getMessageDao();
    }


    // MessageIntf methods

    @Override
    public MessageAttributes getAttributes() {
        // The video's duration is converted from milliseconds to seconds, so 2500 ms becomes 2.5f.
        final Video video = _video;
        return new MessageAttributes(getXID(),
                _createdAt,
                (video != null) ? ((float)video.getDurationMs()) / 1000.0f : 0.0f,
                _lastPlayLocation,
                _deleted,
                _viewed,
                _live);
    }

    @Override
    public ConversationIntf getConversationIntf() {
        return _conversation;
    }

    @Override
    public VideoIntf getVideoIntf() { return _video; }

    @Override
    public UserIntf getCreatorIntf() { return _creator; }

    @Override
    public void commit(MessageAttributes attr, HashSet<MessageFields> fields) {
        // Only the fields named in the set are copied from attr. CREATED_AT and XID trigger an
        // assertion, and message changes are then saved with one awaited update; a duration
        // change is saved on the video.
        for (MessageFields f : fields) {
            switch(f) {
                case VIEWED:
                    setViewed(attr.getViewed());
                    break;
                case LIVE:
                    setLive(attr.getLive());
                    break;
                case LAST_PLAY_LOCATION:
                    setLastPlayLocation(attr.getLastPlayLocation());
                    break;
                case DELETED:
                    // Sets the flag directly, without delete()'s video cleanup or remote DELETE.
                    _deleted = attr.getDeleted();
                    break;
                case DURATION:
                    // Seconds go back to milliseconds with truncation: 2.5f becomes 2500 and
                    // 1.2345f becomes 1234.
                    _video.setDurationMs((long) (attr.getDuration() * 1000.0f));
                    _video.update().await();
                    break;
                case CREATED_AT:
                case XID:
                    DevUtils.Assert(false, "Illegal to set field");
                    break;
                default:
                    break;
            }
        }
        update().await();
    }

    /**
     * Table access implementation, implemented as nested class.
     */
    public static class Table implements MessageTableIntf {
        /**
         * Delegates to the static query and blocks on get(), returning null when the row is
         * missing or the query fails.
         */
        @Override
        public MessageIntf queryByXid(String xid) {
            return Message.queryByXid(xid).get();
        }
    }
}
