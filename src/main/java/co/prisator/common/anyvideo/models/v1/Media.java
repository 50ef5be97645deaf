/*
 * Holds one video record for a user account, stored as a database row through the ORMLite field
 * annotations, together with string constants naming its columns and the values its state,
 * upload-state, thumbnail-download-state and result fields take. Each of the two public
 * constructors sets a different starting state: one for a video ready to upload, one for an entry
 * known only by email and key that waits for a thumbnail download. Accessors and the mutating
 * methods are synchronized on the instance, so they share one lock. save writes the current fields
 * back through the application's media DAO, and delete sets a final state and result, removes the
 * row, then cancels any attached task and scheduled future. Fields without an annotation
 * (progress, task, future, transcode flag, deleted flag) live only in memory and return to their
 * defaults when a row is read back.
 */
package co.prisator.common.anyvideo.models.v1;

import co.prisator.common.anyvideo.AnyVideoApp;
import co.prisator.common.anyvideo.core.AnalyticsSession;
import co.prisator.common.anyvideo.core.Task;
import co.prisator.common.anyvideo.util.Logger;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ScheduledFuture;

@SuppressWarnings("UnusedDeclaration")
public class Media {
    private static final int RETRY_DELAY = 10 * 1000; // 10 seconds
    /**
     * These names match the annotated field names below; ORMLite uses a field's name as its column
     * name by default, so queries can refer to columns through these constants.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_EMAIL = "_email";
    public static final String COLUMN_KEY = "_key";
    public static final String COLUMN_TYPE = "_type";
    public static final String COLUMN_UPDATED = "_updated";
    public static final String COLUMN_ACCESS_LEVEL = "_accessLevel";
    public static final String COLUMN_DURATION = "_duration";
    public static final String COLUMN_WIDTH = "_width";
    public static final String COLUMN_HEIGHT = "_height";
    public static final String COLUMN_COMMENT_COUNT = "_commentCount";
    public static final String COLUMN_STATE = "_state";
    public static final String COLUMN_LOCAL_PATH = "_localPath";
    public static final String COLUMN_AWS_UPLOAD_ID = "_awsUploadID";
    public static final String COLUMN_UPLOAD_STATE = "_uploadState";
    public static final String COLUMN_DOWNLOAD_THUMB_STATE = "_downloadThumbState";
    public static final String COLUMN_RESULT = "_result";
    public static final String COLUMN_SHARE_URL = "_shareURL";

    /**
     * Values stored in _result; both constructors start at SUCCESS, and delete sets
     * UNRECOVERABLE_ERROR.
     */
    public static final String RESULT_SUCCESS = "SUCCESS";
    public static final String RESULT_CLIENT_ERROR = "CLIENT_ERROR";
    public static final String RESULT_SERVER_ERROR = "SERVER_ERROR";
    public static final String RESULT_DISK_SPACE_ERROR = "DISK_SPACE_ERROR";
    public static final String RESULT_UNRECOVERABLE_ERROR = "UNRECOVERABLE_ERROR";

    public static final String COLUMN_RECIPIENTS = "_recipients";

    /**
     * Values stored in _state; isLocalReady treats READY_TO_VIEW and READY_FOR_UPLOAD as the two
     * states that count as ready locally.
     */
    public static final String STATE_READY_TO_VIEW = "READY_TO_VIEW";
    public static final String STATE_READY_FOR_UPLOAD = "READY_FOR_UPLOAD";
    public static final String STATE_READY_FOR_VIDEO_DOWNLOAD = "READY_FOR_VIDEO_DOWNLOAD";
    public static final String STATE_READY_FOR_THUMB_DOWNLOAD = "READY_FOR_THUMB_DOWNLOAD";

    /**
     * Values stored in _uploadState; the full constructor starts at READY.
     */
    public static final String UPLOAD_STATE_STARTED = "STARTED";
    public static final String UPLOAD_STATE_READY = "READY";
    public static final String UPLOAD_STATE_VIDEO_UPLOAD = "VIDEO_UPLOAD";
    public static final String UPLOAD_STATE_THUMB_UPLOAD = "THUMB_UPLOAD";
    public static final String UPLOAD_STATE_ADD_MEDIA = "ADD_MEDIA";
    public static final String UPLOAD_STATE_COMPLETE = "COMPLETE";

    /**
     * Values stored in _downloadThumbState; the two-argument constructor starts at READY. The
     * strings READY and COMPLETE are also used by the upload-state constants, but the two sets
     * live in separate columns.
     */
    public static final String DOWNLOAD_THUMB_STATE_READY ="READY";
    public static final String DOWNLOAD_THUMB_STATE_CREATE_THUMB ="CREATE_THUMB";
    public static final String DOWNLOAD_THUMB_STATE_COMPLETE ="COMPLETE";

    // Primary identifier, built from email and key (see createID).
    @DatabaseField(id=true)
    private String _id;

    // User identifier
    @DatabaseField
    private String _email;

    // Key for the video within the user account
    @DatabaseField
    private String _key;

    @DatabaseField
    private String _type;

    @DatabaseField
    private String _accessLevel;

    @DatabaseField
    private long _duration;

    /**
     * Seconds since the epoch, not milliseconds: the two-argument constructor divides
     * currentTimeMillis by 1000 and getUpdatedDate multiplies by 1000.
     */
    @DatabaseField
    private long _updated;

    @DatabaseField
    private int _width;

    @DatabaseField
    private int _height;

    @DatabaseField
    private int _commentCount;

    @DatabaseField
    private String _shareURL;

    @DatabaseField
    private String _state;

    @DatabaseField
    private String _localPath;

    @DatabaseField
    private String _prepState;

    @DatabaseField
    private String _awsUploadID;

    @DatabaseField
    private String _uploadState;

    /**
     * Not persisted; both constructors set it to 0, and a row read back from the database also
     * starts at 0.
     */
    private int _percentageComplete;

    /**
     * Stored through Java serialization in a single column, because an array has no plain column
     * type.
     */
    @DatabaseField(dataType=DataType.SERIALIZABLE)
    private String[] _awsUploadETags;

    @DatabaseField
    private String _downloadThumbState;

    @DatabaseField
    private String _result;

    /**
     * In-memory handles to work running for this media; cancelTask cancels both and clears them.
     */
    private Task _task;

    private ScheduledFuture<?> _future;

    /**
     * Not persisted; only the full constructor sets it, so an instance read back from the database
     * reports false.
     */
    private boolean _transcodeNeeded;

    private boolean _deleted;

    /**
     * No-argument constructor for ORMLite, which creates the object and then fills the annotated
     * fields from the row.
     */
    private Media() {
    }

    /**
     * Starts a video in state READY_FOR_UPLOAD with upload state READY and result SUCCESS; the
     * share URL, upload ID, ETags and thumbnail state stay null.
     */
    public Media(String email,
                 String key,
                 String type,
                 String accessLevel,
                 long duration,
                 long updated,
                 int width,
                 int height,
                 int commentCount,
                 String localPath,
                 boolean transcodeNeeded) {
        _id = createID(email, key);
        _email = email;
        _key = key;
        _type = type;
        _accessLevel = accessLevel;
        _duration = duration;
        _updated = updated;
        _width = width;
        _height = height;
        _commentCount = commentCount;
        _localPath = localPath;
        _percentageComplete = 0;
        _state = STATE_READY_FOR_UPLOAD;
        _uploadState = UPLOAD_STATE_READY;
        _result = RESULT_SUCCESS;
        _transcodeNeeded = transcodeNeeded;
        _deleted = false;
    }

    /**
     * Only email and key are known here, so type and access level stay null and the size, duration
     * and comment count stay 0.
     */
    public Media(String email, String key) {
        _id = createID(email, key);
        _email = email;
        _key = key;
        _updated = System.currentTimeMillis() / 1000;
        _percentageComplete = 0;
        _state = STATE_READY_FOR_THUMB_DOWNLOAD;
        _downloadThumbState = DOWNLOAD_THUMB_STATE_READY;
        _result = RESULT_SUCCESS;
        _deleted = false;
    }

    public synchronized String getID() {
        return _id;
    }

    public synchronized String getEmail() {
        return _email;
    }

    public synchronized String getKey() {
        return _key;
    }

    public synchronized String getType() {
        return _type;
    }

    public synchronized String getAccessLevel() {
        return _accessLevel;
    }

    public synchronized long getDuration() {
        return _duration;
    }

    public synchronized long getUpdated() {
        return _updated;
    }

    public synchronized int getWidth() {
        return _width;
    }

    public synchronized void setWidth(int width) {
        _width = width;
    }

    public synchronized int getHeight() {
        return _height;
    }

    public synchronized void setHeight(int height) {
        _height = height;
    }

    public synchronized int getCommentCount() {
        return _commentCount;
    }

    public synchronized String getLocalPath() {
        return _localPath;
    }

    public synchronized String getAWSUploadID() {
        return _awsUploadID;
    }

    public synchronized void setAWSUploadID(String awsUploadID) {
        _awsUploadID = awsUploadID;
    }

    /**
     * Returns the field's own array, so a caller that writes into it changes this object's stored
     * ETags.
     */
    public synchronized String[] getAWSUploadETags() {
        return _awsUploadETags;
    }

    public synchronized void setAWSUploadETags(String[] awsUploadETags) {
        _awsUploadETags = awsUploadETags;
    }

    public synchronized String getState() {
        return _state;
    }

    public synchronized void setState(String state) {
        _state = state;
    }

    public synchronized String getPrepState() {
        return _prepState;
    }

    public synchronized void setPrepState(String prepState) {
        _prepState = prepState;
    }

    public synchronized String getUploadState() {
        return _uploadState;
    }

    public synchronized void setUploadState(String uploadState) {
        _uploadState = uploadState;
    }

    public synchronized String getDownloadThumbState() {
        return _downloadThumbState;
    }

    public synchronized void setDownloadThumbState(String downloadThumbState) {
        _downloadThumbState = downloadThumbState;
    }

    public synchronized String getResult() {
        return _result;
    }

    public synchronized void setResult(String result) {
        _result = result;
    }

    public synchronized String getShareURL() {
        return _shareURL;
    }

    public synchronized void setShareURL(String shareURL) {
        _shareURL = shareURL;
    }

    public synchronized int getPercentageComplete() {
        return _percentageComplete;
    }

    public synchronized boolean isTranscodeNeeded() {
        return _transcodeNeeded;
    }

    /**
     * Formats the time in the default locale and time zone as day, short month and year. For
     * example, _updated = 86400 becomes 86400000 ms, which prints "2 Jan 1970" in a UTC zone; the
     * multiplication is done in long, so it does not overflow.
     */
    public synchronized String getUpdatedDate() {
        Calendar callDuration = Calendar.getInstance();
        callDuration.setTime(new Date(_updated * 1000));

        return callDuration.get(Calendar.DAY_OF_MONTH) +
                " " +
                callDuration.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) +
                " " +
                callDuration.get(Calendar.YEAR);
    }

    /**
     * Needs _state to be non-null; both public constructors set it, but a row whose state column
     * is null would throw here.
     */
    public synchronized boolean isLocalReady() {
        return _state.equals(STATE_READY_TO_VIEW) ||
               _state.equals(STATE_READY_FOR_UPLOAD);
    }

    /**
     * Cancels the task first and then the future, then clears both, so a second call does nothing.
     */
    public synchronized void cancelTask() {
        if (_task != null) {
            _task.cancel();
        }

        if (_future != null) {
            // With true, a future that has already started has its thread interrupted.
            _future.cancel(true);
        }
        _future = null;
        _task = null;
    }

    /**
     * update(this) writes every annotated field to the row whose id equals _id; a SQLException is
     * only logged, so the caller gets no sign of failure.
     */
    public synchronized void save() {
        try {
            AnyVideoApp.getInstance().getDatabaseHelper().getMediaDao().update(this);
        } catch (SQLException e) {
            Logger.log("Media", "Failed to save media", e);
        }
    }

    /**
     * The in-memory state and result change before the row is removed, so other holders of this
     * object see READY_TO_VIEW with UNRECOVERABLE_ERROR even if the database delete fails.
     */
    public synchronized void delete() {
        _deleted = true;
        // The analytics cancellation event is sent only while the media is still in
        // READY_FOR_UPLOAD, and the check has to come before _state is overwritten below.
        if (_state.equals(STATE_READY_FOR_UPLOAD)) {
            AnalyticsSession.getInstance().onUploadCancelled();
        }

        _state = STATE_READY_TO_VIEW;
        _result = RESULT_UNRECOVERABLE_ERROR;

        try {
            AnyVideoApp.getInstance().getDatabaseHelper().getMediaDao().delete(this);
        } catch (SQLException e) {
            Logger.log("Media", "Failed to remove video from local db", e);
        }

        // Running work is cancelled last, while this method still holds the instance lock.
        cancelTask();
    }

    /**
     * Lists the identity and size fields only; state, path and upload fields are left out.
     */
    @Override
    public synchronized String toString() {
        return "id: " +
               _id +
               " email: " +
               _email +
               " key: " +
               _key +
               " type: " +
               _type +
               " accessLevel: " +
               _accessLevel +
               " duration: " +
               _duration +
               " updated: " +
               _updated +
               " width: " +
               _width +
               " height: " +
               _height +
               " commentCount: " +
               _commentCount;
    }

    /**
     * Static so the ID can be built for a lookup without an instance; a null email or key appears
     * as "null", for example "null+k1".
     */
    public static String createID(String email, String key) {
        return email + "+" + key;
    }
}
