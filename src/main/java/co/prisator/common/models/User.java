/*
 * Persistent user model stored by ORMLite, with static entry points that each wrap a query or
 * write in a Task subclass, submit it and return a TaskObservable that callers block on with get()
 * or await(). The nested UserWhere composes SQL filters: its constructor drops the reserved server
 * ID, and each chained method ANDs one more condition onto a shared Where before the builder is
 * prepared or run. Instance state lives in volatile fields mirrored to columns; most setters
 * change memory only, and rows are written through update() or create(). The class also builds
 * display names, icon URLs, member JSON and a contact sort order.
 */
package co.prisator.common.models;

import android.database.Cursor;
import android.net.Uri;

import co.prisator.common.CommonApplication;
import co.prisator.common.R;
import co.prisator.common.RestApiCall;
import co.prisator.common.errors.ConnectionErrorCode;
import co.prisator.common.features.FeatureManager;
import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.common.tasks.UserIconUploadTransferTask;
import co.prisator.common.utils.FileUtils;
import co.prisator.common.utils.PhoneUtils;
import co.prisator.hbmx.mp.ApplicationIntf;
import co.prisator.hbmx.mp.UserAttributes;
import co.prisator.hbmx.mp.UserBlockSource;
import co.prisator.hbmx.mp.UserFields;
import co.prisator.hbmx.mp.UserIntf;
import co.prisator.hbmx.mp.UserTableIntf;
import co.prisator.hbmx.tasks.PriorityQueueTask;
import co.prisator.hbmx.tasks.TaskObservable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Identity for equals and hashCode is the generated _id alone, while compareTo orders by names,
 * phone type, phone and device IDs independently of it.
 */
@DatabaseTable(daoClass = CommonDao.class)
public class User extends CommonDaoModel<User, Integer> implements UserIntf, Comparable<User> {
    static final Logger Log = LoggerFactory.getLogger(User.class);

    /**
     * -1 marks a user that did not come from the device address book; isContact,
     * includeOnlyContacts and compareTo all test against this value.
     */
    private static final int DEFAULT_DEVICE_RAW_ID = -1;

    /**
     * Server ID that isTestBot matches, which makes getIconURL return a bundled drawable instead
     * of a downloaded icon.
     */
    public static final String TEST_BOT_XID = "testbot-user-xid";
    /**
     * Server ID that every UserWhere excludes in its constructor.
     */
    private static final String POLO_USER_SERVER_ID = "@@@POLO@@@";

    /**
     * Phone type labels compared by phoneTypeMoreImportant when deciding whether a contact entry
     * overwrites a stored user.
     */
    public static final String HOME_TYPE = "Home";
    public static final String MOBILE_TYPE = "Mobile";
    public static final String MAIN_TYPE = "Main";

    static final String COLUMN_ID = "_id";
    static final String COLUMN_DEVICE_RAW_ID = "_deviceRawID";
    static final String COLUMN_SERVER_USER_ID = "_serverUserID";
    static final String COLUMN_PHONE = "_phone";
    static final String COLUMN_REGISTERED = "_registered";
    static final String COLUMN_FIRST_NAME = "_firstName";
    static final String COLUMN_LAST_NAME = "_lastName";
    static final String COLUMN_QUALITY = "_contactQuality";
    static final String COLUMN_ICON_UPLOAD_STATE = "_iconUploadState";
    static final String COLUMN_BLOCKED = "_blocked";
    static final String COLUMN_INVITE_SENT_AT_SEC = "_inviteSentAt";

    /**
     * Assigned by the database on insert and 0 before that; it serves as identity for equals and
     * hashCode.
     */
    @DatabaseField(generatedId = true)
    int _id;

    /**
     * Stored as the inviter's ID; foreignAutoRefresh makes ORMLite load the inviter's fields when
     * this user is read. buildName uses the inviter's first name for users with no name.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private volatile User _inviter;

    @DatabaseField
    volatile String _serverUserID;

    @DatabaseField
    private volatile String _photoURI;

    @DatabaseField
    volatile String _iconID;

    @DatabaseField
    private volatile int _qualityOrdinal;

    /**
     * Drives QUALITY ordering and the positive-quality filter, and sync payloads overwrite it.
     */
    @DatabaseField
    volatile int _contactQuality;

    /**
     * JSON text of a PriorityInfo; getPriorityInfo parses it into a new object on each call.
     */
    @DatabaseField
    private volatile String _priorityInfo;

    @DatabaseField
    volatile boolean _registered;

    @DatabaseField
    private volatile int _deviceRawID;

    @DatabaseField
    private volatile String _deviceContactID;

    /**
     * Seconds; 0 means never invited, which excludeRecentInvites, includeOnlyInvited and
     * excludeInvited rely on.
     */
    @DatabaseField
    private volatile long _inviteSentAt;

    @DatabaseField
    volatile String _phone;

    @DatabaseField
    volatile boolean _blocked;

    @DatabaseField
    volatile String _firstName;

    @DatabaseField
    volatile String _lastName;

    @DatabaseField
    private volatile String _phoneType;

    @DatabaseField
    private volatile String _email;

    /**
     * True when the icon for the current _iconID is cached at getIconPath(); setIconID clears it
     * when the ID changes.
     */
    @DatabaseField
    private volatile boolean _localIconReady;

    @DatabaseField
    private volatile long _signupDate;

    @DatabaseField
    private volatile long _lastSeenAt;

    @DatabaseField
    private volatile IconUploadState _iconUploadState;

    @DatabaseField
    private volatile boolean _hydrated;

    @DatabaseField
    private volatile int _smsCount;

    /**
     * Formatted phone cache, not a column; getFormattedPhone fills it lazily and setPhone clears
     * it, both under _formattedPhoneLock.
     */
    private String _formattedPhone;

    private final Object _postLock = new Object();
    private final Object _formattedPhoneLock = new Object();
    private final Object _iconUploadTaskLock = new Object();

    /**
     * Holds at most one upload task per user: queueIconUploadTask creates it only when null, and
     * iconUploadTaskFinished clears it.
     */
    private UserIconUploadTransferTask _iconUploadTask;

    /**
     * ORMLite needs a no-argument constructor to build instances from rows.
     */
    @SuppressWarnings("unused")
    private User() {
    }

    /**
     * Builds a non-contact user with only a phone, marked hydrated and with no icon;
     * QueryOrCreateUserByXidTask passes a null phone.
     */
    User(String phone) {
        _phone = phone;
        _deviceRawID = DEFAULT_DEVICE_RAW_ID;
        _iconUploadState = IconUploadState.NO_ICON;
        _hydrated = true;
    }

    User(String phone, String phoneType, int deviceKey, String deviceId, String firstName, String lastName, String photoURI, PriorityInfo priorityInfo) {
        _phone = phone;
        _phoneType = phoneType;
        _deviceRawID = deviceKey;
        _deviceContactID = deviceId;
        _firstName = firstName;
        _lastName = lastName;
        _photoURI = photoURI;
        // priorityInfo must not be null, because toString is called on it.
        _priorityInfo = priorityInfo.toString();
        _iconUploadState = IconUploadState.NO_ICON;
        _hydrated = true;
    }

    /**
     * Submits the insert with PriorityQueueTask.HIGH_PRIORITY; get() on the result yields the same
     * instance once the insert has run.
     */
    static TaskObservable<User> create(final User user) {
        return new CreateUserTask(PriorityQueueTask.HIGH_PRIORITY, user).submit();
    }

    public static User currentUser() {
        // The cast requires the user manager to hold User instances; excludeCurrentUser and
        // isCurrentUser depend on this method.
        return (User) ApplicationIntf.getUserManager().getCurrentUser();
    }

    public static String currentUserXid() {
        return ApplicationIntf.getUserManager().getUserID();
    }

    // implement UserIntf
    @Override
    public UserAttributes getAttributes() {
        // Snapshot of the fields the UserIntf layer reads; changes go back only through commit.
        String id = getXID();
        boolean reg = isRegistered();
        String phone = getPhone();
        String fn = getFirstName();
        String ln = getLastName();
        String e = getEmail();
        String iid = getIconID();
        long d = getSignupDateSec();
        return new UserAttributes(id, reg, phone, fn, ln, e, iid, d);
    }

    @Override
    public void commit(UserAttributes attrs, HashSet<UserFields> fields) {
        // Copies only the fields named in the set from attrs, then waits for one update that
        // covers them all. Example: a set of {PHONE} sets the phone, which clears the formatted
        // cache, and leaves the names alone. IMAGE_XID goes through setIconID, which may delete
        // the cached icon file.
        Iterator<UserFields> itr = fields.iterator();
        while(itr.hasNext()) {
            switch (itr.next()) {
                case XID: { setXID(attrs.getXid()); } break;
                case REGISTERED: { setRegistered(attrs.getRegistered()); } break;
                case PHONE: { setPhone(attrs.getPhone()); } break;
                case FIRST_NAME: { setFirstName(attrs.getFirstName()); } break;
                case LAST_NAME: { setLastName(attrs.getLastName()); } break;
                case EMAIL: { setEmail(attrs.getEmail()); } break;
                case IMAGE_XID: { setIconID(attrs.getImageXid()); } break;
                case SIGNUP_DATE: { setSignupDateSec(attrs.getSignupDate()); } break;
                default: break;
            }
        }
        update().await();
    }

    /**
     * Adapts the static task entry points to UserTableIntf by blocking on each one with get().
     */
    public static class Table implements UserTableIntf {

        @Override
        public UserIntf queryByXid(String xid) {
            return User.queryByXid(xid).get();
        }

        @Override
        public UserIntf queryOrCreateByPhone(String phone) {
            return User.queryOrCreateByPhone(phone).get();
        }

        @Override
        public UserIntf queryByPhone(String phone) {
            return User.queryByPhone(phone).get();
        }

    }

    public int getID() {
        return _id;
    }

    public User getInviter() {
        return _inviter;
    }

    public void setInviter(User inviter) {
        _inviter = inviter;
    }

    public int getDeviceRawID() {
        return _deviceRawID;
    }

    public void setDeviceRawID(int deviceRawID) {
        _deviceRawID = deviceRawID;
    }

    public String getDeviceContactID() {
        return _deviceContactID;
    }

    public void setDeviceContactID(String deviceContactID) {
        _deviceContactID = deviceContactID;
    }

    public String getXID() {
        return _serverUserID;
    }

    public void setXID(String accountXID) {
        _serverUserID = accountXID;
    }

    public String getPhone() {
        return _phone;
    }

    public void setPhone(String phone) {
        _phone = phone;
        // Clearing the cache makes the next getFormattedPhone format the new number instead of
        // returning the old one.
        synchronized (_formattedPhoneLock) {
            _formattedPhone = null;
        }
    }

    public String getPhoneType() {
        return _phoneType;
    }

    public void setPhoneType(String phoneType) {
        _phoneType = phoneType;
    }

    public String getFirstName() {
        return _firstName;
    }

    public void setFirstName(String firstName)  {
        _firstName = firstName;
    }

    public String getLastName() {
        return _lastName;
    }

    public void setLastName(String lastName) {
        _lastName = lastName;
    }

    public String getEmail() { return _email; }

    public void setEmail(String email) {
        _email = email;
    }

    public String getPhotoURI() {
        return _photoURI;
    }

    public void setPhotoURI(String photoURI) {
        _photoURI = photoURI;
    }

    public String getIconID() {
        return _iconID;
    }

    public void setIconID(String iconID) {
        // Only a change away from a non-null ID has side effects. getIconPath() is evaluated while
        // _iconID still holds the old ID, so the old icon's file is deleted. The update is
        // submitted without waiting. Setting the same ID, or a first ID on a null field, only
        // assigns it.
        if (_iconID != null && !_iconID.equals(iconID)) {
            if (_localIconReady) {
                File file = new File(getIconPath());
                if (file.exists()) {
                    file.delete();
                }
                _localIconReady = false;
            }
            update();
        }
        _iconID = iconID;
    }

    public int getContactQuality() {
        return _contactQuality;
    }

    public void setContactQuality(int contactQuality) {
        _contactQuality = contactQuality;
    }

    public int getQualityOrdinal() { return _qualityOrdinal; }

    public void setQualityOrdinal(int qualityOrdinal) {
        _qualityOrdinal = qualityOrdinal;
    }

    public PriorityInfo getPriorityInfo() {
        // Parses the stored text on every call and returns a new object, or null when nothing is
        // stored or parsing fails.
        if (_priorityInfo != null) {
            try {
                return new PriorityInfo(_priorityInfo);
            } catch (JSONException e) {
                Log.debug("Failed to parse priority info.  Should never get here");
            }
        }
        return null;
    }

    public void setPriorityInfo(PriorityInfo priorityInfo) {
        // A null argument throws NullPointerException, because toString is called on it.
        _priorityInfo = priorityInfo.toString();
    }

    public IconUploadState getIconUploadState() {
        return _iconUploadState;
    }

    public void setIconUploadState(IconUploadState iconUploadState) {
        _iconUploadState = iconUploadState;
    }

    public boolean isRegistered() {
        return _registered;
    }

    public void setRegistered(boolean isRegistered) {
        _registered = isRegistered;
    }

    public long getLastSeenAtSec() { return _lastSeenAt; }

    public void setLastSeenAtSec(long last_seen_at) { _lastSeenAt = last_seen_at; }

    public long getSignupDateSec() {
        return _signupDate;
    }

    public void setSignupDateSec(long signup_date) {
        _signupDate = signup_date;
    }

    public boolean isLocalIconReady() {
        return _localIconReady;
    }

    public void setLocalIconReady(boolean _localIconReady) {
        this._localIconReady = _localIconReady;
    }

    public boolean isBlocked() {
        return _blocked;
    }

    public void setBlocked(boolean blocked) {
        _blocked = blocked;
    }

    public long getInviteSentAtSec() {
        return _inviteSentAt;
    }

    public void setInviteSentAtSec(long inviteSentAtSec) {
        _inviteSentAt = inviteSentAtSec;
    }

    @Override
    public boolean isHydrated() {
        return _hydrated;
    }

    @Override
    public void setHydrated(boolean hydrated) {
        _hydrated = hydrated;
    }

    // Methods
    public String getFullName() {
        return buildName(getFirstName(), getLastName(), false);
    }

    public String getShortName() {
        return buildName(getFirstName(), getLastName(), true);
    }

    public boolean isSameUser(User otherUser) {
        // Compares server IDs only; a user without a server ID matches no one, not even itself.
        return _serverUserID != null && otherUser != null && _serverUserID.equals(otherUser.getXID());
    }

    public boolean isCurrentUser() {
        // False when there is no current user or either side lacks a server ID.
        return isSameUser(currentUser());
    }

    public boolean isContact() {
        // True only for users created with a device raw ID other than -1.
        return _deviceRawID != DEFAULT_DEVICE_RAW_ID;
    }

    public String getFormattedPhone() {
        synchronized (_formattedPhoneLock) {
            String phone = _phone;
            // Formats once and caches the result under the lock; if PhoneUtils returns null, the
            // raw phone is cached instead, so formatting is not retried each call.
            if (_formattedPhone == null) {
                _formattedPhone = PhoneUtils.getFormattedNumber(phone);
                if (_formattedPhone == null) {
                    _formattedPhone = phone;
                }
            }
            return _formattedPhone;
        }
    }

    public void resetIconUpload() {
        // READY when there is an icon ID to upload, NO_ICON otherwise; this changes memory only
        // and does not save.
        if (_iconID != null) {
            _iconUploadState = IconUploadState.READY;
        } else {
            _iconUploadState = IconUploadState.NO_ICON;
        }
    }

    public void iconUploadTaskFinished(IconUploadState iconUploadState) {
        // Saves only when the state actually changes, then frees the task slot so the next
        // queueIconUploadTask creates a fresh task.
        if (_iconUploadState != iconUploadState) {
            setIconUploadState(iconUploadState);
            update().await();
        }

        synchronized (_iconUploadTaskLock) {
            _iconUploadTask = null;
        }
    }

    public synchronized void queueIconUploadTask() {
        synchronized(_iconUploadTaskLock) {
            // An existing task is queued again rather than replaced; a new task is created only
            // when none is held.
            if (_iconUploadTask == null) {
                _iconUploadTask = new UserIconUploadTransferTask(this);
            }
            _iconUploadTask.queue();
        }
    }

    public TaskObservable<Boolean> updateBlocked(final boolean blocked, final UserBlockSource userBlockSource) {
        // Runs UpdateBlockedTask, then hands its Boolean to UnblockMessagesResult in the
        // background; that handler acts only on a successful unblock.
        return new UpdateBlockedTask(this, blocked, userBlockSource).submit().completeInBackground(new UnblockMessagesResult(this, blocked));
    }

    public static TaskObservable<User> queryById(final int userID) {
        // Each static query below submits a new task right away and returns its observable;
        // callers block on get() for the value.
        return new QueryUserByIdTask(userID).submit();
    }

    public static TaskObservable<User> queryByXid(final String xid) {
        return new QueryUserByXidTask(xid).submit();
    }

    public static TaskObservable<List<User>> queryByIds(final List<Integer> ids) {
        return new QueryUsersByIdsTask(ids).submit();
    }

    public static TaskObservable<User> queryByPhone(final String phone) {
        return new QueryUserByPhoneTask(phone).submit();
    }

    public static TaskObservable<User> queryOrCreateByPhone(final String phone) {
        return new QueryOrCreateUserByPhoneTask(phone).submit();
    }

    public static TaskObservable<User> queryOrCreateByXid(final String xid) {
        // Creates a phoneless user when no row has this server ID.
        return new QueryOrCreateUserByXidTask(xid).submit();
    }

    static TaskObservable<User> queryOrCreateBySyncPayload(final String phone, final JSONObject syncPayload, final SyncPayloadType syncPayloadType) {
        return new QueryOrCreateUserBySyncPayloadTask(phone, syncPayload, syncPayloadType).submit();
    }

    public static TaskObservable<User> queryOrCreateBySyncPayload(String phone, JSONObject payload) {
        // REQUEST and PUSH payloads have their save awaited, unlike the SYNC_ALL and
        // SYNC_ALL_INITIAL types.
        return queryOrCreateBySyncPayload(phone, payload, SyncPayloadType.REQUEST);
    }

    public static TaskObservable<User> queryOrCreateByPushPayload(String phone, JSONObject payload) {
        return queryOrCreateBySyncPayload(phone, payload, SyncPayloadType.PUSH);
    }

    public static TaskObservable<List<User>> queryAll() {
        return new QueryAllUsersTask().submit();
    }

    public static TaskObservable<List<User>> queryInvitedUsers() {
        return new QueryInvitedUsersTask().submit();
    }

    public static TaskObservable<List<User>> queryBlockedUsers() {
        return new QueryBlockedUsersTask().submit();
    }

    public static TaskObservable<List<User>> queryAllReadyForIconUpload() {
        return new QueryUsersReadyForIconUploadTask().submit();
    }

    public static TaskObservable<User> queryInviteSuggestion(final long suggestionLimit, final long delayFromLastInviteSeconds, final List<Integer> excludeUserIDs) {
        return new QueryInviteSuggestionTask(suggestionLimit, delayFromLastInviteSeconds, excludeUserIDs).submit();
    }

    public static TaskObservable<Map<User, Conversation>> queryMostRecentlyModifiedGroupsForNonContactUsers() {
        return new QueryRecentGroupsForNonContactUsersTask().submit();
    }

    public static TaskObservable<Long> countRegisteredContacts() {
        return new CountRegisteredContactsTask().submit();
    }

    public static TaskObservable<Long> countInviteSuggestions(final long suggestionLimit, final long delayFromLastInviteSeconds, final List<Integer> excludeUserIDs) {
        return new CountInviteSuggestionsTask(suggestionLimit, delayFromLastInviteSeconds, excludeUserIDs).submit();
    }

    static UserWhere getInviteSuggestionsUserWhere(final long suggestionLimit, final long delayFromLastInviteSeconds, final List<Integer> excludeUserIDs) throws SQLException {
        // Builds two queries. The inner one selects the IDs of the top suggestionLimit
        // unregistered contacts with positive quality, highest first. The outer one keeps those
        // IDs minus excluded IDs and recent invitees, again ordered by quality. The limit applies
        // before the exclusions, so exclusions shrink the result instead of pulling in
        // lower-ranked contacts. Example: with a limit of 5, where one of the top 5 was invited an
        // hour ago and the delay is one day, 4 rows remain.
        UserWhere topContactsUserWhere = new UserWhere()
                .excludeCurrentUser()
                .matchRegisteredFlag(false)
                .includeOnlyContacts()
                .includeOnlyPositiveQuality()
                .orderBy(OrderBy.QUALITY, Order.DESCENDING);
        // limit and selectColumns change topContactsUserWhere's own builder, which
        // includeOnlyUsers then embeds as the IN subquery, so that subquery selects only the ID
        // column.
        QueryBuilder topContactsIDs = topContactsUserWhere.builder().limit(suggestionLimit);
        topContactsIDs.selectColumns(COLUMN_ID);

        UserWhere where = new UserWhere()
                .includeOnlyUsers(topContactsUserWhere)
                .excludeUserIDs(excludeUserIDs)
                .excludeRecentInvites(delayFromLastInviteSeconds)
                .orderBy(OrderBy.QUALITY, Order.DESCENDING);
        return where;
    }

    static UserWhere getRegisteredContactsUserWhere(String filter, Set<User> excludeUsers) throws SQLException {
        // The contacts-or-group-members filter, narrowed to registered users.
        return getContactsUserWhere(filter, excludeUsers).matchRegisteredFlag(true);
    }

    private static UserWhere getContactsUserWhere(String filter, Set<User> excludeUsers) throws SQLException {
        // Converts the exclusion set to IDs, where unsaved users contribute 0. The exclusion
        // clause is added only when a set is given, and a null or empty filter means no text
        // search.
        List<Integer> excludeUserIDs = null;
        if (excludeUsers != null) {
            excludeUserIDs = new ArrayList<>(excludeUsers.size());
            for (User u : excludeUsers) {
                excludeUserIDs.add(u.getID());
            }
        }

        UserWhere where = new UserWhere()
                .excludeCurrentUser()
                .includeOnlyContactsOrInConversation()
                .searchText(filter);
        if (excludeUsers != null) {
            where.excludeUserIDs(excludeUserIDs);
        }
        where.orderBy(OrderBy.NAME, Order.ASCENDING);
        return where;
    }

    private static UserWhere getTopRatedUnregisteredContactsUserWhere() throws SQLException {
        // Unregistered contacts with positive quality who have no high-priority invite
        // conversation, best first.
        return new UserWhere()
                .excludeCurrentUser()
                .includeOnlyContacts()
                .matchRegisteredFlag(false)
                .excludeHighPriorityInvites()
                .includeOnlyPositiveQuality()
                .orderBy(OrderBy.QUALITY, Order.DESCENDING);
    }

    public TaskObservable<Conversation> queryMostRecentlyModifiedGroup() {
        // Returns an observable whose value is null when the user belongs to no live group.
        return new QueryMostRecentlyModifiedGroupTask(this).submit();
    }

    TaskObservable<User> updateWithSyncPayload(final JSONObject syncPayload, final SyncPayloadType syncPayloadType) {
        // QueryOrCreateUserBySyncPayloadTask chains this after loading or creating the user.
        return new UpdateUserWithSyncPayloadTask(this, syncPayload, syncPayloadType).submit();
    }

    public static PreparedQuery<User> getPendingInvitesPreparedQuery(String filter) {
        try {
            // Unregistered contacts who have a high-priority invite conversation, newest invite
            // first. These factories return null after a logged failure, so callers must check
            // before running the query.
            UserWhere where = new UserWhere().excludeCurrentUser()
                    .includeOnlyContacts()
                    .matchRegisteredFlag(false)
                    .includeOnlyHighPriorityInvites()
                    .searchText(filter)
                    .orderBy(OrderBy.INVITE_SENT_AT, Order.DESCENDING);
            return where.builder().prepare();
        } catch (SQLException e) {
            Log.error("Failed to get pending-invite users", e);
            return null;
        }
    }

    public static PreparedQuery<User> getRegisteredContactsPreparedQuery(String filter, Set<User> excludeUsers) {
        try {
            UserWhere where = getRegisteredContactsUserWhere(filter, excludeUsers);
            return where.builder().prepare();
        } catch (SQLException e) {
            Log.error("Failed to get registered users", e);
            return null;
        }
    }

    public static PreparedQuery<User> getAllContactsPreparedQuery(String filter, Set<User> excludeUsers) {
        try {
            UserWhere where = getContactsUserWhere(filter, excludeUsers);
            return where.builder().prepare();
        } catch (SQLException e) {
            Log.error("Failed to get registered users", e);
            return null;
        }
    }

    public static PreparedQuery<User> getRegisteredContactsPreparedQuery(String filter) {
        return getRegisteredContactsPreparedQuery(filter, null);
    }

    public static PreparedQuery<User> getRegisteredContactsIn1On1ConversationsPreparedQuery(String filter) {
        try {
            // Registered users with a visible, non-deleted one-on-one conversation; the next
            // method returns the complementary set among contacts and group members.
            UserWhere where = new UserWhere()
                    .excludeCurrentUser()
                    .matchRegisteredFlag(true)
                    .includeOnlyIn1On1Conversation()
                    .searchText(filter)
                    .orderBy(OrderBy.NAME, Order.ASCENDING);
            return where.builder().prepare();
        } catch (SQLException e) {
            Log.error("Failed to get registered users", e);
            return null;
        }
    }

    public static PreparedQuery<User> getRegisteredContactsNotIn1On1ConversationsPreparedQuery(String filter) {
        try {
            // Registered users who are contacts or group members but have no visible one-on-one
            // conversation.
            UserWhere where = new UserWhere()
                    .excludeCurrentUser()
                    .matchRegisteredFlag(true)
                    .includeOnlyContactsOrInConversation()
                    .excludeIn1On1Conversation()
                    .searchText(filter)
                    .orderBy(OrderBy.NAME, Order.ASCENDING);
            return where.builder().prepare();
        } catch (SQLException e) {
            Log.error("Failed to get registered users", e);
            return null;
        }
    }

    public static PreparedQuery<User> getSuggestedContactsPreparedQuery() {
        try {
            // There is no quality or high-priority-invite filter here, so zero-quality contacts
            // and pending invitees are included.
            UserWhere where = new UserWhere()
                    .excludeCurrentUser()
                    .includeOnlyContacts()
                    .matchRegisteredFlag(false)
                    .orderBy(OrderBy.QUALITY, Order.DESCENDING);
            return where.builder().prepare();
        } catch (SQLException e) {
            Log.error("Failed to get top unregistered users", e);
            return null;
        }
    }

    public static PreparedQuery<User> getTopRatedUnregisteredContactsPreparedQuery(long limit) {
        try {
            UserWhere where = getTopRatedUnregisteredContactsUserWhere();
            // A negative limit leaves the query unlimited.
            if (limit >= 0) {
                where.builder().limit(limit);
            }
            return where.builder().prepare();
        } catch (SQLException e) {
            Log.error("Failed to get top unregistered users", e);
            return null;
        }
    }

    public static PreparedQuery<User> getTopRatedUnregisteredContactsPreparedQuery(long limit, Set<User> excludeUsers) {
        try {
            UserWhere where = getTopRatedUnregisteredContactsUserWhere();
            // The exclusion is part of WHERE, which SQL applies before LIMIT, so the result can
            // still reach the limit.
            if (excludeUsers != null) {
                List<Integer> excludeUserIDs = new ArrayList<>(excludeUsers.size());
                for (User u : excludeUsers) {
                    excludeUserIDs.add(u.getID());
                }
                where.excludeUserIDs(excludeUserIDs);
            }
            if (limit >= 0) {
                where.builder().limit(limit);
            }
            return where.builder().prepare();
        } catch (SQLException e) {
            Log.error("Failed to get top unregistered users", e);
            return null;
        }
    }

    public static PreparedQuery<User> getUnregisteredContactsPreparedQuery(String filter) {
        try {
            // Unregistered contacts outside high-priority invites that match the filter, sorted by
            // name; the next method differs only in sorting by quality.
            UserWhere where = new UserWhere()
                    .excludeCurrentUser()
                    .includeOnlyContacts()
                    .matchRegisteredFlag(false)
                    .excludeHighPriorityInvites()
                    .searchText(filter)
                    .orderBy(OrderBy.NAME, Order.ASCENDING);
            return where.builder().prepare();
        } catch (SQLException e) {
            Log.error("Failed to get unregistered users", e);
            return null;
        }
    }

    public static PreparedQuery<User> getUnregisteredContactsByQualityPreparedQuery(String filter) {
        try {
            UserWhere where = new UserWhere()
                    .excludeCurrentUser()
                    .includeOnlyContacts()
                    .matchRegisteredFlag(false)
                    .excludeHighPriorityInvites()
                    .searchText(filter)
                    .orderBy(OrderBy.QUALITY, Order.DESCENDING);
            return where.builder().prepare();
        } catch (SQLException e) {
            Log.error("Failed to get unregistered users", e);
            return null;
        }
    }

    public static TaskObservable<List<User>> runQuery(final PreparedQuery<User> query) {
        // Runs a query from the factories above as a task and returns its rows.
        return new RunUserQueryTask(query).submit();
    }

    public static TaskObservable<User> createOrUpdateByContact(String phone, String phoneType, int deviceRawID, String deviceContactID,
            String firstName, String lastName, String photoURI, PriorityInfo priorityInfo) {
        // See CreateOrUpdateUserByContactTask for when an existing row's fields are overwritten.
        return new CreateOrUpdateUserByContactTask(phone, phoneType, deviceRawID, deviceContactID, firstName, lastName, photoURI, priorityInfo).submit();
    }

    /**
     * NONE skips all ordering, including the first-name tiebreaker; NAME sets no column of its
     * own, so it sorts by first name only.
     */
    public static enum OrderBy {
        NAME , QUALITY, INVITE_SENT_AT, NONE
    }

    public static enum Order {
        ASCENDING, DESCENDING
    }

    /**
     * READY rows are what queryAllReadyForIconUpload returns; resetIconUpload and
     * iconUploadTaskFinished change the state.
     */
    public static enum IconUploadState {
        NO_ICON, READY, COMPLETE
    }

    /**
     * Wraps one QueryBuilder and its Where; each filter mutates them and returns this, so an
     * instance serves one query. Methods written as and(_where, clause) pass the Where itself as
     * an operand, which ORMLite takes from clauses already built, so the new clause is ANDed onto
     * everything before it.
     */
    static class UserWhere {
        private QueryBuilder<User, Integer> _builder;
        private Where<User, Integer> _where;

        UserWhere() {
            _builder = CommonDaoManager.getInstance().getUserDao().queryBuilder();
            _where = _builder.where();
            try {
                // isNull is needed because a NULL server ID makes the ne comparison NULL in SQL,
                // which would drop those users. If this throws, the error is only logged and the
                // builder lacks the filter.
                _where.or(_where.isNull(COLUMN_SERVER_USER_ID), _where.ne(COLUMN_SERVER_USER_ID, POLO_USER_SERVER_ID));
            } catch (SQLException e) {
                Log.error("Failed to create user where", e);
            }
        }

        QueryBuilder<User, Integer> builder() {
            return _builder;
        }

        UserWhere excludeCurrentUser() throws SQLException {
            User currentUser = currentUser();
            // Matches the current user by phone; with no current user or a null phone, no clause
            // is added.
            if (currentUser != null && currentUser.getPhone() != null) {
                _where.and().ne(COLUMN_PHONE, currentUser.getPhone());
            }
            return this;
        }

        UserWhere matchRegisteredFlag(boolean registered) throws SQLException {
            _where.and().eq(COLUMN_REGISTERED, registered);
            return this;
        }

        UserWhere includeOnlyPositiveQuality() throws SQLException {
            _where.and().gt(COLUMN_QUALITY, 0);
            return this;
        }

        UserWhere includeOnlyUsers(UserWhere userWhere) throws SQLException {
            // Adds ID IN (the other builder's query), which must select only the ID column, as
            // getInviteSuggestionsUserWhere arranges.
            _where.and().in(COLUMN_ID, userWhere._builder);
            return this;
        }

        UserWhere includeOnlyContacts() throws SQLException {
            _where.and().ne(COLUMN_DEVICE_RAW_ID, DEFAULT_DEVICE_RAW_ID);
            return this;
        }

        UserWhere excludeUserIDs(List<Integer> userIDs) throws SQLException {
            // the result of this standalone clause is discarded
            CommonDaoManager.getInstance().getUserDao()
                    .queryBuilder()
                    .where()
                    .in(COLUMN_ID, userIDs);

            _where.and().notIn(COLUMN_ID, userIDs);
            return this;
        }

        UserWhere excludeRecentInvites(long delayFromLastInviteSeconds) throws SQLException {
            // Example: at now = 1,000,000 s with a delay of 86,400, the cutoff is 913,600. A user
            // invited at 950,000 is dropped, while one invited at 900,000 or never (0) is kept.
            long lastInviteCutoffSec = (System.currentTimeMillis() / 1000L) - delayFromLastInviteSeconds;
            // exclude users that have never been invited or whose last invite occurred before the cutoff time
            _where.and(_where, _where.or(_where.eq(COLUMN_INVITE_SENT_AT_SEC, 0), _where.le(COLUMN_INVITE_SENT_AT_SEC, lastInviteCutoffSec)));
            return this;
        }

        UserWhere includeOnlyInvited() throws SQLException {
            // A zero timestamp is the not-invited marker that this method and excludeInvited test.
            _where.and().ne(COLUMN_INVITE_SENT_AT_SEC, 0);
            return this;
        }

        UserWhere excludeInvited() throws SQLException {
            _where.and().eq(COLUMN_INVITE_SENT_AT_SEC, 0);
            return this;
        }

        UserWhere includeOnlyBlocked() throws SQLException {
            _where.and().eq(COLUMN_BLOCKED, true);
            return this;
        }

        UserWhere includeOnlyContactsOrInConversation() throws SQLException {
            // Keeps device contacts, plus registered non-contacts who belong to a non-deleted
            // group conversation.
            _where.and(_where, _where.or(_where.ne(COLUMN_DEVICE_RAW_ID, DEFAULT_DEVICE_RAW_ID),
                    _where.and(_where.eq(COLUMN_REGISTERED, true), _where.in(COLUMN_ID, getInConversationBuilder()))));
            return this;
        }

        UserWhere includeOnlyIn1On1Conversation() throws SQLException {
            _where.and(_where, _where.in(COLUMN_ID, getIn1On1ConversationBuilder()));
            return this;
        }

        UserWhere excludeIn1On1Conversation() throws SQLException {
            _where.and(_where, _where.notIn(COLUMN_ID, getIn1On1ConversationBuilder()));
            return this;
        }

        UserWhere includeOnlyHighPriorityInvites() throws SQLException {
            _where.and(_where, _where.in(COLUMN_ID, getInHighPriorityInviteConversationBuilder()));
            return this;
        }

        UserWhere excludeHighPriorityInvites() throws SQLException {
            _where.and(_where, _where.notIn(COLUMN_ID, getInHighPriorityInviteConversationBuilder()));
            return this;
        }

        UserWhere searchText(String filter) throws SQLException {
            // Example: the filter "ann 555" adds two ANDed groups, so a user needs "ann" and "555"
            // each somewhere in the first name, last name or phone. Null and empty filters add
            // nothing.
            if (filter != null && !filter.isEmpty()) {
                // each whitespace-separated term must match the first name, last name or phone
                String[] searchTerms = filter.split("\\s+");
                for (String searchTerm : searchTerms) {
                    searchTerm = "%" + searchTerm + "%";
                    _where.and(_where, _where.or(_where.like(User.COLUMN_FIRST_NAME, searchTerm),
                                                 _where.like(User.COLUMN_LAST_NAME, searchTerm),
                                                 _where.like(User.COLUMN_PHONE, searchTerm)));
                }
            }
            return this;
        }

        UserWhere orderBy(OrderBy orderBy, Order order) {
            // ORMLite's orderBy takes true for ascending.
            boolean direction = order == Order.ASCENDING ? true : false;
            if (orderBy != OrderBy.NONE) {
                if (orderBy == OrderBy.INVITE_SENT_AT) {
                    _builder.orderBy(User.COLUMN_INVITE_SENT_AT_SEC, direction);
                } else if (orderBy == OrderBy.QUALITY) {
                    _builder.orderBy(User.COLUMN_QUALITY, direction);
                }
                // First name, case-insensitive via SQLite's COLLATE NOCASE, is added after the
                // chosen column as a tiebreaker.
                _builder.orderByRaw(User.COLUMN_FIRST_NAME + " COLLATE NOCASE");
            }
            return this;
        }

        private QueryBuilder<ConversationUser, Integer> getInConversationBuilder() throws SQLException {
            // Member IDs of non-deleted group conversations.
            QueryBuilder<Conversation, Integer> conversationBuilder = CommonDaoManager.getInstance().getConversationDao().queryBuilder();
            Where<Conversation, Integer> conversationWhere = conversationBuilder.where();
            conversationWhere.and(conversationWhere.eq("_group", true), conversationWhere.eq("_deleted", false));
            return getUsersFromConversation(conversationBuilder);
        }

        private QueryBuilder<ConversationUser, Integer> getIn1On1ConversationBuilder() throws SQLException {
            // Member IDs of one-on-one conversations that are neither hidden nor deleted.
            QueryBuilder<Conversation, Integer> conversationBuilder = CommonDaoManager.getInstance().getConversationDao().queryBuilder();
            Where<Conversation, Integer> conversationWhere = conversationBuilder.where();
            conversationWhere.and(conversationWhere.eq("_group", false), conversationWhere.eq("_hidden", false), conversationWhere.eq("_deleted", false));
            return getUsersFromConversation(conversationBuilder);
        }

        private QueryBuilder<ConversationUser, Integer> getInHighPriorityInviteConversationBuilder() throws SQLException {
            // Member IDs of one-on-one conversations flagged as high-priority invites; the deleted
            // flag is not tested here.
            QueryBuilder<Conversation, Integer> conversationBuilder = CommonDaoManager.getInstance().getConversationDao().queryBuilder();
            Where<Conversation, Integer> conversationWhere = conversationBuilder.where();
            conversationWhere.and(conversationWhere.eq("_group", false), conversationWhere.eq("_highPriorityInvite", true));
            return getUsersFromConversation(conversationBuilder);
        }

        private QueryBuilder<ConversationUser, Integer> getUsersFromConversation(QueryBuilder<Conversation, Integer> conversationBuilder) throws SQLException {
            // Joins ConversationUser to the filtered conversations and selects distinct _user_id,
            // giving a subquery usable in IN and NOT IN.
            QueryBuilder<ConversationUser, Integer> conversationUserBuilder = CommonDaoManager.getInstance().getConversationUserDao().queryBuilder();
            conversationUserBuilder.join(conversationBuilder);
            conversationUserBuilder.selectColumns("_user_id");
            conversationUserBuilder.distinct();
            return conversationUserBuilder;
        }
    }

    public JSONObject getMemberAsJson(boolean includePriorityInfo) {
        // Writes only non-null fields, so an absent key means the value is unknown. Priority info
        // is re-parsed into a nested object only when requested. A JSON error is logged and the
        // partly filled object is returned.
        JSONObject member = new JSONObject();
        try {
            String serverUserID = _serverUserID;
            if (serverUserID != null) {
                member.put("user_id", serverUserID);
            }
            String firstName = _firstName;
            if (firstName != null) {
                member.put("first_name", firstName);
            }
            String lastName = _lastName;
            if (lastName != null) {
                member.put("last_name", lastName);
            }
            String phone = _phone;
            if (phone != null) {
                member.put("phone", phone);
            }
            String phoneType = _phoneType;
            if (phoneType != null) {
                member.put("phone_type", phoneType);
            }
            String email = _email;
            if (email != null) {
                member.put("email", email);
            }
            String priorityInfo = _priorityInfo;
            if (priorityInfo != null && includePriorityInfo) {
                member.put("priority_info", new JSONObject(priorityInfo));
            }
        } catch (JSONException e) {
            Log.error("Failed creating member JSON", e);
        }
        return member;
    }

    public boolean isTestBot() {
        return getXID() != null && getXID().equals(TEST_BOT_XID);
    }

    public String getIconURL() {
        // Order of preference: for the test bot, a bundled drawable chosen by a FeatureManager
        // flag; otherwise a cached local file for the current icon ID; otherwise the server URL
        // for that ID. The result is null when there is no icon ID.
        String iconUrl = null;

        if (isTestBot()) {
            if (FeatureManager.mechanics101Onboarding.get()) {
                iconUrl = "res:///" + R.drawable.polobot_profile_pic;
            } else {
                iconUrl = "res:///" + R.drawable.testbot_profile_pic;
            }
        } else {
            String iconID = _iconID;
            if (iconID != null) {
                if (_localIconReady) {
                    File file = new File(getIconPath());
                    if (file.exists()) {
                        return Uri.fromFile(file).toString();
                    }
                }
                iconUrl = ApplicationIntf.getRestApi().iconUrlForImageID(iconID);
            }
        }

        return iconUrl;
    }

    public String getIconPath() {
        return getIconPath(_iconID);
    }

    public static String getIconPath(String iconID) {
        // The cache file name is the icon ID plus .jpg passed through
        // FileUtils.getFilenameFromKey, placed in the app's files directory; by string
        // concatenation, a null ID becomes the key null.jpg.
        return CommonApplication.getEnvironment().getFilesDir() + File.separator + FileUtils.getFilenameFromKey(iconID + ".jpg");
    }

    public String getIconUploadURL() {
        return ApplicationIntf.getRestApi().iconUrlForImageID(_iconID);
    }

    // runs synchronously on the calling thread
    public ConnectionErrorCode putIconID() {
        // Runs on the calling thread: sends the current icon ID with PUT to me/icon and returns
        // the call's connection error code.
        RestApiCall call = new RestApiCall(RestApiCall.Method.PUT, "me/icon");
        call.addBodyParam("icon_id", _iconID);
        return call.executeSynchronous().getConnectionErrorCode();
    }

    // Returns true if phoneType is a better type than otherPhoneType.
    // The order is: Mobile > Main > Home
    static boolean phoneTypeMoreImportant(String phoneType, String otherPhoneType) {
        // If either type is unknown, phoneType wins.
        if (phoneType == null || otherPhoneType == null) {
            return true;
        }

        // Use the rule above to return the appropriate value.
        if (phoneType.equals(MOBILE_TYPE)) {
            // Example: (Main, Mobile) fails this check, and the next one returns false; (Work,
            // Home) reaches the Home check on otherPhoneType and returns false. Equal types return
            // true.
            return true;
        } else if (otherPhoneType.equals(MOBILE_TYPE)) {
            return false;
        } else if (phoneType.equals(MAIN_TYPE)) {
            return true;
        } else if (otherPhoneType.equals(MAIN_TYPE)) {
            return false;
        } else if (phoneType.equals(HOME_TYPE)) {
            return true;
        } else if (otherPhoneType.equals(HOME_TYPE)) {
            return false;
        }

        // Fall back to returning true.
        return true;
    }

    private String buildName(String firstName, String lastName, boolean shortName) {
        // The short name is the first name alone; the full name is first and last joined by a
        // space when both exist. With no first name, it falls back to the last name, then the raw
        // phone for contacts, then the inviter's first name in a localized template, then a
        // localized unknown label. Example: an empty first name with last name Lee gives Lee in
        // both forms.
        String name = firstName;
        if (firstName == null || firstName.isEmpty()) {
            name = lastName;
            if (lastName == null || lastName.isEmpty()) {
                // name is unknown
                if (isContact()) {
                    // we know phone number, show it
                    name = getPhone();
                } else if(_inviter != null && _inviter.getFirstName() != null) {
                    // somebody invited us
                    name = CommonApplication.getInstance().getString(R.string.unknown_unregistered_friend, _inviter.getFirstName());
                } else {
                    // we have no information about this person
                    name = CommonApplication.getInstance().getString(shortName ? R.string.unknown_unregistered_first_name : R.string.unknown_unregistered_full_name);
                }
            }
        } else {
            // name is known
            if (!shortName) {
                // display full name
                if (lastName != null && !lastName.isEmpty()) {
                    name = firstName + " " + lastName;
                }
            }
        }
        return name;
    }

    @Override
    public int compareTo(User o) {
        // Keys in order are: a first name starting with a letter before other first characters,
        // first name ignoring case then with case, last name likewise, phone type, phone, device
        // contact ID, and raw device ID. Each key is skipped when either side is null. Example:
        // bob against 2pac gives -1 from the letter rule, and amy against Amy ties ignoring case,
        // then compares positive with case.
        int cmp = 0;
        String userFirstName = _firstName;
        if (userFirstName != null && userFirstName.length() > 0
                && o.getFirstName() != null && o.getFirstName().length() > 0) {
            // If one of these names starts with a letter, then it sorts before
            // non-letters (such as numbers).
            if (Character.isLetter(userFirstName.charAt(0))
                    && !Character.isLetter(o.getFirstName().charAt(0))) {
                cmp = -1;
            } else if (!Character.isLetter(userFirstName.charAt(0))
                    && Character.isLetter(o.getFirstName().charAt(0))) {
                cmp = 1;
            }
        }
        if (cmp == 0 && userFirstName != null && o.getFirstName() != null) {
            // Compare first name.
            cmp = userFirstName.toLowerCase(Locale.getDefault()).compareTo(o.getFirstName().toLowerCase(
                    Locale.getDefault()));
            if(cmp == 0) {
                cmp = userFirstName.compareTo(o.getFirstName());
            }
        }
        String userLastName = _lastName;
        if (cmp == 0 && userLastName != null
                && o.getLastName() != null) {
            // Compare last name.
            cmp = userLastName.toLowerCase(Locale.getDefault()).compareTo(o.getLastName().toLowerCase(
                    Locale.getDefault()));
            if(cmp == 0){
                cmp = userLastName.compareTo(o.getLastName());
            }
        }
        String userPhoneType = _phoneType;
        if (cmp == 0 && userPhoneType != null && o.getPhoneType() != null) {
            // Compare phone type.
            cmp = userPhoneType.compareTo(o.getPhoneType());
        }
        String userPhone = _phone;
        if (cmp == 0 && userPhone != null && o.getPhone() != null) {
            // Compare phone.
            cmp = userPhone.compareTo(o.getPhone());
        }
        String userDeviceID = _deviceContactID;
        if (cmp == 0 && userDeviceID != null && o.getDeviceContactID() != null) {
            // Compare device ID.
            cmp = userDeviceID.compareTo(o.getDeviceContactID());
        }
        if (cmp == 0) {
            // Fall back to the contact ID.
            cmp = _deviceRawID - o.getDeviceRawID();
        }
        return cmp;
    }

    @Override
    public boolean equals(Object o) {
        // Users not yet inserted all have ID 0, so they are equal to each other and share a hash
        // code.
        return o instanceof User && ((User) o).getID() == this.getID();
    }

    @Override
    public int hashCode() {
        return getID();
    }

    @Override
    protected Dao<User, Integer> getDao() {
        return CommonDaoManager.getInstance().getUserDao();
    }

    /**
     * JSON object of contact ranking details filled from an Android Cursor and stored in
     * _priorityInfo via toString. The put helpers skip negative indices, closed cursors and SQL
     * NULLs, so missing data leaves its key absent.
     */
    public static class PriorityInfo extends JSONObject {
        private static final Logger Log = LoggerFactory.getLogger(PriorityInfo.class);
        public static final String STARRED = "starred";
        public static final String TIMES_CONTACTED = "times_contacted";
        public static final String LAST_TIME_CONTACTED = "last_time_contacted";
        public static final String LAST_UPDATED = "modification_date";
        public static final String STATUS = "status";
        public static final String STATUS_TIMESTAMP = "status_timestamp";
        public static final String PHONE = "phone";
        public static final String PHONE_TYPE = "phone_type";
        public static final String NUMBER = "number";
        public static final String ADDRESS = "address";
        public static final String PRESENCE = "presence";
        public static final String COMPOSITE_NAME = "composite_name";
        public static final String FIRST_NAME = "first_name";
        public static final String LAST_NAME = "last_name";
        public static final String IN_VISIBLE_GROUP = "in_visible_group";
        public static final String SEND_TO_VOICE_MAIL = "send_to_voice_mail";
        public static final String ACCOUNT_TYPE = "account_type";
        public static final String HAS_IMAGE = "has_image";
        public static final String HAS_CHAT_CAPABILITY = "has_chat_capability";
        public static final String HAS_RINGTONE = "has_ringtone";
        public static final String IN_DEFAULT_DIRECTORY = "in_default_directory";
        public static final String ORIGINAL_LABEL = "original_label";
        public static final String EMAILS = "emails";
        public static final String SMS_COUNT = "sms_count";
        public static final String RELATED_PHONES = "related_phones";
        public static final String SOURCE_TYPE = "source_type";
        public static final String SOURCE_TYPE_CARD = "Card";
        public static final String SOURCE_TYPE_ADDRESS_BOOK = "Address Book";
        public static final String PINNED = "pinned";
        public static final String PROPERTY_NAME = "priority_info";
        private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

        public PriorityInfo() throws JSONException {
            super();
        }

        public PriorityInfo(String json) throws JSONException {
            super(json);
        }

        public void putLong(String name, int index, Cursor cursor) {
            // A negative index, as Cursor.getColumnIndex gives for an absent column, skips the
            // put.
            if (index >= 0 && !cursor.isClosed() && !cursor.isNull(index)) {
                try {
                    put(name, cursor.getLong(index));
                } catch (JSONException e) {
                    Log.warn("Failed to put int " + name, e);
                }
            }
        }

        public void putBoolean(String name, int index, Cursor cursor) {
            if (index >= 0 && !cursor.isClosed() && !cursor.isNull(index)) {
                try {
                    // Any nonzero integer is stored as true.
                    put(name, cursor.getInt(index) != 0);
                } catch (JSONException e) {
                    Log.warn("Failed to put int " + name, e);
                }
            }
        }

        public void putString(String name, int index, Cursor cursor) {
            if (index >= 0 && !cursor.isClosed() && !cursor.isNull(index)) {
                try {
                    put(name, cursor.getString(index));
                } catch (JSONException e) {
                    Log.warn("Failed to put string " + name, e);
                }
            }
        }

        public void putDate(String name, int index, Cursor cursor) {
            if (index >= 0 && !cursor.isClosed() && !cursor.isNull(index)) {
                try {
                    // The column is treated as epoch milliseconds, and only the day is stored in
                    // yyyy-MM-dd form; zero or negative values add nothing.
                    long value = cursor.getLong(index);
                    if (value > 0) {
                        put(name, DATE_FORMAT.format(new Date(value)));
                    }
                } catch (Exception e) {
                    Log.warn("Failed to put date " + name, e);
                }
            }
        }
    }
}
