/*
 * Stores a chat conversation as an ORMLite row, together with its eagerly loaded member
 * collection, soft-delete and visibility flags, timestamps and icon state. Most operations wrap
 * their work in a task and submit it at once, handing back a TaskObservable that completes later;
 * some chain a second background step with completeInBackground. The synchronous methods post,
 * postIconID and syncAll call the REST service directly and must run off the main thread. post
 * merges the server reply through updateWithSyncPayload before it marks the row posted and saves
 * it. syncAll pulls pages from conversations/sync and stores a sync token after each page.
 * _postLock serializes posting, readers and refreshes of _members lock on the collection, and
 * _iconUploadTaskLock guards the single pending icon upload task.
 */
package co.prisator.common.models;

import android.content.Context;
import android.net.Uri;

import co.prisator.common.CommonApplication;
import co.prisator.common.EventBus;
import co.prisator.common.R;
import co.prisator.common.RestApiCall;
import co.prisator.common.errors.ConnectionErrorCode;
import co.prisator.common.features.FeatureManager;
import co.prisator.common.hbmx.ConnectionManager;
import co.prisator.common.logging.Analytics;
import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.common.tasks.ConversationIconUploadTransferTask;
import co.prisator.common.utils.DevUtils;
import co.prisator.common.utils.FileUtils;
import co.prisator.common.utils.Preferences;
import co.prisator.common.utils.Stopwatch;
import co.prisator.hbmx.PlatformKeyValueStore;
import co.prisator.hbmx.mp.AnalyticsIntf;
import co.prisator.hbmx.mp.ApplicationIntf;
import co.prisator.hbmx.mp.ConnectionEvent;
import co.prisator.hbmx.mp.ConversationAttributes;
import co.prisator.hbmx.mp.ConversationFields;
import co.prisator.hbmx.mp.ConversationIntf;
import co.prisator.hbmx.mp.InviteBatch;
import co.prisator.hbmx.mp.InviteSource;
import co.prisator.hbmx.mp.UserIntf;
import co.prisator.hbmx.tasks.PriorityQueueTask;
import co.prisator.hbmx.tasks.TaskManager;
import co.prisator.hbmx.tasks.TaskObservable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The row is saved through CommonDao, and getDao hands out the same DAO from CommonDaoManager;
 * equals and hashCode below compare only the generated _id.
 */
@DatabaseTable(daoClass = CommonDao.class)
public class Conversation extends CommonDaoModel<Conversation, Integer> implements ConversationIntf {
    static final Logger Log = LoggerFactory.getLogger(Conversation.class);
    static final String COLUMN_TITLE = "_title";
    static final String COLUMN_ID = "_id";
    static final String COLUMN_SERVER_CONVERSATION_ID = "_serverConversationID";
    static final String COLUMN_HIDDEN = "_hidden";
    static final String COLUMN_DELETED = "_deleted";
    static final String COLUMN_MUTED = "_muted";
    static final String COLUMN_HIGH_PRIORITY_INVITE = "_highPriorityInvite";
    static final String COLUMN_GROUP = "_group";
    static final String COLUMN_MODIFIED_AT_MS = "_modifiedAt";
    static final String COLUMN_ICON_UPLOAD_STATE = "_iconUploadState";
    static final String COLLECTION_MEMBERS = "_members";

    /**
     * Assigned by the database when the row is first created, so it is 0 on an unsaved instance;
     * isTestBot compares it with a stored preference.
     */
    @DatabaseField(generatedId = true)
    int _id;

    /**
     * A hidden conversation still shows up in the active and search queries when it is a group or
     * has the high-priority-invite flag set.
     */
    @DatabaseField
    volatile boolean _hidden;

    /**
     * Once true, and with a server id present, post() returns SUCCESS without a network call
     * unless an invite is being sent.
     */
    @DatabaseField
    volatile boolean _posted;

    /**
     * Soft-delete flag; after it is set, ordinary saves through daoUpdate() skip the write, and
     * post and postIconID refuse with CLIENT_ERROR.
     */
    @DatabaseField
    volatile boolean _deleted;

    @DatabaseField
    private volatile boolean _hydrated;

    @DatabaseField
    private volatile boolean _localIconPreviewReady;

    @DatabaseField
    volatile boolean _muted;

    @DatabaseField
    volatile boolean _group;

    /**
     * Server-side id (the xid); while it is null, post() posts to "conversations" rather than
     * "conversations/<xid>", and needsPost stays true.
     */
    @DatabaseField
    volatile String _serverConversationID;

    @DatabaseField
    private volatile boolean _localIconReady;

    @DatabaseField
    private IconDownloadState _iconDownloadState;

    /**
     * Both cached icon file paths are derived from this id, so setIconID deletes the old files
     * before it replaces the id.
     */
    @DatabaseField
    volatile String _iconID;

    /**
     * Not a database column, so it lives only in memory; guarded by _iconUploadTaskLock and reset
     * to null by iconUploadTaskFinished, so the next queue call builds a fresh task.
     */
    private ConversationIconUploadTransferTask _iconUploadTask;

    @DatabaseField
    private volatile IconUploadState _iconUploadState;

    /**
     * Both timestamps come from System.currentTimeMillis() in the constructor; _modifiedAt orders
     * the active list, newest first.
     */
    @DatabaseField
    volatile long _createdAt;

    @DatabaseField
    volatile long _modifiedAt;

    /**
     * Stored exactly as passed to setLastOpenedAtSec, with no unit conversion in this class.
     */
    @DatabaseField
    private volatile long _lastOpenedAt;

    @DatabaseField
    private boolean _unread;

    @DatabaseField
    private volatile boolean _highPriorityInvite;

    /**
     * Only read here, through getUnreadMessageCount; this class never assigns it directly, and
     * updateUnreadMessageCount hands the work to UnreadCountTask.
     */
    @DatabaseField
    volatile int _unreadMessageCount;

    /**
     * Held for the whole of post(), so two threads posting the same instance run one after the
     * other; the second then sees _posted and may return early.
     */
    final Object _postLock = new Object();
    private final Object _iconUploadTaskLock = new Object();

    /**
     * getMessagesPreparedQuery keeps only messages whose _createdAt is strictly greater than this
     * value, compared as stored.
     */
    @DatabaseField
    volatile long _archiveMark;

    @DatabaseField
    private volatile String _inviteID;

    @DatabaseField
    volatile String _inviteMessage;
    volatile String _inviteUrl;

    @DatabaseField
    volatile String _title;

    // inverse side for members
    @ForeignCollectionField(eager = true, foreignFieldName = "_conversation")
    private volatile ForeignCollection<ConversationUser> _members;

    /**
     * No-argument constructor for ORMLite, which builds rows by reflection when it loads them.
     */
    private Conversation() {
    }

    /**
     * Any state other than NOT_POSTED counts as posted, so DO_NOT_POST also sets _posted to true.
     * With an xid and no invite, post() then returns SUCCESS without a request.
     */
    Conversation(String serverConversationId, PostedState postedState, DefaultHiddenState hiddenState) {
        _serverConversationID = serverConversationId;
        _posted = postedState != PostedState.NOT_POSTED;
        _hidden = hiddenState == DefaultHiddenState.HIDDEN;
        _createdAt = System.currentTimeMillis();
        _modifiedAt = _createdAt;
        _iconUploadState = IconUploadState.NO_ICON;
        _hydrated = true;
    }

    Conversation(String serverConversationId,
                 PostedState postedState,
                 DefaultHiddenState hiddenState,
                 GroupState groupState,
                 String title) {
        // Reuses the three-argument constructor for timestamps, icon state and hydration, then
        // sets the group flag and title.
        this(serverConversationId, postedState, hiddenState);
        _group = groupState == GroupState.GROUP;
        _title = title;
    }

    /**
     * Submitted at HIGH_PRIORITY, ahead of the DEFAULT_PRIORITY work that sync and unread counting
     * use.
     */
    static TaskObservable<Conversation> create(final Conversation conversation) {
        return new CreateConversationTask(PriorityQueueTask.HIGH_PRIORITY, conversation).submit();
    }

    public int getID() {
        return _id;
    }

    public String getXID() {
        return _serverConversationID;
    }

    public String getIconID() {
        return _iconID;
    }

    public void setIconID(String iconID) {
        // Cleanup runs only when replacing an existing id with a different value, including null;
        // a first assignment from null, or the same id again, skips it.
        if (_iconID != null && !_iconID.equals(iconID)) {
            if (_localIconReady) {
                // getIconPath() still reads the old _iconID at this point, which is why the file
                // deletion has to come before the assignment at the end.
                File file = new File(getIconPath());
                if (file.exists()) {
                    file.delete();
                }
                _localIconReady = false;
            }
            if (_localIconPreviewReady) {
                File file = new File(getIconPreviewPath());
                if (file.exists()) {
                    file.delete();
                }
                _localIconPreviewReady = false;
            }

            // Saves the cleared ready flags; the new id is assigned only after this call.
            update();
        }

        _iconID = iconID;
    }

    public String getTitle() {
        return _title;
    }

    public void setTitle(String title, boolean notify) {
        // A null current title always counts as a change, so even a null title submits
        // PostTitleTask when notify is set; without notify only the in-memory field changes here.
        if (_title == null || !_title.equals(title)) {
            _title = title;
            if (notify) {
                new PostTitleTask(this).submit();
            }
        }
    }

    public String getInviteMessage() {
        return _inviteMessage;
    }

    public void setInviteMessage(String message) {
        _inviteMessage = message;
    }

    public String getInviteUrl() {
        return _inviteUrl;
    }

    public int getUnreadMessageCount() {
        return _unreadMessageCount;
    }

    public boolean isLocalIconReady() {
        return _localIconReady;
    }

    public void setLocalIconReady(boolean localIconReady) {
        _localIconReady = localIconReady;
    }

    public boolean isLocalIconPreviewReady() {
        return _localIconPreviewReady;
    }

    public void setLocalIconPreviewReady(boolean localIconPreviewReady) {
        _localIconPreviewReady = localIconPreviewReady;
    }

    public IconUploadState getIconUploadState() {
        return _iconUploadState;
    }

    public void setIconUploadState(IconUploadState iconUploadState) {
        _iconUploadState = iconUploadState;
    }

    public long getModifiedAtMs() {
        return _modifiedAt;
    }

    public void setModifiedAtMs(long modifiedMs) {
        _modifiedAt = modifiedMs;
    }

    public long getLastOpenedAtSec() {
        return _lastOpenedAt;
    }

    public void setLastOpenedAtSec(long openedSec) {
        _lastOpenedAt = openedSec;
    }

    public long getArchiveMarkSec() {
        return _archiveMark;
    }

    public void setArchiveMarkSec(long secs) {
        _archiveMark = secs;
    }

    public boolean isGroup() {
        return _group;
    }

    public void setGroup(boolean g) {
        _group = g;
    }

    public boolean isPosted() {
        return _posted;
    }

    public void setPosted(boolean posted) {
        _posted = posted;
    }

    public boolean isDeleted() {
        return _deleted;
    }

    public void setDeleted(boolean deleted) {
        _deleted = deleted;
    }

    public boolean isHidden() {
        return _hidden;
    }

    public void setHidden(boolean h) {
        _hidden = h;
    }

    public boolean isMuted() {
        return _muted;
    }

    public void setMuted(boolean muted) {
        _muted = muted;
    }

    public boolean isHighPriorityInvite() {
        return _highPriorityInvite;
    }

    public void setHighPriorityInvite(boolean h) {
        _highPriorityInvite = h;
    }

    @Override
    public boolean isHydrated() {
        return _hydrated;
    }

    @Override
    public void setHydrated(boolean h) {
        _hydrated = h;
    }

    public List<User> getUsers() {
        // Removes the first entry equal to the current user, relying on User.equals; the list is a
        // fresh copy, so removing from it does not touch _members.
        List<User> all = getUsersIncludingCurrent();
        all.remove(User.currentUser());
        return all;
    }

    public List<User> getUsersIncludingCurrent() {
        List<User> users = new ArrayList<>();
        // Locks the same collection object that refreshMembers refreshes, so iteration never
        // overlaps a refresh through those methods.
        synchronized (_members) {
            for (ConversationUser cu : _members) {
                users.add(cu.getUser());
            }
        }
        return users;
    }

    /**
     * The local flag is saved even when the server call fails; the task completes with whether
     * the server took the change.
     */
    public TaskObservable<Boolean> updateMuted(final boolean muted, final Analytics.MuteSource source) {
        return new SetMutedTask(this, muted, source).submit();
    }

    public TaskObservable<Conversation> updateUnreadMessageCount() {
        return new UnreadCountTask(this, PriorityQueueTask.DEFAULT_PRIORITY).submit();
    }

    public TaskObservable<Conversation> unblockMessages() {
        return new UnblockMessagesTask(this, PriorityQueueTask.DEFAULT_PRIORITY).submit();
    }

    public static TaskObservable<Conversation> queryById(final int conversationID) {
        return new QueryConversationByIdTask(conversationID).submit();
    }

    public static TaskObservable<Conversation> queryByXid(final String xid) {
        return new QueryConversationByXidTask(xid).submit();
    }

    /**
     * Matching is by server id only.
     */
    public static TaskObservable<Conversation> queryOrCreateByXid(final String xid,
                                                                  final PostedState postedState,
                                                                  final DefaultHiddenState hiddenState) {
        return new QueryOrCreateConversationByXidTask(xid, postedState, hiddenState).submit();
    }

    /**
     * Shared entry point for sync and push payloads; the caller picks the payload type and the
     * posted and hidden defaults used if a new row has to be created.
     */
    static TaskObservable<Conversation> queryOrCreateBySyncPayload(final String xid,
                                                                   final JSONObject fields,
                                                                   final SyncPayloadType payloadType,
                                                                   final PostedState postedState,
                                                                   final DefaultHiddenState hiddenState) {
        return new QueryOrCreateConversationBySyncPayloadTask(xid, postedState, hiddenState, fields, payloadType).submit();
    }

    private static TaskObservable<Conversation> queryOrCreateBySyncPayload(final String xid,
                                                                           final JSONObject fields,
                                                                           final SyncPayloadType payloadType) {
        // Used by syncAll. New rows from a full sync start posted and hidden, so they are listed
        // as active only if they are groups or high-priority invites.
        return queryOrCreateBySyncPayload(xid, fields, payloadType, PostedState.POSTED, DefaultHiddenState.HIDDEN);
    }

    public static TaskObservable<Conversation> queryOrCreateBySyncPayload(final String xid, final JSONObject fields) {
        return queryOrCreateBySyncPayload(xid, fields, SyncPayloadType.REQUEST);
    }

    public static TaskObservable<Conversation> queryOrCreateByPushPayload(final String xid,
                                                                          final JSONObject fields,
                                                                          final DefaultHiddenState hiddenState) {
        // Push payloads create rows as NOT_POSTED, which is the only state that leaves _posted
        // false, using whatever hidden state the caller passes.
        return queryOrCreateBySyncPayload(xid, fields, SyncPayloadType.PUSH, PostedState.NOT_POSTED, hiddenState);
    }

    /**
     * Returns the one-to-one conversation whose members are exactly the current user and the
     * recipient. It completes with null when none exists.
     */
    public static TaskObservable<Conversation> queryByRecipient(final User recipient) {
        return new QueryConversationByRecipientTask(recipient).submit();
    }

    public static TaskObservable<Conversation> queryOrCreateByRecipient(final User recipient) {
        return new QueryOrCreateConversationByRecipientTask(recipient).submit();
    }

    public static TaskObservable<Conversation> createEmpty(final String serverConversationId,
                                                           final PostedState postedState,
                                                           final DefaultHiddenState hiddenState,
                                                           final GroupState groupState,
                                                           final String title) {
        return new CreateEmptyConversationTask(serverConversationId, postedState, hiddenState, groupState, title).submit();
    }

    public static TaskObservable<Conversation> createForInvitedUser(final User recipient,
                                                                    final Invite.InviteType inviteType,
                                                                    final InviteSource source,
                                                                    final InviteBatch batch,
                                                                    final Message message) {
        return new CreateConversationForInvitedUserTask(recipient, inviteType, source, batch, message).submit();
    }

    public static TaskObservable<Conversation> createForRegisteredUser(final User recipient) {
        return new CreateConversationForRegisteredUserTask(recipient).submit();
    }

    /**
     * The group gets a new xid and is posted under it. Members are added without syncing.
     */
    public static TaskObservable<Conversation> createGroup(List<User> users, String title, String iconPath) {
        return new CreateGroupTask(title, users, iconPath).submit();
    }

    public static TaskObservable<Long> queryCount() {
        return new CountConversationsTask().submit();
    }

    public static TaskObservable<List<Conversation>> queryActive() {
        return new QueryActiveConversationsTask().submit();
    }

    public static TaskObservable<List<Conversation>> queryAllWithGroupFlag(GroupState groupState) {
        // The enum is reduced to a boolean for the task, true only for GROUP.
        return new QueryConversationsByGroupFlagTask(groupState == GroupState.GROUP).submit();
    }

    public static TaskObservable<List<Conversation>> queryAllReadyForIconUpload() {
        return new QueryConversationsReadyForIconUploadTask().submit();
    }

    public static TaskObservable<Message> queryEarliestMessageNeedingUpload(final Conversation conversation) {
        return new QueryEarliestMessageNeedingUploadTask(conversation).submit();
    }

    public static TaskObservable<Message> queryEarliestMessageNeedingUpload() {
        return queryEarliestMessageNeedingUpload(null);
    }

    final TaskObservable<List<Message>> queryAllMessagesForCleanup() {
        return new QueryMessagesForCleanupTask(this).submit();
    }

    public TaskObservable<List<Message>> queryUnviewedEvents() {
        return new QueryUnviewedEventsTask(this).submit();
    }

    public TaskObservable<Message> queryEarliestUnviewedMessage() {
        return new QueryEarliestUnviewedMessageTask(this).submit();
    }

    public TaskObservable<Message> queryEarliestUnviewedMessageNeedingPrep() {
        return new QueryEarliestUnviewedMessageNeedingPrepTask(this).submit();
    }

    public TaskObservable<Message> queryEarliestUnviewedMessageNeedingDownload() {
        return new QueryEarliestUnviewedMessageNeedingDownloadTask(this).submit();
    }

    public TaskObservable<List<Message>> queryUnviewedMessagesOlderThan(final Message fromMessage) {
        return new QueryUnviewedMessagesOlderThanTask(this, fromMessage).submit();
    }

    /**
     * Counts visible video messages; without includeFromMe the current user's own are left out.
     */
    public TaskObservable<Long> queryMessagesCount(final boolean includeFromMe) {
        return new CountMessagesTask(this, includeFromMe).submit();
    }

    /**
     * Returns the next visible message by creation time, viewed or not; null with no current
     * message.
     */
    public TaskObservable<Message> queryNextMessage(final Message currentMessage) {
        return new FirstMessageAfterTask(this, currentMessage).submit();
    }

    final TaskObservable<Long> queryUnviewedMessageCount() {
        return new UnviewedMessageCountTask(this).submit();
    }

    public static TaskObservable<List<Conversation>> queryMutedConversations() {
        return new MutedConversationsTask().submit();
    }

    public static PreparedQuery<Conversation> getActivePreparedQuery() {
        // Returns null when building the query throws SQLException, so callers must check for null
        // before running it.
        PreparedQuery<Conversation> results = null;
        try {
            QueryBuilder<Conversation, Integer> builder = CommonDaoManager.getInstance().getConversationDao().queryBuilder();
            Where where = builder.where();
            where.and(where.eq(COLUMN_DELETED, false), where.or(
                    where.eq(COLUMN_HIDDEN, false),
                    where.eq(COLUMN_GROUP, true),
                    where.eq(COLUMN_HIGH_PRIORITY_INVITE, true)));
            builder.orderBy(COLUMN_MODIFIED_AT_MS, false);
            results = builder.prepare();
        } catch (SQLException e) {
            Log.error("Unable to get messages referencing conversation", e);
        }
        return results;
    }

    public PreparedQuery<Message>  getMessagesPreparedQuery() {
        PreparedQuery<Message> results = null;
        try {
            QueryBuilder<Message, String> builder = CommonDaoManager.getInstance().getMessageDao().queryBuilder();
            Where where = builder.where();
            where.and(
                    where.eq("_conversation_id", _id),
                    where.eq("_hidden", false),
                    where.eq("_blocked", false),
                    where.eq("_deleted", false),
                    where.isNotNull("_video_id"),
                    where.isNotNull("_creator_id"),
                    where.gt("_createdAt", _archiveMark));
            builder.orderBy("_createdAt", true);
            results = builder.prepare();
        } catch (SQLException e) {
            Log.error("Unable to get messanges referencing conversation", e);
        }
        return results;
    }

    public static PreparedQuery<Message> getAllUnviewedMessagesPreparedQuery() {
        PreparedQuery<Message> results = null;
        try {
            QueryBuilder<Message, String> builder = CommonDaoManager.getInstance().getMessageDao().queryBuilder();
            Where where = builder.where();
            where.and(
                    where.eq("_hidden", false),
                    where.eq("_blocked", false),
                    where.eq("_deleted", false),
                    where.isNotNull("_video_id"),
                    where.isNotNull("_creator_id"),
                    where.isNotNull("_conversation_id"),
                    where.eq("_viewed", false));
            builder.orderBy("_createdAt", true);
            results = builder.prepare();
        } catch (SQLException e) {
            Log.error("Unable to get event messages referencing conversation", e);
        }
        return results;
    }

    public PreparedQuery<Message> getUnviewedMessagesPreparedQuery() {
        PreparedQuery<Message> results = null;
        try {
            QueryBuilder<Message, String> builder = CommonDaoManager.getInstance().getMessageDao().queryBuilder();
            Where where = builder.where();
            where.and(
                    where.eq("_conversation_id", _id),
                    where.eq("_hidden", false),
                    where.eq("_blocked", false),
                    where.eq("_deleted", false),
                    where.isNotNull("_video_id"),
                    where.isNotNull("_creator_id"),
                    where.eq("_viewed", false));
            builder.orderBy("_createdAt", true);
            results = builder.prepare();
        } catch (SQLException e) {
            Log.error("Unable to get event messages referencing conversation", e);
        }
        return results;
    }

    public PreparedQuery<Message> getOtherUnviewedMessagesPreparedQuery() {
        PreparedQuery<Message> results = null;
        try {
            QueryBuilder<Message, String> builder = CommonDaoManager.getInstance().getMessageDao().queryBuilder();
            Where where = builder.where();
            where.and(
                    where.ne("_conversation_id", _id),
                    where.eq("_hidden", false),
                    where.eq("_blocked", false),
                    where.eq("_deleted", false),
                    where.isNotNull("_video_id"),
                    where.isNotNull("_creator_id"),
                    where.eq("_viewed", false));
            builder.orderBy("_createdAt", true);
            results = builder.prepare();
        } catch (SQLException e) {
            Log.error("Unable to get event messages referencing conversation", e);
        }
        return results;
    }

    public PreparedQuery<Message> getMessagesViewedPreparedQuery() {
        PreparedQuery<Message> results = null;
        try {
            QueryBuilder<Message, String> builder = CommonDaoManager.getInstance().getMessageDao().queryBuilder();
            Where where = builder.where();
            where.and(
                    where.eq("_conversation_id", _id),
                    where.eq("_blocked", false),
                    where.eq("_deleted", false),
                    where.isNotNull("_video_id"),
                    where.isNotNull("_creator_id"),
                    where.or(
                            where.ne("_creator_id", User.currentUser().getID()),
                            where.and(
                                    where.eq("_creator_id", User.currentUser().getID()),
                                    where.eq("_viewedByRecipient", true))
                    ));
            builder.orderBy("_createdAt", true);
            results = builder.prepare();
        } catch (SQLException e) {
            Log.error("Unable to get messages viewed by others", e);
        }
        return results;
    }

    public static PreparedQuery<Conversation> getAllWithSearchPreparedQuery(List<Conversation> groupConversations, String searchString) {
        PreparedQuery<Conversation> results = null;
        try {
            // The test-bot id, or -1 when that preference is unset, is always appended, so the NOT
            // IN list is never empty even when no group conversations are passed.
            List<Integer> inGroupConversationIDs = new ArrayList<Integer>();
            for (Conversation conversation: groupConversations) {
                inGroupConversationIDs.add(conversation.getID());
            }
            inGroupConversationIDs.add(Preferences.getInstance().getInteger("TEST_BOT_CONVERSATION_ID", -1));

            QueryBuilder<Conversation, Integer> builder = CommonDaoManager.getInstance().getConversationDao().queryBuilder();
            Where where = builder.where();
            where.and(where.eq(COLUMN_DELETED, false), where.or(
                    where.eq(COLUMN_HIDDEN, false),
                    where.eq(COLUMN_GROUP, true),
                    where.eq(COLUMN_HIGH_PRIORITY_INVITE, true)));
            where.and(where, where.notIn(COLUMN_ID, inGroupConversationIDs));
            // Null or empty search text adds no title condition; otherwise the text is wrapped in
            // % for a substring LIKE, so "ann" matches "Joanna", case-insensitively for ASCII
            // under SQLite's default LIKE.
            if ((searchString != null) && (!searchString.isEmpty())) {
                searchString = "%" + searchString + "%";
                where.and();
                where.like(COLUMN_TITLE, searchString);
            }
            // COLLATE NOCASE gives SQLite case-insensitive title ordering, so "bob" sorts next to
            // "Bob".
            builder.orderByRaw(COLUMN_TITLE + " COLLATE NOCASE");
            results = builder.prepare();
        } catch (SQLException e) {
            Log.error("Unable to get unregistered users", e);
        }
        return results;
    }

    /**
     * Posted on the EventBus at the end of every syncAll run, whether the sync finished or stopped
     * early.
     */
    public static class ConversationsSyncedEvent {

    }

    /**
     * Only NOT_POSTED leaves _posted false in the constructor; POSTED and DO_NOT_POST both start
     * the row as posted.
     */
    public enum PostedState {
        POSTED,
        NOT_POSTED,
        DO_NOT_POST,
    }

    public enum DefaultHiddenState {
        NOT_HIDDEN,
        HIDDEN
    }

    public enum GroupState {
        NOT_GROUP,
        GROUP
    }

    public enum IconDownloadState {
        NO_ICON,
        READY,
        COMPLETE
    }

    /**
     * resetIconUpload picks NO_ICON or READY, and iconUploadTaskFinished records the final state
     * an upload task reports.
     */
    public enum IconUploadState {
        NO_ICON,
        READY,
        COMPLETE
    }

    /**
     * The local soft delete is saved first and completes the task. Then, in the background, the
     * icon, group members and messages are wiped and, with shouldSync, the server is told that
     * the user left. Test-bot conversations are never deleted on the server.
     */
    public TaskObservable<Conversation> delete(final boolean shouldSync) {
        // The delete task completes the observable; LeaveResultTask then runs as a background
        // continuation, with shouldSync passed along.
        return new DeleteConversationTask(this, PriorityQueueTask.HIGH_PRIORITY).submit().completeInBackground(new LeaveResultTask(this, shouldSync));
    }

    @Override
    protected int daoUpdate() {
        return daoUpdate(false);
    }

    final int daoUpdate(boolean force) {
        // Returns 0 without touching the database when the row is deleted and force is false;
        // force = true writes it anyway.
        return (_deleted && !force) ? 0 : super.daoUpdate();
    }

    public String buildFullTitle(Context activity, boolean showFullGroupCount) {
        // Checked in order: special name, then the first recipient's full name for a one-to-one
        // conversation, then the group title, then a list of short names.
        List<User> recipients = getUsers();
        String title = resolveSpecialName(activity, recipients);
        if (title == null) {
            if (!isGroup() && (recipients.size() > 0)) {
                title = recipients.get(0).getFullName();
            }
            else if (getTitle() != null) {
                if (showFullGroupCount) {
                    // The count adds one for the current user, whom getUsers leaves out; a group
                    // titled "Team" with three other members reads "Team (4)".
                    title = getTitle() + " (" + (recipients.size() + 1) + ")";
                }
                else {
                    title = getTitle();
                }
            }
            else {
                StringBuilder userList = new StringBuilder();
                // Appends at most two names: the first one, then the next if there is one, and
                // then it leaves the loop.
                for (Iterator<User> user = recipients.iterator(); user.hasNext(); ) {
                    userList.append(user.next().getShortName());
                    if (user.hasNext()) {
                        userList.append(", ");
                        userList.append(user.next().getShortName());
                        break;
                    }
                }
                // Reports the members beyond the first two; for Ann, Bob, Cy and Di this yields
                // "Ann, Bob (+2)".
                if (recipients.size() > 2) {
                    userList.append(" (+");
                    userList.append(recipients.size() - 2);
                    userList.append(")");
                }
                title = userList.toString();
            }
        }
        return title;
    }

    private String resolveSpecialName(Context activity, List<User> recipients) {
        // The test bot takes precedence over the empty-recipient case. A null context gives fixed
        // placeholder text instead of a string resource, and null is returned for every other
        // conversation.
        String title = null;
        if (isTestBot()) {
            if (activity == null) {
                Log.warn("Unable to resolve special name with null context");
                title = "** test bot";
            } else {
                if (FeatureManager.mechanics101Onboarding.get()) {
                    title = activity.getString(R.string.conversation_test_bot_name_new);
                } else {
                    title = activity.getString(R.string.conversation_test_bot_name);
                }
            }
        } else if (recipients.size() == 0) {
            if (activity == null) {
                Log.warn("Unable to resolve special name with null context");
                title = "** just you";
            } else {
                title = activity.getString(R.string.conversation_just_you_name);
            }
        }
        return title;
    }

    public String buildFullUserString() {
        // Each member becomes "Name (phone) ", so the result ends with a trailing space; no
        // members give an empty string.
        StringBuffer users = new StringBuffer();
        for (User user : getUsers()) {
            users.append(user.getShortName());
            users.append(" (");
            users.append(user.getPhone());
            users.append(") ");
        }
        return users.toString();
    }

    public boolean isTestBot() {
        // Compares the generated row id with the stored test-bot id, which defaults to -1 when the
        // preference is unset.
        return _id == Preferences.getInstance().getInteger("TEST_BOT_CONVERSATION_ID", -1);
    }

    public boolean isInvitedConversation() {
        // A group conversation with unregistered members is treated as a normal conversation
        return !isGroup() && anyRecipientsUnregistered();
    }

    public boolean anyRecipientsUnregistered() {
        // False for the test bot and for conversations with no other members; otherwise true as
        // soon as one member is not registered.
        boolean unregistered = false;
        if (isTestBot() || getUsers().size() == 0) {
            return unregistered;
        }
        for (User user : getUsers()) {
            if (!user.isRegistered()) {
                unregistered = true;
                break;
            }
        }
        return unregistered;
    }

    public List<User> unregisteredRecipients() {
        // Unlike anyRecipientsUnregistered, this has no test-bot or empty check and just filters
        // the members other than the current user.
        List<User> all = new LinkedList<User>();
        for (User user : getUsers()) {
            if (!user.isRegistered()) {
                all.add(user);
            }
        }
        return all;
    }

    /**
     * The member POST sends the full current list, and its result is ignored.
     */
    public TaskObservable<Conversation> addUser(final User user, final boolean sync) {
        return new AddUserTask(this, user).submit().completeInBackground(new CreateMembersResult(this, sync));
    }

    public TaskObservable<Conversation> addUsers(final List<User> addUsers, final boolean sync) {
        return new AddUsersTask(this, addUsers).submit().completeInBackground(new UpdateMembersResult(this, sync));
    }

    public TaskObservable<Conversation> removeUser(final User user, final boolean sync) {
        // The removed user is also passed to RemoveMemberResult, which runs in the background
        // after RemoveUserTask completes.
        return new RemoveUserTask(this, user).submit().completeInBackground(new RemoveMemberResult(this, sync, user));
    }

    public TaskObservable<Conversation> clearUsers() {
        return new ClearUsersTask(this).submit();
    }

    /**
     * Deletes the messages created at or before the archive mark.
     */
    public TaskObservable<Conversation> archiveMessages() {
        return new ArchiveMessagesTask(this).submit();
    }

    final void refreshMembers() {
        // Locks the collection that getUsersIncludingCurrent and getMembersIntf iterate. If the
        // refresh fails, the error is logged and the members already loaded stay in place.
        try {
            synchronized (_members) {
                // refreshing the collection should reflect any join table updates
                _members.refreshCollection();
            }
        } catch (SQLException e) {
            Log.error("Failed to refresh members", e);
        }
    }

    public TaskObservable<Message> createMessage(final User creator, final Video video, final Message.HiddenState hiddenState) {
        return new CreateMessageTask(this, PriorityQueueTask.HIGH_PRIORITY, creator, video, hiddenState).submit();
    }

    public TaskObservable<Conversation> clearMessages() {
        // After the cleanup task completes, AggregateNotificationResult runs in the background for
        // this conversation.
        return new CleanupMessagesTask(this).submit().completeInBackground(new AggregateNotificationResult(this));
    }

    public String getApiObjectPath() {
        // With no xid this yields "conversations/null"; postIconID calls post() before it uses
        // this path.
        return "conversations/" + getXID();
    }

    public String getIconUploadURL() {
        // Remote address built from the icon id; getIconURL falls back to it when no local copy
        // can be used.
        return ApplicationIntf.getRestApi().iconUrlForImageID(_iconID);
    }

    public String getIconURL() {
        String url = null;
        if (isTestBot()) {
            if (FeatureManager.mechanics101Onboarding.get()) {
                url = "res:///" + R.drawable.ic_testbot_new;
            } else {
                url = "res:///" + R.drawable.ic_testbot;
            }
        } else {
            if (_iconID == null) {
                return null;
            }

            // A local file URI is used only when the ready flag is set and the file still exists;
            // otherwise control falls through to the remote URL.
            if (_localIconReady) {
                File file = new File(getIconPath());
                if (file.exists()) {
                    url = Uri.fromFile(file).toString();
                }
            }

            if (url == null) {
                url = getIconUploadURL();
            }
        }

        return url;
    }

    public String getIconPreviewURL() {
        String url = null;
        // With the onboarding flag on, the test bot falls through to the normal preview check. No
        // remote fallback exists, so null comes back whenever no cached preview is present.
        if (isTestBot() && !FeatureManager.mechanics101Onboarding.get()) {
            url = "res:///" + R.drawable.testbot_preview;
        } else if (_iconID != null && _localIconPreviewReady) {
            File file = new File(getIconPreviewPath());
            if (file.exists()) {
                url = Uri.fromFile(file).toString();
            }
        }

        return url;
    }

    public String getIconPath() {
        return getIconPath(_iconID);
    }

    public static String getIconPath(String iconId) {
        // The animated icon is cached as <id>.gif under the app files directory, named by
        // FileUtils.getFilenameFromKey; with a null id the key becomes "null.gif".
        return CommonApplication.getEnvironment().getFilesDir() +
                File.separator +
                FileUtils.getFilenameFromKey(iconId + ".gif");
    }

    public String getIconPreviewPath() {
        // The preview uses the same naming as the icon, with a .jpg key instead of .gif.
        return CommonApplication.getEnvironment().getFilesDir() +
                File.separator +
                FileUtils.getFilenameFromKey(_iconID + ".jpg");
    }

    public void resetIconUpload() {
        // Changes only the in-memory state. An icon id makes the row READY for upload unless it is
        // the test bot, whose state stays NO_ICON.
        if (_iconID == null) {
            _iconUploadState = IconUploadState.NO_ICON;
        } else if (isTestBot()) {
            _iconUploadState = IconUploadState.NO_ICON;
        } else {
            _iconUploadState = IconUploadState.READY;
        }
    }

    public void iconUploadTaskFinished(IconUploadState finalState) {
        // Saves and waits for the write only when the state actually changes, then drops the task
        // reference so the next queueIconUploadTask builds a new task.
        if (_iconUploadState != finalState) {
            setIconUploadState(finalState);
            update().await();
        }

        synchronized (_iconUploadTaskLock) {
            _iconUploadTask = null;
        }
    }

    public synchronized void queueIconUploadTask() {
        synchronized (_iconUploadTaskLock) {
            // Reuses a pending task and calls queue() on it again rather than creating a second
            // task.
            if (_iconUploadTask == null) {
                _iconUploadTask = new ConversationIconUploadTransferTask(this);
            }
            _iconUploadTask.queue();
        }
    }

    /**
     * Post a conversation to the service. Runs synchronously, so it must be called from a background task.
     */
    public ConnectionErrorCode post() {
        return post(Invite.InviteType.NONE, InviteSource.NONE, InviteBatch.NONE, null);
    }

    /**
     * Post a conversation to the service. Runs synchronously, so it must be called from a background task.
     */
    public ConnectionErrorCode post(Invite.InviteType inviteType, InviteSource source, InviteBatch batch, Message inviteFirstMessage) {
        synchronized (_postLock) {
            // Refuses deleted and test-bot conversations with CLIENT_ERROR, without any network
            // call.
            if (_deleted || isTestBot()) {
                return ConnectionErrorCode.CLIENT_ERROR;
            }

            boolean invite = inviteType != Invite.InviteType.NONE;
            // An invite always forces a new POST. For example, a posted conversation with an xid
            // returns SUCCESS at once, yet the same call with InviteType.SERVER posts again.
            boolean needsPost = (_serverConversationID == null) || invite;
            if (_posted && !needsPost) {
                return ConnectionErrorCode.SUCCESS;
            }

            JSONArray members = getMembersAsJson(invite);
            String path = getXID() != null ? "conversations/" + getXID() : "conversations";
            RestApiCall restCall = new RestApiCall(RestApiCall.Method.POST, path);
            restCall.addBodyParam("members", members);

            if (invite) {
                // SERVER invites send send_invite and CLIENT invites send prep_invite; any other
                // non-NONE type sends neither flag but still sends tracking_info.
                if (inviteType == Invite.InviteType.SERVER) {
                    restCall.addBodyParam("send_invite", true);
                } else if (inviteType == Invite.InviteType.CLIENT) {
                    restCall.addBodyParam("prep_invite", true);
                }

                AnalyticsIntf analyticsIntf = ApplicationIntf.getAnalytics();
                List<User> recipients = getUsers();
                Map<String, String> trackingInfo = new HashMap<String, String>();
                trackingInfo.put("Source", analyticsIntf.getInviteSourceName(source));
                trackingInfo.put("Batch", analyticsIntf.getInviteBatchName(batch));

                // Precondition for invites: there must be at least one member besides the current
                // user, or get(0) throws IndexOutOfBoundsException.
                User user = recipients.get(0);
                String qualityOrdinal = Integer.toString(user.getQualityOrdinal());
                trackingInfo.put("QualityOrdinal", qualityOrdinal);

                trackingInfo.put("VideoInvite", Boolean.toString(inviteFirstMessage != null));
                restCall.addBodyParam("tracking_info", new JSONObject(trackingInfo));
            }

            // Added whenever a first message is given, invite or not, and sent with silent set to
            // true.
            if (inviteFirstMessage != null) {
                restCall.addBodyParam("message_id", inviteFirstMessage.getXID());
                restCall.addBodyParam("video_id", inviteFirstMessage.getVideoXID());
                restCall.addBodyParam("silent", true);
                restCall.addBodyParam("upload_service", "speedy");
            }

            restCall.addBodyParam("group", _group);
            // A title is sent only for groups; the group flag itself is always sent.
            if (_group && _title != null) {
                restCall.addBodyParam("title", _title);
            }

            RestApiCall.Response response = restCall.executeSynchronous();
            ConnectionErrorCode connectionError = response.getConnectionErrorCode();
            if (connectionError == ConnectionErrorCode.SUCCESS) {
                // The reply is merged and awaited before _posted is set and the row saved, so that
                // save includes the merged fields.
                updateWithSyncPayload(response.bodyAsJSONObject(), SyncPayloadType.REQUEST).await();
                _posted = true;
                update().await();
                // The invite message is marked put only after the conversation post succeeds; on
                // failure the error code is returned and _posted is left unchanged.
                if (inviteFirstMessage != null) {
                    inviteFirstMessage.setPut(true);
                    inviteFirstMessage.update().await();
                }
                Log.info("conversation " + _id + " posted");
                return ConnectionErrorCode.SUCCESS;
            }

            return connectionError;
        }
    }

    final JSONArray getMembersAsJson(boolean invite) {
        // Includes the current user. An empty member list is only logged, and the POST still goes
        // out with an empty array.
        JSONArray array = new JSONArray();
        List<User> users = getUsersIncludingCurrent();
        if (users.isEmpty()) {
            Log.warn("Posting empty conversation: " + _serverConversationID);
        }
        for (User user: users) {
            array.put(user.getMemberAsJson(invite));
        }
        return array;
    }

    public ConnectionErrorCode postIconID() {
        ConnectionErrorCode error;
        if (_deleted || isTestBot()) {
            return ConnectionErrorCode.CLIENT_ERROR;
        }

        // Make sure that this conversation has been posted before posting the icon id.
        error = post();
        if (error != ConnectionErrorCode.SUCCESS) {
            Log.debug("icon ID " + _id + " post failure due to conversation post failure");
        } else {
            // Post icon id
            RestApiCall restCall = new RestApiCall(RestApiCall.Method.POST, getApiObjectPath());
            restCall.addBodyParam("icon_id", _iconID);

            RestApiCall.Response response = restCall.executeSynchronous();
            error = response.getConnectionErrorCode();
        }

        return error;
    }

    public static boolean syncAll() {
        Log.debug("Syncing");
        // Asserts it is off the main thread, because every page is fetched with blocking calls.
        DevUtils.AssertNotMainThread();
        boolean finished = false;
        PlatformKeyValueStore phoneStore =
                PlatformKeyValueStore.getInstance();

        String syncToken = phoneStore.getString("SYNC_TOKEN");
        // Until a full sync has once reached its last page, pages are processed as
        // SYNC_ALL_INITIAL and the aggregate notification update is skipped.
        boolean isInitialSync = !phoneStore.getBoolean("INITIAL_SYNC_COMPLETE");

        SyncPayloadType payloadType;
        if (isInitialSync) {
            payloadType = SyncPayloadType.SYNC_ALL_INITIAL;
        } else {
            payloadType = SyncPayloadType.SYNC_ALL;
        }

        Stopwatch.start("CONVERSATION_SYNC");
        while (!finished) {
            // Losing the connection ends the loop with finished still false, so the method returns
            // false.
            if (!ConnectionManager.hasInternetConnection()) {
                Log.trace("Exiting sync, no internet connection");
                break;
            }

            String path = "conversations/sync";
            RestApiCall restCall = new RestApiCall(RestApiCall.Method.GET, path);
            // The first sync has no stored token and sends no t parameter.
            if (syncToken != null && !syncToken.isEmpty()) {
                restCall.addUrlParam("t", syncToken);
            }

            RestApiCall.Response response = restCall.executeSynchronous();
            if (response.getConnectionErrorCode() == ConnectionErrorCode.SUCCESS) {
                try {
                    Stopwatch.start("CONVERSATION_SYNC_PARSE");
                    JSONObject responseJson = response.bodyAsJSONObject();
                    JSONArray conversations = responseJson.getJSONArray("conversations");
                    int conversationsLength = conversations.length();
                    for (int i = 0; i < conversationsLength; i++) {
                        JSONObject convJson = conversations.getJSONObject(i);
                        String conversationXID = convJson.getString("conversation_id");
                        // Conversations are merged one at a time, each awaited before the next
                        // entry is read.
                        queryOrCreateBySyncPayload(conversationXID, convJson, payloadType).await();
                    }

                    // Waits for the default-priority queue to drain, so work queued while merging
                    // this page is finished before the token is saved.
                    TaskManager.getInstance().waitForPendingOnPriorityQueue(PriorityQueueTask.DEFAULT_PRIORITY);

                    if (!isInitialSync) {
                        CommonApplication.getInstance().updateAggregateNewVideoNotification();
                    }

                    // The token is stored after every page, so an interrupted sync keeps the last
                    // saved token. An empty token is logged and not stored, and the next request
                    // then sends no t parameter.
                    if (responseJson.has("sync")) {
                        syncToken = responseJson.getString("sync");
                        if (syncToken != null && !syncToken.isEmpty()) {
                            phoneStore.setString("SYNC_TOKEN", syncToken);
                        } else {
                            Log.error("Empty sync token", new Throwable());
                        }
                    }

                    // A missing or false "continue" ends the run; only then is the initial-sync
                    // flag set and true returned.
                    if (!responseJson.has("continue") || !responseJson.getBoolean("continue")) {
                        if (isInitialSync) {
                            phoneStore.setBoolean("INITIAL_SYNC_COMPLETE", true);
                        }

                        finished = true;
                    }

                    Stopwatch.log("CONVERSATION_SYNC_PARSE", "Sync time (parse) for " + conversationsLength + " conversations");
                    Stopwatch.stop("CONVERSATION_SYNC_PARSE");
                    Stopwatch.log("CONVERSATION_SYNC", "Sync time for " + conversationsLength + " conversations");
                    ConnectionManager.getInstance().reportConnectionEvent(ConnectionEvent.SYNC_PROGRESS);
                } catch (JSONException e) {
                    Log.error("Conversations get failed to parse results", e);
                    // Malformed JSON is rethrown as RuntimeException, so the
                    // ConversationsSyncedEvent post after the loop does not happen.
                    throw new RuntimeException(e);
                }
            } else {
                // A failed response leaves the loop, and the method returns false.
                Log.debug("Conversations sync failed - response code: ", response.getHttpStatus());
                break;
            }
        }

        EventBus.getInstance().post(new ConversationsSyncedEvent());

        if (finished) {
            Stopwatch.log("CONVERSATION_SYNC", "Sync complete");
            Stopwatch.stop("CONVERSATION_SYNC");
        }

        return finished;
    }

    /**
     * Merges a server payload into this row, its messages and its members. Every field is set
     * only when its key is present, so a missing key leaves the local value alone.
     */
    TaskObservable<Conversation> updateWithSyncPayload(final JSONObject fields, final SyncPayloadType payloadType) {
        return new UpdateConversationWithSyncPayloadTask(this, payloadType, fields).submit();
    }

    public TaskObservable<Conversation> updateWithPushPayload(final JSONObject fields) {
        return updateWithSyncPayload(fields, SyncPayloadType.PUSH);
    }

    @Override
    public boolean equals(Object obj) {
        // Identity is the row id alone; two unsaved instances both have id 0 and compare equal.
        // hashCode uses the same id, so the two stay consistent.
        if (!(obj instanceof Conversation)) return false;

        Conversation that = (Conversation) obj;
        return that.getID() == this.getID();
    }

    @Override
    public int hashCode() {
        return getID();
    }

    @Override
    protected Dao<Conversation, Integer> getDao() {
        return CommonDaoManager.getInstance().getConversationDao();
    }

    @Override
    public ConversationAttributes getAttributes() {
        return new ConversationAttributes(getXID(), isGroup(), isTestBot());
    }

    @Override
    public HashSet<UserIntf> getMembersIntf() {
        HashSet<UserIntf> users = new HashSet<>();
        // Locks the collection the way getUsersIncludingCurrent does; the HashSet drops duplicate
        // users under User.equals and hashCode, and unlike getUsers it keeps the current user.
        synchronized (_members) {
            for (ConversationUser cu : _members) {
                users.add(cu.getUser());
            }
        }
        return users;
    }

    @Override
    public void commit(ConversationAttributes attrib, HashSet<ConversationFields> fields) {
        // Accepts only an empty field set and stores nothing.
        DevUtils.Assert(fields.size() == 0, "No committable fields");
    }

    static List<User> getUserList(JSONObject inviteFields, SyncPayloadType payloadType) {
        List<User> users = new LinkedList<>();
        try {
            // A payload without "members" gives an empty list, and entries without "phone" are
            // skipped.
            if (!inviteFields.has("members")) {
                return users;
            }

            JSONArray members = inviteFields.getJSONArray("members");
            for (int i = 0; i < members.length(); i++) {
                JSONObject userFields = members.getJSONObject(i);
                if (!userFields.has("phone")) {
                    continue;
                }

                String phone = userFields.getString("phone");
                // Each member is looked up or created by phone, with a blocking get() on the task.
                User user = User.queryOrCreateBySyncPayload(phone, userFields, payloadType).get();
                users.add(user);
            }
        } catch (JSONException e) {
            // A JSON error stops the loop, and the users gathered so far are still returned.
            Log.warn("Failed to get conversation members", e);
        }

        return users;
    }

    static boolean hasUnregisteredUsers(final List<User> users) {
        // True as soon as one user is unregistered; an empty list gives false.
        for (User user : users) {
            if (!user.isRegistered()) {
                return true;
            }
        }
        return false;
    }

}
