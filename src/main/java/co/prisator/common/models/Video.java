/*
 * Persists one video clip as an OrmLite row keyed by its XID and tracks its local file paths,
 * thumbnail flags, upload and download states and whether it has been posted to the server. Static
 * factories and queries wrap DAO work in submitted Task or PriorityQueueTask objects, and callers
 * block on the returned TaskObservable with get() or await(). A video built from a server XID
 * starts posted, with upload COMPLETE and download READY. A fresh one gets a random UUID key, with
 * upload NOT_READY and download COMPLETE. Deletion sets a soft flag that stops later unforced
 * saves, and files are removed afterwards. Static helpers also keep per-XID URL overrides in
 * preferences and rename or export mp4 files in app storage that no live row claims.
 */
package co.prisator.common.models;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import co.prisator.common.CommonApplication;
import co.prisator.common.EventBus;
import co.prisator.common.RestApiCall;
import co.prisator.common.errors.ConnectionErrorCode;
import co.prisator.common.hbmx.TransmissionManager;
import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.common.utils.DevUtils;
import co.prisator.common.utils.FileUtils;
import co.prisator.common.utils.MessengerUtils;
import co.prisator.common.utils.Preferences;
import co.prisator.hbmx.PlatformKeyValueStore;
import co.prisator.common.utils.XIDUtils;
import co.prisator.hbmx.mp.ApplicationIntf;
import co.prisator.hbmx.mp.TxCancelReason;
import co.prisator.hbmx.mp.UploadRequest;
import co.prisator.hbmx.mp.UploadService;
import co.prisator.hbmx.mp.UploadStatus;
import co.prisator.hbmx.mp.UploadUrls;
import co.prisator.hbmx.mp.VideoAttributes;
import co.prisator.hbmx.mp.VideoFields;
import co.prisator.hbmx.mp.VideoIntf;
import co.prisator.hbmx.tasks.PriorityQueueTask;
import co.prisator.hbmx.tasks.Task;
import co.prisator.hbmx.tasks.TaskObservable;
import co.prisator.hbmx.tasks.TaskResult;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The primary key is the XID string held in _id, and CommonDao is named as the DAO class that
 * OrmLite builds for this table.
 */
@DatabaseTable(daoClass = CommonDao.class)
public class Video extends CommonDaoModel<Video, String> implements VideoIntf {
    /**
     * The only video type that create() builds a VideoType for and that post() asks the server
     * for.
     */
    public static final String MP4_TYPE = "mp4";
    /**
     * These names are used as raw column names in query builders, so they must match the field
     * names, which OrmLite uses as column names when none is given.
     */
    static final String COLLECTION_VIDEO_TYPES = "_videoTypes";
    static final String COLUMN_VIDEO_UPLOAD_STATE = "_videoUploadState";
    static final String COLUMN_VIDEO_DOWNLOAD_STATE = "_videoDownloadState";
    static final String COLUMN_DELETED = "_deleted";

    /**
     * One of these two prefixes is chosen by build type in migrateAVKFiles and stripped from
     * matching file names.
     */
    private static final String AVK_PROD_FILE_PREFIX = "prod-user@sample.example+";
    private static final String AVK_DEV_FILE_PREFIX = "dev-user@sample.example+";
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, or 30 minutes; post() skips a new request while a posted
     * video's URL timestamp is younger than this.
     */
    private static final long UPLOAD_URL_EXPIRATION_TIME_MS = 30 * 60 * 1000;
    static final Logger Log = LoggerFactory.getLogger(Video.class);
    /**
     * Soft-delete flag, read and written from task threads; once true, the unforced daoUpdate()
     * writes nothing.
     */
    @DatabaseField
    volatile boolean _deleted;
    @DatabaseField
    private boolean _viewed;
    @DatabaseField
    private boolean _readyForUpload;
    @DatabaseField
    private boolean _headerUploaded;
    @DatabaseField
    private long _bytesUploaded;
    @DatabaseField
    private volatile long _duration;
    @DatabaseField
    private Orientation _orientation;
    @DatabaseField
    private boolean _readyForThumbDownload;
    @DatabaseField
    private boolean _readyForVideoDownload;
    @DatabaseField
    private boolean _transcodeNeeded;
    /**
     * Stored as one serialized blob column, so the whole list is rewritten on each save.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private LinkedList<String> _uploadBlockIDs;
    @DatabaseField
    private VideoPrepState _videoPrepState;
    @DatabaseField
    private ThumbDownloadState _thumbDownloadState;
    @DatabaseField
    private ThumbUploadState _thumbUploadState;
    @DatabaseField
    private volatile boolean _localThumbReady;
    @DatabaseField
    private volatile boolean _localAnimatedThumbReady;
    @DatabaseField
    private volatile boolean _frontCamera;
    /**
     * Filled from the thumbnail_upload_url key of a sync payload; a change also refreshes
     * _uploadURLCreatedAt.
     */
    @DatabaseField
    volatile String _thumbUploadURL;
    /**
     * Serializes post() so that only one POST for this video runs at a time.
     */
    private final Object _postLock = new Object();
    /**
     * Monitor that setVideoUploadState notifies when the state becomes COMPLETE.
     */
    private final Object _videoUploadCompleteLock = new Object();
    /**
     * Monitor that setDownloadState notifies on COMPLETE and that waitForVideoDownloadComplete
     * waits on.
     */
    private final Object _videoDownloadCompleteLock = new Object();
    /**
     * Guards the lazy fill of _localPath in getLocalPath.
     */
    private final Object _localPathLock = new Object();
    /**
     * Set by the constructor for new videos; rows loaded from the database keep their stored
     * value.
     */
    @DatabaseField
    private volatile long _localCreatedAt;
    @DatabaseField
    private long _videoBufferedAt;
    @DatabaseField
    private long _localViewedAt;
    /**
     * XID primary key; equals and hashCode also compare only this value.
     */
    @DatabaseField(id = true)
    private String _id;
    /**
     * String form of the UUID behind the XID; the base name for the video, thumbnail and animated
     * thumbnail files.
     */
    @DatabaseField
    private volatile String _key;
    @DatabaseField
    private volatile long _serverNotificationAt;
    @DatabaseField
    private volatile long _userPlayStartAt;
    /**
     * May be null on a loaded row; getLocalPath rebuilds it from _key when needed.
     */
    @DatabaseField
    private volatile String _localPath;
    @DatabaseField
    private volatile VideoUploadState _videoUploadState;
    @DatabaseField
    private volatile VideoDownloadState _videoDownloadState;
    @DatabaseField
    volatile boolean _posted;
    @DatabaseField
    private volatile int _uploadProgress;
    /**
     * VideoType rows whose _video field points here, loaded together with this row; getVideoType
     * scans it.
     */
    @ForeignCollectionField(eager = true, foreignFieldName = "_video")
    private volatile ForeignCollection<VideoType> _videoTypes;
    @DatabaseField
    private volatile boolean _fromRecorder;
    /**
     * Not a database field, so it resets to false whenever the video is loaded from the database.
     */
    private volatile boolean _playingFromFile;
    /**
     * Wall-clock milliseconds when the thumbnail upload URL last changed; it stays 0 until a
     * payload sets it, which makes post() treat the URL as expired.
     */
    @DatabaseField
    volatile long _uploadURLCreatedAt;
    @DatabaseField
    private volatile boolean _hydrated;

    // Don't use this directly, it is for OrmLite
    private Video() {
    }

    /**
     * Runs at high priority and, in order, waits for the mp4 VideoType to be created, inserts the
     * video row, assigns the empty foreign collection and adds the object to the cache. A
     * SQLException at any step is rethrown unchecked, so the caller's get() fails instead of
     * getting a half-made video.
     */
    private static TaskObservable<Video> create(final Video video) {
        return new PriorityQueueTask<Video>(PriorityQueueTask.HIGH_PRIORITY) {
            public final Video access() {
                try {
                    // The posted flag is passed on, so the type is true for server-known XIDs and
                    // false for a fresh recording.
                    VideoType.createByVideoAndType(video, MP4_TYPE, video.isPosted()).get();
                    video.daoCreate();
                    // Runs only after daoCreate, once the row exists.
                    video.daoAssignEmptyForeignCollection(Video.COLLECTION_VIDEO_TYPES);
                    video.addToObjectCache();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
                return video;
            }
        }.submit();
    }

    /**
     * A non-null XID means the server already knows the video, so it is marked posted, upload
     * COMPLETE and download READY. A null XID means a new local recording: a random UUID gives
     * both the key and the XID, upload starts NOT_READY and download is already COMPLETE because
     * the file is local.
     */
    private Video(String xid) {
        _localCreatedAt = System.currentTimeMillis();
        if (xid != null) {
            _id = xid;
            // The key is derived from the XID, so both branches keep XID and key in step.
            _key = XIDUtils.fromXID(xid).toString();
            _localPath = createLocalPath(_key);
            _videoUploadState = VideoUploadState.COMPLETE;
            _videoDownloadState = VideoDownloadState.READY;
            _posted = true;
        } else {
            UUID key = UUID.randomUUID();
            _id = XIDUtils.toXID(key);
            _key = key.toString();
            _localPath = createLocalPath(_key);
            _videoUploadState = VideoUploadState.NOT_READY;
            _videoDownloadState = VideoDownloadState.COMPLETE;
        }

        _hydrated = true;
    }

    public String getXID() {
        return _id;
    }

    public String getKey() {
        return _key;
    }

    /**
     * The null check and fill happen under _localPathLock, so concurrent callers build the path
     * once. The return reads the volatile field after the lock is released.
     */
    public String getLocalPath() {
        synchronized (_localPathLock) {
            if (_localPath == null) {
                _localPath = createLocalPath(_key);
            }
        }
        return _localPath;
    }

    /**
     * Builds an absolute path under the app files directory; for example, key "k1" gives
     * "<filesDir>/k1.mp4". The key is used as-is here, while the thumbnail paths pass their names
     * through FileUtils.getFilenameFromKey.
     */
    private static String createLocalPath(String key) {
        return CommonApplication.getEnvironment().getFilesDir().getAbsolutePath() +
                File.separator + key + ".mp4";
    }

    public VideoUploadState getVideoUploadState() {
        return _videoUploadState;
    }

    /**
     * The completion event is posted only on a change into COMPLETE from any other state, so
     * setting COMPLETE twice posts once. The event is posted before the field is written and
     * before waiters are woken.
     */
    public void setVideoUploadState(VideoUploadState videoUploadState) {
        if (_videoUploadState != VideoUploadState.COMPLETE &&
                videoUploadState == VideoUploadState.COMPLETE) {
            EventBus.getInstance().post(new VideoUploadCompleteEvent(this));
        }
        synchronized (_videoUploadCompleteLock) {
            _videoUploadState = videoUploadState;
            // Waiters on _videoUploadCompleteLock are woken only for COMPLETE; other states change
            // silently.
            if (videoUploadState == VideoUploadState.COMPLETE) {
                _videoUploadCompleteLock.notifyAll();
            }
        }
    }

    /**
     * Uses the same pair of states that queryCountNotFinishedUploading counts.
     */
    public boolean isUploadInProgress() {
        return _videoUploadState == VideoUploadState.READY ||
                _videoUploadState == VideoUploadState.READY_TO_CONTINUE;
    }

    public VideoDownloadState getVideoDownloadState() {
        return _videoDownloadState;
    }

    /**
     * Unlike setVideoUploadState, no event is posted here; only threads blocked in
     * waitForVideoDownloadComplete learn of completion.
     */
    public void setDownloadState(VideoDownloadState videoDownloadState) {
        synchronized (_videoDownloadCompleteLock) {
            _videoDownloadState = videoDownloadState;
            if (videoDownloadState == VideoDownloadState.COMPLETE) {
                _videoDownloadCompleteLock.notifyAll();
            }
        }
    }

    public long getDurationMs() {
        return _duration;
    }

    public void setDurationMs(long durationMs) {
        _duration = durationMs;
    }

    public long getLocalCreatedAtMs() {
        return _localCreatedAt;
    }

    public long getUserPlayStartAtMs() {
        return _userPlayStartAt;
    }

    public void setUserPlayStartAtMs(long userPlayStartAtMs) {
        this._userPlayStartAt = userPlayStartAtMs;
    }

    public boolean isPlayingFromFile() {
        return _playingFromFile;
    }

    public void setPlayingFromFile(boolean playingFromFile) {
        _playingFromFile = playingFromFile;
    }

    public boolean isPosted() {
        return _posted;
    }

    public boolean isDeleted() {
        return _deleted;
    }

    public int getUploadProgress() {
        return _uploadProgress;
    }

    /**
     * A percentage; createMP4UploadRequest treats any value above 0 as an upload already begun.
     */
    public void setUploadProgress(int percentComplete) {
        _uploadProgress = percentComplete;
    }

    public boolean isLocalThumbReady() {
        return _localThumbReady;
    }

    public void setLocalThumbReady(boolean localThumbReady) {
        _localThumbReady = localThumbReady;
    }

    public boolean isLocalAnimatedThumbReady() {
        return _localAnimatedThumbReady;
    }

    public void setLocalAnimatedThumbReady(boolean localAnimatedThumbReady) {
        _localAnimatedThumbReady = localAnimatedThumbReady;
    }

    public boolean isFrontCamera() {
        return _frontCamera;
    }

    public void setFrontCamera(boolean frontCamera) {
        _frontCamera = frontCamera;
    }

    public String getThumbUploadURL() {
        return _thumbUploadURL;
    }

    public void setThumbUploadURL(String thumbUploadURL) {
        _thumbUploadURL = thumbUploadURL;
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
     * Linear scan of the eager collection with a case-sensitive match; returns null when no type
     * matches.
     */
    public VideoType getVideoType(String videoTypeString) {
        for (VideoType vt : _videoTypes) {
            if (vt.getType().equals(videoTypeString)) {
                return vt;
            }
        }
        return null;
    }

    /**
     * Returns null both when no row has this XID and when the query throws, which is only logged.
     */
    public static TaskObservable<Video> queryByXid(final String xid) {
        return new Task<Video>() {
            @Override
            public Video access() {
                Video video = null;
                try {
                    video = CommonDaoManager.getInstance().getVideoDao().queryForId(xid);
                } catch (SQLException e) {
                    Log.error("Failed to get video", e);
                }
                return video;
            }
        }.submit();
    }

    /**
     * Builds a new local recording with a random key and persists it.
     */
    public static TaskObservable<Video> createEmpty() {
        return create(new Video(null));
    }

    /**
     * Builds a server-known video for the given XID and persists it without first checking for an
     * existing row.
     */
    static TaskObservable<Video> createByXid(final String xid) {
        return create(new Video(xid));
    }

    /**
     * Makes a new XID, persists it as a server-known video, then stores URL overrides so
     * getMP4VideoURL and getThumbURL return the given URLs. The nested get() holds this task's
     * thread until creation finishes, so the overrides are written only after the row exists.
     */
    public static TaskObservable<Video> createLocalFromUrl(final String videoUrl,
                                                           final String thumbUrl) {
        return new Task<Video>() {
            @Override
            public Video access() {
                String xid = XIDUtils.createXID();
                Video v = createByXid(xid).get();
                Video.addVideoUrlOverride(xid, videoUrl, thumbUrl);
                return v;
            }
        }.submit();
    }

    /**
     * Hands a lookup step and a create step for the same XID to QueryOrCreateTask.
     */
    public static TaskObservable<Video> queryOrCreateByXid(final String xid) {
        return new QueryOrCreateTask<Video>() {
            public Video query() {
                return queryByXid(xid).get();
            }

            public Video create() {
                return createByXid(xid).get();
            }
        }.submit();
    }

    /**
     * Finds or creates the video, then applies the payload and waits for it before returning.
     */
    static TaskObservable<Video> queryOrCreateBySyncPayload(final String xid,
                                                            final JSONObject obj,
                                                            final SyncPayloadType syncPayloadType) {
        return new Task<Video>() {
            @Override
            public Video access() {
                // Blocks until the row exists, so the payload is always applied to a persisted
                // video.
                Video v = queryOrCreateByXid(xid).get();
                return v.updateWithSyncPayload(obj, syncPayloadType).get();
            }
        }.submit();
    }

    /**
     * Soft-deleted rows are left out; a query failure is logged and gives an empty list.
     */
    public static TaskObservable<List<Video>> queryAll() {
        return new Task<List<Video>>() {
            @Override
            public List<Video> access() {
                List<Video> videos;
                try {
                    QueryBuilder<Video, String> qb = CommonDaoManager.getInstance()
                            .getVideoDao()
                            .queryBuilder();
                    qb.where().eq(COLUMN_DELETED, false);
                    videos = qb.query();
                } catch (SQLException e) {
                    Log.error("Failed to get all vidoes", e);
                    videos = Collections.emptyList();
                }
                return videos;
            }
        }.submit();
    }

    /**
     * Matches rows in exactly the given upload state that are not soft-deleted; gives an empty
     * list on failure.
     */
    public static TaskObservable<List<Video>> queryUploadsInState(final VideoUploadState state) {
        return new Task<List<Video>>() {
            @Override
            public List<Video> access() {
                List<Video> videos;
                try {
                    QueryBuilder<Video, String> qb = CommonDaoManager.getInstance()
                            .getVideoDao()
                            .queryBuilder();
                    Where<Video, String> w = qb.where();
                    w.and(w.eq(COLUMN_VIDEO_UPLOAD_STATE, state),
                            w.eq(COLUMN_DELETED, false));
                    videos = qb.query();
                } catch (SQLException e) {
                    Log.error("Failed to query uploads in state: " + state, e);
                    videos = Collections.emptyList();
                }
                return videos;
            }
        }.submit();
    }

    /**
     * Matches rows whose download state differs from the given one and that are not soft-deleted.
     */
    public static TaskObservable<List<Video>> queryDownloadsNotInState(final VideoDownloadState state) {
        return new Task<List<Video>>() {
            @Override
            public List<Video> access() {
                List<Video> videos;
                try {
                    QueryBuilder<Video, String> qb = CommonDaoManager.getInstance()
                            .getVideoDao()
                            .queryBuilder();
                    Where<Video, String> w = qb.where();
                    w.and(w.ne(COLUMN_VIDEO_DOWNLOAD_STATE, state),
                            w.eq(COLUMN_DELETED, false));
                    videos = qb.query();
                } catch (SQLException e) {
                    Log.error("Failed to query downloads not in state: " + state, e);
                    videos = Collections.emptyList();
                }
                return videos;
            }
        }.submit();
    }

    /**
     * Counts non-deleted rows in READY or READY_TO_CONTINUE; a failure is logged and gives 0.
     */
    public static TaskObservable<Long> queryCountNotFinishedUploading() {
        return new Task<Long>() {
            @Override
            public Long access() {
                long count = 0;
                try {
                    QueryBuilder<Video, String> qb = CommonDaoManager.getInstance()
                            .getVideoDao()
                            .queryBuilder();
                    Where<Video, String> w = qb.where();
                    w.and(w.or(w.eq(COLUMN_VIDEO_UPLOAD_STATE, VideoUploadState.READY),
                            w.eq(COLUMN_VIDEO_UPLOAD_STATE, VideoUploadState.READY_TO_CONTINUE)),
                            w.eq(COLUMN_DELETED, false));
                    count = qb.countOf();
                } catch (SQLException e) {
                    Log.error("Failed to query count of videos needing upload", e);
                }
                return count;
            }
        }.submit();
    }

    /**
     * Either URL may be null: the video URL when no mp4 VideoType exists, and the thumbnail URL
     * until a sync payload supplies it.
     */
    public UploadUrls getMP4UploadURLs() {
        String videoUploadUrlString = getMP4VideoUploadURL();
        String thumbUploadUrlString = getThumbUploadURL();
        final String localPath = getLocalPath();
        if (localPath == null) {
            Log.warn("createMP4UploadRequest - localPath is null");
            return null;
        }

        return new UploadUrls(localPath, videoUploadUrlString, thumbUploadUrlString);
    }

    /**
     * For example, state READY with progress 0 gives NOT_STARTED and false, and READY_TO_CONTINUE
     * at 40 percent gives RESUME and true. The second argument is always null.
     */
    public UploadRequest createMP4UploadRequest() {
        return new UploadRequest(
                this._id,
                null,
                toUploadStatus(_videoUploadState),
                _uploadProgress > 0);
    }

    /**
     * Runs at low priority and refuses when any non-deleted message still refers to this XID,
     * returning the video unchanged. Otherwise it sets the flag and saves with force. The
     * background step then removes files only if the flag is set, so an aborted delete keeps them.
     */
    public TaskObservable<Video> delete(final TxCancelReason cancelReason) {
        return new PriorityQueueTask<Video>(PriorityQueueTask.LOW_PRIORITY) {
            public Video access() {
                Log.info("video " + getXID() + " delete() called, post sent: " + _posted);
                // Blocks this queue thread on a separate count task.
                long messageCount = queryMessageCountForCleanup(Video.this).get();
                if (messageCount != 0) {
                    Log.info("video " + getXID() + " is still attached to " + messageCount + " messages, aborting delete!");
                    return Video.this;
                }
                _deleted = true;
                // Force is needed because the flag was just set, and an unforced save now writes
                // nothing.
                daoUpdate(true);
                return Video.this;
            }
        }.submit().completeInBackground(new TaskResult<Video>() {
            public void onResult(Video result) {
                // Reads the field rather than the result, which is this same object in both
                // outcomes.
                if (_deleted) {
                    deleteFiles(cancelReason);
                }
            }
        });
    }

    public TaskObservable<Video> delete() {
        return delete(TxCancelReason.USER_DELETE);
    }

    /**
     * Cancels transmission work for this XID with the given reason, then removes the video,
     * thumbnail and animated thumbnail files. Missing files are skipped, and the results of
     * File.delete are not checked.
     */
    public void deleteFiles(TxCancelReason cancelReason) {
        TransmissionManager.getInstance()
                .cancelOperationsForVideo(_id, cancelReason);
        File videoFile = new File(getLocalPath());
        if (videoFile.exists()) {
            videoFile.delete();
        }
        File thumbFile = new File(getThumbPath());
        if (thumbFile.exists()) {
            thumbFile.delete();
        }
        File animatedThumbFile = new File(getAnimatedThumbPath());
        if (animatedThumbFile.exists()) {
            animatedThumbFile.delete();
        }
    }

    @Override
    protected int daoUpdate() {
        // Every ordinary save goes through the deleted-check below.
        return daoUpdate(false);
    }

    // raw interface used for delete(...) operation that bypasses check to disallow mutation
    final int daoUpdate(boolean force) {
        // A deleted video is saved only when forced; otherwise 0 is returned as if no rows
        // changed.
        if (_deleted && !force) {
            return 0;
        }
        return super.daoUpdate();
    }

    /**
     * Relative REST path used by post(), for example "videos/" followed by the XID.
     */
    public String getApiObjectPath() {
        return "videos/" + this.getXID();
    }

    /**
     * Null when the video has no mp4 VideoType.
     */
    public String getMP4VideoUploadURL() {
        VideoType vt = getVideoType(MP4_TYPE);
        if (vt != null) {
            return vt.getVideoUploadURL();
        }
        return null;
    }

    /**
     * A stored override for this XID takes precedence over the REST API URL.
     */
    public String getMP4VideoURL() {
        final String unitTestUrlOverride = getMP4VideoOverrideURL();
        if (unitTestUrlOverride == null) {
            return ApplicationIntf.getRestApi().videoUrlForVideoID(getXID());
        } else {
            return unitTestUrlOverride;
        }
    }

    /**
     * Reads the override map that addVideoUrlOverride stores and returns this XID's entry, or
     * null.
     */
    public String getMP4VideoOverrideURL() {
        final PlatformKeyValueStore prefs = Preferences.getInstance();
        //noinspection unchecked
        HashMap<String, String> overrideMap =
                (HashMap<String, String>)prefs.getObject("VIDEO_DOWNLOAD_URL_OVERRIDES");
        if (overrideMap != null) {
            String s = overrideMap.get(getXID());
            if (s != null) {
                return s;
            }
        }
        return null;
    }

    /**
     * Checks in order: an override for this XID, then the local thumbnail as a file URI if it is
     * flagged ready and still on disk, then the server thumbnail URL only once the upload is
     * COMPLETE. For example, a flagged but removed local file with upload in UPLOADING gives null.
     */
    public String getThumbURL() {
        final PlatformKeyValueStore prefs = Preferences.getInstance();
        //noinspection unchecked
        HashMap<String, String> overrideMap =
                (HashMap<String, String>)prefs.getObject("THUMB_PATH_OVERRIDES");
        if (overrideMap != null) {
            String s = overrideMap.get(getXID());
            if (s != null) {
                return s;
            }
        }
        if (_localThumbReady) {
            File thumbFile = new File(getThumbPath());
            if (thumbFile.exists()) {
                return Uri.fromFile(thumbFile).toString();
            }
        }
        return _videoUploadState == VideoUploadState.COMPLETE ?
                ApplicationIntf.getRestApi().thumbUrlForVideoID(getXID()) : null;
    }

    /**
     * Only the local GIF is offered; there is no server fallback, so the result is null until the
     * file exists.
     */
    public String getAnimatedThumbURL() {
        if (_localAnimatedThumbReady) {
            File thumbFile = new File(getAnimatedThumbPath());
            if (thumbFile.exists()) {
                return Uri.fromFile(thumbFile).toString();
            }
        }
        return null;
    }

    /**
     * The key plus ".jpg" passes through FileUtils.getFilenameFromKey before it is joined to the
     * files directory.
     */
    public String getThumbPath() {
        final String thumbFilename = getKey() + ".jpg";
        final String encodedThumbFilename = FileUtils.getFilenameFromKey(thumbFilename);
        return CommonApplication.getEnvironment().getFilesDir() + File.separator + encodedThumbFilename;
    }

    /**
     * Same scheme as getThumbPath with a ".gif" name.
     */
    public String getAnimatedThumbPath() {
        final String thumbFilename = getKey() + ".gif";
        final String encodedThumbFilename = FileUtils.getFilenameFromKey(thumbFilename);
        return CommonApplication.getEnvironment().getFilesDir() + File.separator + encodedThumbFilename;
    }

    // True when the video's download URL is overridden with a fixed location
    public boolean isContentStatic() {
        final PlatformKeyValueStore prefs = Preferences.getInstance();
        //noinspection unchecked
        HashMap<String, String> overrideMap =
                (HashMap<String, String>)prefs.getObject("VIDEO_DOWNLOAD_URL_OVERRIDES");
        return overrideMap != null && overrideMap.get(getXID()) != null;
    }

    // Same as above but for the thumbnail path
    public boolean isThumbContentStatic() {
        // Reads the same map that getThumbURL checks first.
        final PlatformKeyValueStore prefs = Preferences.getInstance();
        //noinspection unchecked
        HashMap<String, String> overrideMap =
                (HashMap<String, String>)prefs.getObject("THUMB_PATH_OVERRIDES");
        return overrideMap != null && overrideMap.get(getXID()) != null;
    }

    /**
     * Only a changed thumbnail_upload_url marks the row for saving and restarts the URL age. For
     * SYNC_ALL and SYNC_ALL_INITIAL the save is started but not awaited; other payload types wait
     * for it. Each key under video_types then finds or creates that VideoType as posted and
     * applies its nested object, awaiting each one. A JSON error is logged and rethrown unchecked.
     */
    TaskObservable<Video> updateWithSyncPayload(final JSONObject obj,
                                                final SyncPayloadType syncPayloadType) {
        return new Task<Video>() {
            @Override
            public Video access() {
                try {
                    boolean needsUpdate = false;

                    if (obj.has("thumbnail_upload_url")) {
                        String thumbUploadUrl = obj.getString("thumbnail_upload_url");

                        // A null current URL never equals the new one, so the first URL always
                        // triggers a save.
                        if (!thumbUploadUrl.equals(_thumbUploadURL)) {
                            setThumbUploadURL(thumbUploadUrl);
                            _uploadURLCreatedAt = System.currentTimeMillis();
                            needsUpdate = true;
                        }
                    }

                    if (needsUpdate) {
                        TaskObservable<Video> task = update();
                        if (syncPayloadType != SyncPayloadType.SYNC_ALL &&
                                syncPayloadType != SyncPayloadType.SYNC_ALL_INITIAL) {
                            task.await();
                        }
                    }

                    if (obj.has("video_types")) {
                        JSONObject jsonVideoTypes = obj.getJSONObject("video_types");
                        JSONArray types = jsonVideoTypes.names();
                        for (int i = 0, length = types.length(); i < length; ++i) {
                            String type = types.getString(i);
                            VideoType vt = VideoType.queryOrCreateByVideoAndType(
                                    Video.this, type, true).get();
                            JSONObject jsonVideoType = jsonVideoTypes.getJSONObject(type);
                            // Awaited one at a time, so the types are updated in the key order of
                            // the names array.
                            vt.updateWithSyncPayload(jsonVideoType, syncPayloadType).await();
                        }
                    }
                } catch (JSONException e) {
                    Log.error("Failed to update video", e);
                    throw new RuntimeException(e);
                }
                return Video.this;
            }
        }.submit();
    }

    /**
     * Runs under _postLock. A deleted video gets CLIENT_ERROR. A posted video whose URL timestamp
     * is at most 30 minutes old gets SUCCESS with no request: posted 10 minutes ago returns at
     * once, while 31 minutes sends a new POST. On success the response is applied as a REQUEST
     * payload, the posted flag is set and the row is saved, all awaited before return. Any other
     * code is returned as-is with the flag unchanged.
     */
    public ConnectionErrorCode post(UploadService uploadService) {
        synchronized (_postLock) {
            if (_deleted) {
                return ConnectionErrorCode.CLIENT_ERROR;
            }
            // With _uploadURLCreatedAt still 0 the age equals the current time, so a posted video
            // with no recorded URL time posts again.
            long ageMs = System.currentTimeMillis() - _uploadURLCreatedAt;
            if (_posted && ageMs <= UPLOAD_URL_EXPIRATION_TIME_MS) {
                return ConnectionErrorCode.SUCCESS;
            }
            RestApiCall api = new RestApiCall(RestApiCall.Method.POST, getApiObjectPath());
            // SPEEDY sends "speedy"; any other service, null included, sends the other literal.
            api.addBodyParam("upload_service", (uploadService == UploadService.SPEEDY) ? "speedy" : "azure");
            JSONArray videoTypes = new JSONArray();
            videoTypes.put(MP4_TYPE);
            api.addBodyParam("video_types", videoTypes);
            RestApiCall.Response response = api.executeSynchronous();
            ConnectionErrorCode connectionErrorCode = response.getConnectionErrorCode();
            if (connectionErrorCode == ConnectionErrorCode.SUCCESS) {
                JSONObject obj = response.bodyAsJSONObject();
                // Awaited so the new upload URL and its timestamp are in place before the posted
                // flag is saved.
                updateWithSyncPayload(obj, SyncPayloadType.REQUEST).await();
                _posted = true;
                update().await();
                Log.info("Video posted " + _id);
                return ConnectionErrorCode.SUCCESS;
            }
            return connectionErrorCode;
        }
    }

    /**
     * Delegates to the VideoType of the named type and gives UNRECOVERABLE_ERROR when there is
     * none. It does not take _postLock.
     */
    public ConnectionErrorCode put(String type) {
        if (_deleted) {
            return ConnectionErrorCode.CLIENT_ERROR;
        }
        VideoType vt = getVideoType(type);
        return vt != null ? vt.put() : ConnectionErrorCode.UNRECOVERABLE_ERROR;
    }

    /**
     * Loops until the state is COMPLETE, so a spurious wakeup or a notify for another state waits
     * again. An interrupt is logged and the wait resumes, so only COMPLETE ends the call.
     */
    public void waitForVideoDownloadComplete() {
        synchronized (_videoDownloadCompleteLock) {
            while (_videoDownloadState != VideoDownloadState.COMPLETE) {
                try {
                    _videoDownloadCompleteLock.wait();
                } catch (InterruptedException e) {
                    Log.trace("_videoDownloadCompleteLock.wait() interrupted");
                }
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equality depends only on the XID, so two in-memory copies of the same row compare equal.
        if (o instanceof Video) {
            return ((Video) o).getXID().equals(getXID());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return getXID().hashCode();
    }

    @Override
    protected Dao<Video, String> getDao() {
        return CommonDaoManager.getInstance().getVideoDao();
    }

    public enum Orientation {
        UNKNOWN,
        LANDSCAPE,
        PORTRAIT,
        BOTH,
    }

    public enum VideoDownloadState {
        READY,
        COMPLETE,
        PREPPED
    }

    public enum ThumbDownloadState {
        READY,
        CREATE_THUMB,
        COMPLETE
    }

    /**
     * OrmLite stores enums by name by default, so renaming a constant would leave existing rows
     * unreadable.
     */
    public enum VideoUploadState {
        NOT_READY,
        READY,
        READY_TO_CONTINUE,
        COMPLETE,
        UNRECOVERABLE,
        UPLOADING
    }

    public enum VideoPrepState {
        READY,
        COMPLETE
    }

    public enum ThumbUploadState {
        READY,
        UPLOAD,
        COMPLETE,
        UNRECOVERABLE
    }

    /**
     * Posted by setVideoUploadState on the change into COMPLETE.
     */
    public static class VideoUploadCompleteEvent {
        private final Video _video;

        public VideoUploadCompleteEvent(Video video) {
            _video = video;
        }

        public Video getVideo() {
            return _video;
        }
    }

    @Override
    public VideoAttributes getAttributes() {
        // Carries only the XID.
        return new VideoAttributes(_id);
    }

    @Override
    public void commit(VideoAttributes videoAttributes, HashSet<VideoFields> updatedFields) {
        // No field can be committed; any non-empty set trips the assertion.
        DevUtils.Assert(updatedFields.size() == 0, "No committable fields");
    }

    /**
     * READY maps to NOT_STARTED and COMPLETE to VIDEO_COMPLETE; NOT_READY, UPLOADING,
     * READY_TO_CONTINUE, UNRECOVERABLE and any other value map to RESUME.
     */
    public static UploadStatus toUploadStatus(VideoUploadState uploadState) {
        switch (uploadState) {
            case UNRECOVERABLE:
            case UPLOADING:
            case READY_TO_CONTINUE:
                return UploadStatus.RESUME;
            case READY:
                return UploadStatus.NOT_STARTED;
            case COMPLETE:
                return UploadStatus.VIDEO_COMPLETE;
            case NOT_READY:
            default:
                return UploadStatus.RESUME;
        }
    }

    /**
     * The class lock serializes the read, update and write of each preferences map among callers
     * of this method. A null URL leaves its map untouched, and a second call for the same XID
     * replaces the earlier entry.
     */
    public static synchronized void addVideoUrlOverride(String xid, String videoUrl,
                                                        String thumbUrl) {
        if (videoUrl != null) {
            final PlatformKeyValueStore prefs = Preferences.getInstance();
            //noinspection unchecked
            HashMap<String, String> overrideMap = (HashMap<String, String>)prefs
                    .getObject("VIDEO_DOWNLOAD_URL_OVERRIDES");
            if (overrideMap == null) {
                overrideMap = new HashMap<String, String>();
            }
            overrideMap.put(xid, videoUrl);
            prefs.setObject("VIDEO_DOWNLOAD_URL_OVERRIDES", overrideMap);
        }
        if (thumbUrl != null) {
            final PlatformKeyValueStore prefs = Preferences.getInstance();
            //noinspection unchecked
            HashMap<String, String> overrideMap = (HashMap<String, String>)prefs
                    .getObject("THUMB_PATH_OVERRIDES");
            if (overrideMap == null) {
                overrideMap = new HashMap<String, String>();
            }
            overrideMap.put(xid, thumbUrl);
            prefs.setObject("THUMB_PATH_OVERRIDES", overrideMap);
        }
    }

    /**
     * Renames each file in the app files directory that starts with the build-specific prefix by
     * dropping that prefix, so "<prefix>abc.mp4" becomes "abc.mp4". The rename result is not
     * checked, and the trace is logged either way.
     */
    public static synchronized void migrateAVKFiles() {
        final String prefix =
                CommonApplication.getEnvironment().isReleaseBuild() ? AVK_PROD_FILE_PREFIX : AVK_DEV_FILE_PREFIX;
        File dir = CommonApplication.getInstance().getFilesDir();

        File[] avkFiles = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String s) {
                return s.startsWith(prefix);
            }
        });

        for (File from : avkFiles) {
            String newFileName = from.getName().substring(prefix.length());
            File to = new File(dir, newFileName);
            from.renameTo(to);
            Log.trace("Migrated AVK file: " + from.getName() + " to: " + to.getName());
        }
    }

    /**
     * Gets the running total after each exported file: 1, then 2, and so on.
     */
    public interface VideoExportProgressCallback {
        void videoExported(int exportCount);
    }

    /**
     * Must run off the main thread. It renames prefixed files first so they are matched by their
     * new names. It then collects the expected mp4 names of every non-deleted video, so files of
     * soft-deleted videos count as orphans. Each unclaimed mp4 in the files directory is copied to
     * the public Movies directory, registered with the media store, and then its same-named
     * thumbnail and the source are deleted. Returns how many files were exported.
     */
    public static synchronized int exportOrphanedVideos(VideoExportProgressCallback progressCallback) {
        DevUtils.AssertNotMainThread();
        migrateAVKFiles();
        HashSet<String> knownFiles = new HashSet<String>();

        for (Video v : queryAll().get()) {
            // Uses the same name encoding as the thumbnail paths, applied to the key plus ".mp4".
            knownFiles.add(FileUtils.getFilenameFromKey(v.getKey() + ".mp4"));
        }

        File destDir = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        destDir.mkdirs();

        File dir = CommonApplication.getInstance().getFilesDir();
        File[] orphanFiles = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String s) {
                return s.endsWith(".mp4") && !knownFiles.contains(s);
            }
        });

        System.err.println("found: " + orphanFiles.length);
        int exportCount = 0;

        for (File from : orphanFiles) {
            // Year-month-day_hour-minute-second_millis from the file's last-modified time, where
            // kk is the hour from 1 to 24.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_kk-mm-ss_SSS",
                    Locale.getDefault());
            String baseFileName = dateFormat.format(new Date(from.lastModified()));
            String newabFileName = baseFileName + ".mp4";
            File dest = new File(destDir, newabFileName);

            // On a name clash it tries base~1.mp4, base~2.mp4 and so on until it finds a free
            // name.
            int i = 0;
            while (dest.exists()) {
                ++i;
                String newFileName = baseFileName + "~" + i + ".mp4";
                dest = new File(destDir, newFileName);
            }

            // Only a successful copy leads to registration and deletion; on failure the source
            // stays and is not counted.
            if (FileUtils.copyFile(from, dest)) {
                ContentValues content = new ContentValues();
                content.put(MediaStore.Video.VideoColumns.DATA, dest.getAbsolutePath());
                CommonApplication app = CommonApplication.getInstance();
                app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);
                MessengerUtils.updateMediaLibrary(app, dest);

                String filename = from.getName();
                // Replaces the four-character ".mp4" ending, so "abc.mp4" gives the thumbnail name
                // "abc.jpg" in the same directory.
                String thumbFileName = filename.substring(0, filename.length() - 4) + ".jpg";
                File thumbFile = new File(dir, thumbFileName);

                if (thumbFile.exists()) {
                    thumbFile.delete();
                }
                from.delete();
                ++exportCount;
                if (progressCallback != null) {
                    progressCallback.videoExported(exportCount);
                }
                Log.info("Exported: " + from + " to: " + dest);
            }
        }
        return exportCount;
    }

    /**
     * Counts non-deleted messages whose _video_id column equals this XID. A query failure is
     * logged and gives 0, which lets delete() go ahead.
     */
    static TaskObservable<Long> queryMessageCountForCleanup(final Video video) {
        return new Task<Long>() {
            @Override
            public Long access() {
                long count = 0;
                try {
                    QueryBuilder<Message, String> qb = CommonDaoManager.getInstance()
                            .getMessageDao()
                            .queryBuilder();
                    Where<Message, String> w = qb.where();
                    w.and(w.eq("_video_id", video.getXID()),
                                w.eq("_deleted", false));

                    count = qb.countOf();
                } catch (SQLException e) {
                    Video.Log.error("Failed to get message count for video", e);
                }
                return count;
            }
        }.submit();
    }
}
