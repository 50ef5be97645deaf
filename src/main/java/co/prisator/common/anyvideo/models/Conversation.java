/*
 * Stores one conversation around a video as an ORMLite row and keeps the local table in step with
 * the server. Its constructors are private, so other classes obtain instances through the static
 * methods; each create variant inserts the row and returns it as read back by ID. createOrUpdate
 * fills a row from a server JSON object, rebuilds its member links and broadcasts an update, and
 * sync fetches conversations changed since the current user's sync timestamp and passes each one
 * to createOrUpdate. The video and creator getters reload full objects by ID from stored
 * references. delete removes the row, the video when no other conversation uses it, and the server
 * post when one was sent.
 */
package co.prisator.common.anyvideo.models;

import android.content.Intent;
import android.os.Bundle;

import co.prisator.common.anyvideo.AnyVideoApp;
import co.prisator.common.anyvideo.AppActions;
import co.prisator.common.anyvideo.Analytics;
import co.prisator.common.anyvideo.c.ApiRequest;
import co.prisator.common.anyvideo.d.BackgroundTask;
import co.prisator.common.anyvideo.f.IdGenerator;
import co.prisator.common.anyvideo.f.Logger;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Conversation {

    //private static initialization

    private final static String TAG = "Conversation";

    private final static int SYNC_LIMIT = 2;

    /**
     * Each constant must equal the column ORMLite derives from its field: plain fields keep the
     * field name, and foreign fields add "_id", so _video becomes "_video_id" and _creator becomes
     * "_creator_id".
     */
    public final static String COLUMN_ID = "_id";

    public final static String COLUMN_VIDEO_ID = "_video_id";

    public final static String COLUMN_CREATOR_ID = "_creator_id";

    public final static String COLUMN_CREATED_AT = "_createdAt";

    public final static String COLUMN_MODIFIED_AT = "_modifiedAt";

    public final static String COLUMN_SINGLE_CONVERSATION_FLAG = "_singleConversationFlag";

    public final static String COLUMN_VIEWED = "_viewed";

    public final static String COLUMN_READY_FOR_POST = "_readyForPost";

    public final static String COLUMN_POST_SENT = "_postSent";

    //instance initialization

    @DatabaseField(id = true)
    private final String _id;

    /**
     * ORMLite stores only the referenced ID for a foreign field, so after a query this object may
     * carry little more than its ID until the getters below reload it.
     */
    @DatabaseField(foreign = true)
    private volatile Video _video;

    @DatabaseField(foreign = true)
    private volatile User _creator;

    @DatabaseField
    private volatile String _shortCode;

    @DatabaseField
    private volatile String _shortURL;

    @DatabaseField
    private volatile long _createdAt;

    @DatabaseField
    private volatile long _modifiedAt;

    @DatabaseField
    private volatile boolean _singleConversationFlag;

    @DatabaseField
    private volatile boolean _readyForPost;

    @DatabaseField
    private volatile boolean _viewed;

    @DatabaseField
    private volatile boolean _postSent;

    //constructors

    private Conversation() {
        // ORMLite needs a no-argument constructor to build objects from query results.
        _id = IdGenerator.generate();
    }

    private Conversation(final Video video, final User creator) {
        _id = IdGenerator.generate();
        _video = video;
        _creator = creator;
        // A locally made conversation starts viewed and not ready to post, with both timestamps
        // set to the current time in milliseconds.
        _createdAt = Calendar.getInstance(Locale.getDefault()).getTimeInMillis();
        _modifiedAt = _createdAt;
        _readyForPost = false;
        _viewed = true;
    }

    private Conversation(final String conversationId) {
        // Built for an ID that came from elsewhere, so it is marked ready and already posted;
        // delete will therefore also remove its server post.
        _id = conversationId;
        _createdAt = Calendar.getInstance(Locale.getDefault()).getTimeInMillis();
        _modifiedAt = _createdAt;
        _readyForPost = true;
        _postSent = true;
    }

    //getters and setters

    public String getID()                            { return _id; }

    /**
     * Looks the video up again through Video.get by its ID rather than returning the stored
     * reference, which may hold only the ID; null when no video is set.
     */
    public synchronized Video getVideo()             { return (_video != null ? Video.get(_video.getID()) : null); }

    public synchronized void setVideo(final Video v) { _video = v; }

    /**
     * Same reload as getVideo, through User.get.
     */
    public synchronized User getCreator()            { return (_creator != null ? User.get(_creator.getID()) : null); }

    public synchronized void setCreator(final User u){ _creator = u; }

    public String getShortCode()                              { return _shortCode; }

    public void setShortCode(final String shortCode)          { _shortCode = shortCode; }

    public String getShortURL()                               { return _shortURL; }

    public void setShortURL(final String shortURL)            { _shortURL = shortURL; }

    public long getCreatedAt()                                { return _createdAt; }

    public void setCreatedAt(final long createdAt)            { _createdAt = createdAt; }

    public long getModifiedAt()                               { return _modifiedAt; }

    public void setModifiedAt(final long modifiedAt)          { _modifiedAt = modifiedAt; }

    public boolean getSingleConversationFlag()                      { return _singleConversationFlag; }

    public void setSingleConversationFlag(final boolean ssimStatus) { _singleConversationFlag = ssimStatus; }

    public boolean getReadyForPost()                           { return _readyForPost; }

    public void setReadyForPost(final boolean readyForPost)    { _readyForPost = readyForPost; }

    public boolean getPostSent()                               { return _postSent; }

    public void setPostSent(final boolean postSent)            { _postSent = postSent; }

    public boolean getViewed()                                 { return _viewed; }

    public void setViewed(final boolean viewed)                { _viewed = viewed; }

    //public save and delete

    public void save() {
        try {
            // update only rewrites an existing row, so a conversation that was never inserted
            // through create is not added here. Errors are logged, not thrown, so callers cannot
            // tell whether the write happened.
            AnyVideoApp.getInstance().getDatabaseHelper().getConversationDao().update(this);
        }
        catch (final SQLException se) {
            Logger.error(TAG, "Failed to update converstaion", se);
        }
    }

    public void saveAsynchronous() {
        // Runs the same update as save on a BackgroundTask so the caller does not block; fields
        // are written as they are when the task runs, not when this method is called.
        final BackgroundTask task = new BackgroundTask() {

            @Override
            protected void doInBackground() {
                try {
                    AnyVideoApp.getInstance().getDatabaseHelper().getConversationDao().update(Conversation.this);
                }
                catch (final SQLException se) {
                    Logger.error(TAG, "Failed to update converstaion", se);
                }
            }
        };
        task.execute();
    }

    public synchronized void delete() {
        Logger.error(TAG, "delete() called");

        final AnyVideoApp app = AnyVideoApp.getInstance();

        if (_video != null) {
            long count = 0;
            try {
                final QueryBuilder<Conversation,String> queryBuilder = AnyVideoApp.getInstance().getDatabaseHelper().getConversationDao().queryBuilder();
                queryBuilder.where().eq(COLUMN_VIDEO_ID, _video.getID());
                // If counting fails, count stays 0 and the video is kept.
                count = queryBuilder.countOf();
            }
            catch (final SQLException se) {
                Logger.error(TAG, "Unable to count conversations referencing video", se);
            }

            // Only destroy a video whose only conversation reference is this one
            if (count == 1) {
                // For example, two conversations sharing a video give a count of 2, so the video
                // survives and only this row goes.
                _video.delete();
            }

            _video = null;
        }

        try {
            app.getDatabaseHelper().getConversationDao().delete(this);
        }
        catch (final SQLException se) {
            Logger.error(TAG, "Failed to delete conversation", se);
            Analytics.track("DELETE_VIDEO_FAIL");
        }

        //delete the post if it was already sent
        if (_postSent) {
            // The server post is addressed under conversations/<id>/me, built from the API base
            // URL and this conversation's ID.
            final String url = app.getApiBaseUrl() + "conversations/" + this.getID() + "/me";
            Request.create(url, 4, null, null);
            app.setHasPostedVideo(false);
        }

        save();
    }

    // Conversation.xxx()

    public static synchronized Conversation get(final String id) {
        // Returns null both when no row has the ID and when the query fails.
        Conversation conversation = null;
        try {
            conversation = AnyVideoApp.getInstance().getDatabaseHelper().getConversationDao().queryForId(id);
        }
        catch (final SQLException se) {
            Logger.error(TAG, "Failed to get conversation", se);
        }
        return conversation;
    }

    public static synchronized Conversation getOrCreate(final String id) {
        final Conversation conversation = Conversation.get(id);
        if (conversation == null) {
            // Because this method is static synchronized, the lookup and the insert cannot
            // interleave with the other synchronized static methods here, so a second call with
            // the same ID returns the stored row.
            return create(id);
        }
        return conversation;
    }

    public static synchronized Conversation create(final String id) {
        return create(new Conversation(id));
    }

    public static synchronized Conversation create( final Video video, final User creator) {
        // The conversation is inserted before the video is updated, so the video points at a row
        // that exists; video must be non-null, since it is dereferenced afterwards.
        final Conversation conversation = create(new Conversation(video, creator));

        //set the new conversation as this video's creator conversation
        video.setCreatorConversation(conversation);
        video.save();
        return conversation;
    }

    public static synchronized Conversation createOrUpdate(final String id, final JSONObject jsonObject) {
        final AnyVideoApp app = AnyVideoApp.getInstance();

        try {
            // The JSON must hold a video object with video_id, a members array, created_at and
            // modified_at. A missing key throws JSONException, rethrown as RuntimeException after
            // the video and conversation rows may already have been created.
            final JSONObject videoJson = jsonObject.getJSONObject("video");
            final String videoID = videoJson.getString("video_id");
            final Video video = Video.getOrCreate(videoID);
            final Conversation conversation = Conversation.getOrCreate(id);
            conversation.setVideo(video);
            if (jsonObject.has("creator")) {
                final JSONObject creatorJson = jsonObject.getJSONObject("creator");
                final User creator = User.createOrUpdate(creatorJson.getString("user_id"), creatorJson);
                conversation.setCreator(creator);
                // A conversation the current user created counts as viewed; otherwise the stored
                // viewed flag is left as it was.
                if (creator.getID().equals(app.getCurrentUser().getID())) {
                    conversation.setViewed(true);
                }
            }

            // Runs before the members loop, which then adds one ConversationUser for each entry in
            // members.
            ConversationUser.removeUsers(conversation);

            final JSONArray membersJsonArray = jsonObject.getJSONArray("members");
            for (int j = 0; j < membersJsonArray.length(); ++j) {
                final JSONObject memberJson = membersJsonArray.getJSONObject(j);
                final String userID = memberJson.getString("user_id");
                final User user = User.createOrUpdate(userID, memberJson);
                ConversationUser.getOrCreate(conversation, user);
            }

            // short_code and short_url are optional; when a key is absent, the stored value is
            // kept.
            if (jsonObject.has("short_code")) {
                final String shortCode = jsonObject.getString("short_code");
                conversation.setShortCode(shortCode);
            }
            if (jsonObject.has("short_url")) {
                final String shortURL = jsonObject.getString("short_url");
                conversation.setShortURL(shortURL);
            }

            // The server gives us times in seconds. Convert to milliseconds here.
            conversation.setCreatedAt(jsonObject.getLong("created_at") * 1000);
            // The server gives us times in seconds. Convert to milliseconds here.
            conversation.setModifiedAt(jsonObject.getLong("modified_at") * 1000);

            // parseBoolean yields true only for the text "true", ignoring case, so any other
            // value, such as "1", yields false.
            final boolean singleConversationFlag = Boolean.parseBoolean(jsonObject.getString("single_conversation_flag"));
            conversation.setSingleConversationFlag(singleConversationFlag);

            // The row is written before the broadcast, so receivers that load the conversation by
            // ID get the new values.
            conversation.save();

            // Inform others that this conversation has been updated.
            final Intent conversationUpdated = new Intent(AppActions.ACTION_CONVERSATION_UPDATED);
            conversationUpdated.putExtra(AppActions.EXTRA_CONVERSATION_ID, conversation.getID());
            app.getAppActions().send(conversationUpdated);
            return conversation;
        }
        catch (final JSONException je) {
            Logger.error(TAG, "Failed to create conversation", je);
            throw new RuntimeException(je);
        }
    }

    public static synchronized void sync() {
        final AnyVideoApp app = AnyVideoApp.getInstance();
        // Without a logged-in user nothing is fetched and no synced broadcast is sent.
        if (!app.isLoggedIn()) {
            return;
        }
        final CurrentUser currentUser = app.getCurrentUser();
        int syncCount = 0;
        boolean done = false;
        for (; !done; ) {
            final String url = app.getApiBaseUrl()+"conversations";
            final ApiRequest request = new ApiRequest(url, 0);
            // Only changes since the stored timestamp are requested; the reply's timestamp
            // replaces it only after every conversation in the reply has been applied, so a
            // failure midway keeps the old timestamp.
            request.addParameter("since", currentUser.getSyncTimestamp());
            final Bundle response = request.execute();
            // A null response or a non-200 code returns early, without the
            // ACTION_CONVERSATIONS_SYNCED broadcast.
            if (response == null) {
                Logger.error(TAG, "conversations get failed");
                return;
            }
            final int code = response.getInt("CODE");
            if (code != 200) {
                Logger.error(TAG, "conversations get response code: ", code);
                return;
            }

            try {
                final String reply = response.getString("RESULT");
                final JSONObject jsonObject = JSONObjectInstrumentation.init(reply);

                final JSONArray jsonArray = jsonObject.getJSONArray("conversations");
                done = true; // assume we're done
                // done is already true, so the loop ends after the first reply that parses. Each
                // entry goes through createOrUpdate, which saves it and broadcasts its own update.
                for (int i = 0; i < jsonArray.length(); i++) {
                    final JSONObject jo = jsonArray.getJSONObject(i);
                    createOrUpdate(jo.getString("conversation_id"), jo);
                    syncCount++;
                }
                currentUser.setSyncTimestamp(jsonObject.getLong("timestamp"));
                currentUser.save();
            } catch (final JSONException je) {
                Logger.error(TAG, "Failed to sync conversation", je);
                throw new RuntimeException(je);
            }
        }
        // Sent once, after the stored sync timestamp has been updated.
        app.getAppActions().send(new Intent(AppActions.ACTION_CONVERSATIONS_SYNCED));
    }

    /**
     * Insert failures are only logged. The result is the row read back by ID, not the object
     * passed in, so a failed insert gives null unless a row with that ID already existed.
     */
    private static synchronized Conversation create(final Conversation conversation) {
        try {
            AnyVideoApp.getInstance().getDatabaseHelper().getConversationDao().create(conversation);
        }
        catch (final SQLException se) {
            Logger.error(TAG, "Failed to create conversation", se);
        }
        return Conversation.get(conversation.getID());
    }

}
