/*
 * Persists one video as an ORMLite row and moves it through a processing pipeline driven by its
 * `_state` column. A locally made video starts at thumbnail creation, then goes through video prep
 * and upload. A video known only by id starts at thumbnail download, then goes to video download.
 * `queueTask` maps the current `_state` to one task class and schedules it. `taskFinished` stores
 * the result and saves the row, and on success calls `queueTask` again for whatever state is
 * current at that moment. Start, progress and completion are broadcast with the video id, and once
 * a video is DELETED its saves, state changes and broadcasts are all suppressed.
 */
package co.prisator.common.anyvideo.models;

import android.content.Intent;

import co.prisator.common.anyvideo.AnyVideoApp;
import co.prisator.common.anyvideo.AppActions;
import co.prisator.common.anyvideo.R;
import co.prisator.common.anyvideo.listeners.TaskListener;
import co.prisator.common.anyvideo.listeners.TaskProgress;
import co.prisator.common.anyvideo.listeners.TaskResult;
import co.prisator.common.anyvideo.tasks.BackgroundTask;
import co.prisator.common.anyvideo.tasks.Task;
import co.prisator.common.anyvideo.tasks.ThumbCreateTask;
import co.prisator.common.anyvideo.tasks.ThumbDownloadTask;
import co.prisator.common.anyvideo.tasks.VideoDownloadTask;
import co.prisator.common.anyvideo.tasks.VideoPrepTask;
import co.prisator.common.anyvideo.tasks.VideoUploadTask;
import co.prisator.common.anyvideo.util.IdGenerator;
import co.prisator.common.anyvideo.util.Logger;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;

import org.json.JSONObject;

public class Video {
  /**
   * Per-stage states. Several stages share the literal strings "READY" and "COMPLETE", so a value
   * only has meaning inside the column it was read from.
   */
  public static final String VIDEO_PREP_STATE_READY = "READY";
  public static final String VIDEO_PREP_STATE_COMPLETE = "COMPLETE";
  public static final String VIDEO_UPLOAD_STATE_READY = "READY";
  public static final String VIDEO_UPLOAD_STATE_COMPLETE = "COMPLETE";
  public static final String VIDEO_UPLOAD_STATE_READY_TO_CONTINUE = "READY_TO_CONTINUE";
  public static final String VIDEO_UPLOAD_STATE_CREATE_CONVERSATION = "CREATE_CONVERSATION";
  public static final String VIDEO_UPLOAD_STATE_CONFIRM_UPLOAD = "COMFIRM_UPLOAD";
  public static final String THUMB_DOWNLOAD_STATE_READY = "READY";
  public static final String THUMB_DOWNLOAD_STATE_COMPLETE = "COMPLETE";
  public static final String THUMB_DOWNLOAD_STATE_CREATE_THUMB = "CREATE_THUMB";
  public static final String VIDEO_DOWNLOAD_STATE_READY = "READY";
  public static final String VIDEO_DOWNLOAD_STATE_COMPLETE = "COMPLETE";
  public static final String THUMB_CREATE_STATE_READY = "READY";
  public static final String THUMB_CREATE_STATE_COMPLETE = "COMPLETE";
  /**
   * Overall pipeline states kept in `_state`. Each READY_FOR_* value selects one task in
   * `queueTask`. READY_TO_VIEW means no task is left to run, and DELETED blocks `setState`, `save`
   * and every broadcast.
   */
  public static final String STATE_READY_FOR_THUMB_CREATE = "READY_FOR_THUMB_CREATE";
  public static final String STATE_READY_FOR_VIDEO_PREP = "READY_FOR_VIDEO_PREP";
  public static final String STATE_READY_FOR_VIDEO_UPLOAD = "READY_FOR_VIDEO_UPLOAD";
  public static final String STATE_READY_FOR_THUMB_DOWNLOAD = "READY_FOR_THUMB_DOWNLOAD";
  public static final String STATE_READY_FOR_VIDEO_DOWNLOAD = "READY_FOR_VIDEO_DOWNLOAD";
  public static final String STATE_READY_TO_VIEW = "READY_TO_VIEW";
  public static final String STATE_DELETED = "DELETED";
  /**
   * Outcome of the last task, kept in `_result`. UNRECOVERABLE_ERROR keeps the video out of both
   * `queueTask` and the `queueTasks` query; any other value leaves it eligible.
   */
  public static final String RESULT_SUCCESS = "SUCCESS";
  public static final String RESULT_SERVER_ERROR = "SERVER_ERROR";
  public static final String RESULT_CLIENT_ERROR = "CLIENT_ERROR";
  public static final String RESULT_UNRECOVERABLE_ERROR = "UNRECOVERABLE_ERROR";
  public static final String RESULT_WAITING_FOR_UPLOAD_READY = "RESULT_WAITING_FOR_UPLOAD_READY";
  public static final String RESULT_WAITING_FOR_TRANSCODE_READY = "RESULT_WAITING_FOR_TRANSCODE_READY";
  public static final String RESULT_WAITING_FOR_CONVERSATION_POST = "RESULT_WAITING_FOR_CONVERSATION_POST";
  /**
   * Column names used by the query builders. They equal the field names because ORMLite names
   * columns after fields by default, and it appends "_id" to foreign fields, hence
   * "_conversation_id".
   */
  public static final String COLUMN_ID = "_id";
  public static final String COLUMN_KEY = "_key";
  public static final String COLUMN_LOCAL_PATH = "_localPath";
  public static final String COLUMN_STATE = "_state";
  public static final String COLUMN_THUMB_CREATE_STATE = "_thumbCreateState";
  public static final String COLUMN_VIDEO_PREP_STATE = "_videoPrepState";
  public static final String COLUMN_VIDEO_UPLOAD_STATE = "_videoUploadState";
  public static final String COLUMN_THUMB_DOWNLOAD_STATE = "_thumbDownloadState";
  public static final String COLUMN_VIDEO_DOWNLOAD_STATE = "_videoDownloadState";
  public static final String COLUMN_RESULT = "_result";
  public static final String COLUMN_LOCAL_CREATED_AT = "_localCreatedAt";
  public static final String COLUMN_POST_SENT = "_postSent";
  public static final String COLUMN_FROM_RECORDER = "_fromRecorder";
  public static final String COLUMN_FRONT_CAMERA = "_frontCamera";
  public static final String COLUMN_READY_FOR_UPLOAD = "_readyForUpload";
  public static final String COLUMN_REMOTE_UPLOAD_KEY = "_remoteUploadKey";
  public static final String COLUMN_CONVERSATION_ID = "_conversation_id";
  public static final String COLUMN_IS_DIRECT_SEND = "_isDirectSend";
  public static final String COLUMN_READY_FOR_TRANSCODE = "_readyForTranscode";
  public static final String COLUMN_TRANSCODE_NEEDED = "_transcodeNeeded";
  public static final String COLUMN_WIDTH = "_width";
  public static final String COLUMN_HEIGHT = "_height";
  public static final String COLUMN_DURATION = "_duration";
  private static final String TAG = "Video";

  /**
   * Primary key, only ever assigned in constructors. Local videos get it from a random UUID,
   * existing remote ids are passed in as they are, and a given videoId is converted from its UUID
   * form.
   */
  @DatabaseField(id = true)
  private final String _id;
  @DatabaseField
  private final String _localPath;
  /**
   * Foreign reference. ORMLite loads only the referenced id into this object, which is why
   * `getCreatorConversation` fetches the full record again.
   */
  @DatabaseField(foreign = true)
  private volatile Conversation _conversation;

  @DatabaseField
  volatile String _state;

  @DatabaseField
  private volatile String _thumbCreateState;
  @DatabaseField
  private volatile String _videoPrepState;
  @DatabaseField
  private volatile String _videoUploadState;
  @DatabaseField
  private volatile String _thumbDownloadState;
  @DatabaseField
  private volatile String _videoDownloadState;
  @DatabaseField
  private volatile String _result;
  @DatabaseField
  private volatile long _localCreatedAt;
  @DatabaseField
  private volatile String _key;
  @DatabaseField
  private volatile String _shortCode;
  @DatabaseField
  private volatile String _shortURL;
  @DatabaseField
  private volatile boolean _postSent;
  @DatabaseField
  private volatile String _remoteUploadKey;
  @DatabaseField
  private volatile String _awsUploadID;
  /**
   * Stored as a serialized value, since ORMLite has no plain column type for a `String` array.
   */
  @DatabaseField(dataType = DataType.SERIALIZABLE)
  private volatile String[] _awsUploadETags;
  @DatabaseField
  private volatile boolean _fromRecorder;
  @DatabaseField
  private volatile boolean _frontCamera;
  @DatabaseField
  private volatile boolean _readyForUpload;
  @DatabaseField
  private volatile boolean _isDirectSend;
  @DatabaseField
  private volatile boolean _transcodeNeeded;
  @DatabaseField
  private volatile boolean _readyForTranscode;
  @DatabaseField
  private volatile int _width;
  @DatabaseField
  private volatile int _height;
  @DatabaseField
  private volatile long _duration;

  private volatile Task _task;
  private volatile ScheduledFuture<?> _future;
  private volatile String _taskName;
  volatile int _taskProgress;

  /**
   * Used by ORMLite to build an instance before it fills in the columns from a row.
   */
  private Video() {
    _id = null;
    _localPath = null;
  }

  private Video(String localPath, boolean fromRecorder, boolean frontCamera, boolean transcodeNeeded, int width, int height, long duration) {
    this(localPath, fromRecorder, frontCamera, transcodeNeeded, null, width, height, duration);
  }

  /**
   * Builds a record for a video that exists remotely: no local path, the post already counted as
   * sent, and the pipeline starting at thumbnail download. The key is the app key prefix, "/", and
   * the UUID recovered from the id, all sanitized.
   */
  private Video(String id) {
    _id = id;
    _localPath = null;
    _localCreatedAt = System.currentTimeMillis();
    _postSent = true;
    _state = STATE_READY_FOR_THUMB_DOWNLOAD;
    _thumbCreateState = THUMB_CREATE_STATE_READY;
    _videoPrepState = VIDEO_PREP_STATE_READY;
    _videoUploadState = VIDEO_UPLOAD_STATE_READY;
    _thumbDownloadState = THUMB_DOWNLOAD_STATE_READY;
    _videoDownloadState = VIDEO_DOWNLOAD_STATE_READY;
    _result = RESULT_SUCCESS;
    _key = AnyVideoApp.sanitize(AnyVideoApp.getInstance().getKeyPrefix() + "/" + IdGenerator.toUUID(_id).toString());
  }

  public String getID() {
    return _id;
  }

  public String getKey() {
    return _key;
  }

  public void setKey(String key) {
    _key = key;
  }

  public String getRemoteUploadKey() {
    return _remoteUploadKey;
  }

  public void setRemoteUploadKey(String remoteUploadKey) {
    _remoteUploadKey = remoteUploadKey;
  }

  public String getLocalPath() {
    return _localPath;
  }

  /**
   * Returns a fresh database copy looked up by the stored conversation's id, or null when no
   * creator conversation was set.
   */
  public synchronized Conversation getCreatorConversation() {
    return (_conversation != null) ? Conversation.get(_conversation.getID()) : null;
  }

  public synchronized void setCreatorConversation(Conversation conversation) {
    _conversation = conversation;
  }

  public String getState() {
    return _state;
  }

  /**
   * DELETED is terminal: once set, every later state change is ignored.
   */
  public synchronized void setState(String state) {
    if (!_state.equals(STATE_DELETED)) {
      _state = state;
    }
  }

  public String getThumbCreateState() {
    return _thumbCreateState;
  }

  public void setThumbCreateState(String thumbCreateState) {
    _thumbCreateState = thumbCreateState;
  }

  public String getVideoPrepState() {
    return _videoPrepState;
  }

  public void setVideoPrepState(String videoPrepState) {
    _videoPrepState = videoPrepState;
  }

  public String getVideoUploadState() {
    return _videoUploadState;
  }

  public void setVideoUploadState(String videoUploadState) {
    _videoUploadState = videoUploadState;
  }

  public String getThumbDownloadState() {
    return _thumbDownloadState;
  }

  public void setThumbDownloadState(String thumbDownloadState) {
    _thumbDownloadState = thumbDownloadState;
  }

  public String getVideoDownloadState() {
    return _videoDownloadState;
  }

  public void setVideoDownloadState(String videoDownloadState) {
    _videoDownloadState = videoDownloadState;
  }

  public String getResult() {
    return _result;
  }

  public void setResult(String result) {
    _result = result;
  }

  public int getWidth() {
    return _width;
  }

  public void setWidth(int width) {
    _width = width;
  }

  public int getHeight() {
    return _height;
  }

  public void setHeight(int height) {
    _height = height;
  }

  public long getLocalCreatedAt() {
    return _localCreatedAt;
  }

  public long getDuration() {
    return _duration;
  }

  public void setDuration(long duration) {
    _duration = duration;
  }

  public boolean getPostSent() {
    return _postSent;
  }

  public void setPostSent(boolean postSent) {
    _postSent = postSent;
  }

  public String getAWSUploadID() {
    return _awsUploadID;
  }

  public void setAWSUploadID(String awsUploadID) {
    _awsUploadID = awsUploadID;
  }

  public String[] getAWSUploadETags() {
    return _awsUploadETags;
  }

  public void setAWSUploadETags(String[] awsUploadETags) {
    _awsUploadETags = awsUploadETags;
  }

  public synchronized String getTaskName() {
    // Falls back to the localized "queued" label when no task has been scheduled on this instance
    // since it was loaded.
    return (_taskName != null) ? _taskName : AnyVideoApp.getInstance().getString(R.string.common_queued);
  }

  public int getTaskProgress() {
    return _taskProgress;
  }

  public boolean isTranscodeNeeded() {
    return _transcodeNeeded;
  }

  public boolean getReadyForTranscode() {
    return _readyForTranscode;
  }

  public void setReadyForTranscode(boolean readyForTranscode) {
    _readyForTranscode = readyForTranscode;
  }

  public boolean getReadyForUpload() {
    return _readyForUpload;
  }

  public void setReadyForUpload(boolean readyForUpload) {
    _readyForUpload = readyForUpload;
  }

  public boolean isFromRecorder() {
    return _fromRecorder;
  }

  public boolean isFrontCamera() {
    return _frontCamera;
  }

  public boolean isDirectSend() {
    return _isDirectSend;
  }

  public void setIsDirectSend(boolean isDirectSend) {
    _isDirectSend = isDirectSend;
  }

  /**
   * True both in the final state and while still waiting to upload. `isShareReady` below accepts
   * only the final state.
   */
  public boolean isLocalReady() {
    return _state.equals(STATE_READY_TO_VIEW) || _state.equals(STATE_READY_FOR_VIDEO_UPLOAD);
  }

  public boolean isShareReady() {
    return _state.equals(STATE_READY_TO_VIEW);
  }

  /**
   * Clearing `_task` before `queueTask` matters, because `queueTask` only schedules when `_task`
   * is null; otherwise a success would never start the next stage. For example, SUCCESS while in
   * READY_FOR_VIDEO_PREP schedules a `VideoPrepTask`. CLIENT_ERROR or SERVER_ERROR only relabel
   * the video as queued, and UNRECOVERABLE_ERROR labels it failed. Any other result, such as a
   * WAITING_* value, is saved and broadcast without touching the label. A deleted video ignores
   * the call entirely.
   */
  public synchronized void taskFinished(String result) {
    if (!_state.equals(STATE_DELETED)) {
      _result = result;
      _task = null;

      save();

      AnyVideoApp app = AnyVideoApp.getInstance();
      if (result.equals(RESULT_SUCCESS)) {
        if (_state.equals(STATE_READY_TO_VIEW)) {
          // set task name to ready
          _taskName = app.getString(R.string.common_ready);
        } else {
          // `queueTask` reads `_state` as it is now, so it chooses the task for whatever stage the
          // video is currently in.
          queueTask();
        }
      } else if (result.equals(RESULT_CLIENT_ERROR) || result.equals(RESULT_SERVER_ERROR)) {
        // Nothing is rescheduled here; the video stays eligible for a later `queueTasks` sweep
        // because its result is not unrecoverable.
        _taskName = app.getString(R.string.common_queued);
      } else if (result.equals(RESULT_UNRECOVERABLE_ERROR)) {
        _taskName = app.getString(R.string.common_failed);
      }

      // broadcast that the task has completed so that listeners can refresh
      sendVideoTaskCompleteBroadcast(result);
    }
  }

  /**
   * Marks the video deleted and removes its row, then announces the deletion and cancels any task.
   * It deletes the local files if no other row shares the key, and may send a remote delete
   * request.
   */
  public synchronized void delete() {
    Logger.log(TAG, "delete() called");
    AnyVideoApp app = AnyVideoApp.getInstance();
    // Setting DELETED first makes `save`, `setState`, `taskFinished` and the broadcasts no-ops for
    // any task still holding this instance.
    _state = STATE_DELETED;
    _result = RESULT_UNRECOVERABLE_ERROR;
    try {
      app.getDatabaseHelper().getVideoDao().delete(this);
    } catch (java.sql.SQLException e) {
      Logger.logError(TAG, "Failed to delete video", e);
    }

    Intent intent = new Intent(AppActions.ACTION_VIDEO_DELETED);
    app.getBroadcastManager().sendBroadcast(intent);


    // Runs after the row is already gone, so a cancelled task's callbacks find the video in the
    // DELETED state.
    cancelTask();

    File filesDir = app.getFilesDir();
    // Several rows can share one key. `getByKey` runs after this row is deleted, so it returns
    // non-null only when another video still uses the same key; in that case the .mp4 and .jpg
    // files are kept.
    if (_key != null && getByKey(_key) == null) {
      new File(filesDir, AnyVideoApp.sanitize(_key + ".mp4")).delete();
      new File(filesDir, AnyVideoApp.sanitize(_key + ".jpg")).delete();
    }

    Conversation creatorConversation = getCreatorConversation();
    if (creatorConversation != null) {
      User creator = creatorConversation.getCreator();
      // A remote request for this video id is sent only when this video's post went out, the
      // creator conversation's post has not, and the current user is that conversation's creator.
      // The pending-upload flag is then cleared.
      if (_postSent && !creatorConversation.getPostSent() && creator != null && creator.getID().equals(app.getCurrentUser().getID())) {
        Request.create(app.getApiBaseUrl() + "videos/" + _id, 4, null, null);
        app.setPendingUpload(false);
      }
    }
  }

  /**
   * Cancellation goes through `Task.cancel`. The future reference is simply dropped, and `_task`
   * is nulled so a later `queueTask` may schedule again.
   */
  public synchronized void cancelTask() {
    if (_task != null) {
      _task.cancel();
    }

    _future = null;
    _task = null;
  }

  // region database methods

  public synchronized void save() {
    // Skips the write for deleted videos, so a late save cannot act on a row that `delete` already
    // removed.
    if (!_state.equals(STATE_DELETED)) {
      try {
        AnyVideoApp.getInstance().getDatabaseHelper().getVideoDao().update(this);
      } catch (java.sql.SQLException e) {
        Logger.logError(TAG, "Failed to save video", e);
      }
    }
  }

  /**
   * Performs the same update as `save`, but on a background thread. It locks `Video.this` so the
   * write is serialized with the other synchronized methods. The DELETED check runs inside the
   * background body because `delete` may happen between scheduling and execution.
   */
  public synchronized void saveAsynchronous() {
    new BackgroundTask() {
      @Override
      protected void doInBackground() {
        synchronized (Video.this) {
          if (!_state.equals(STATE_DELETED)) {
            try {
              AnyVideoApp.getInstance().getDatabaseHelper().getVideoDao().update(Video.this);
            } catch (java.sql.SQLException e) {
              Logger.logError(TAG, "Failed to save video", e);
            }
          }
        }
      }
    }.execute();
  }

  /**
   * Records the task and its name before scheduling, so `getTaskName` reports it right away.
   * Progress updates are stored and rebroadcast; completion is handled through `taskFinished`, not
   * through this listener.
   */
  private synchronized void queueTask(Task task) {
    _task = task;

    _taskName = _task.getName();

    _task.setListener(new TaskListener() {
      @Override
      public void taskProgress(TaskProgress info) {
        // May run on whatever thread the task reports from. `_taskProgress` is volatile, so
        // `getTaskProgress` readers see the latest value.
        _taskProgress = info.getProgress();
        sendVideoTaskProgressBroadcast(_taskProgress);
      }

      @Override
      public void taskComplete(TaskResult result) {
      }
    });

    // A null future is treated as "not scheduled": no start broadcast is sent, and `_task` is
    // cleared so a later call can try again.
    _future = _task.schedule(0L);
    if (_future != null) {
      sendVideoTaskStartBroadcast(_task.getName());
    } else {
      _task = null;
    }
  }

  private synchronized void queueTask() {
    // Schedules only when no task is held on this instance, the video is neither finished nor
    // deleted, and its last result is not unrecoverable. A state with no branch below schedules
    // nothing.
    if (_task == null && !_state.equals(STATE_READY_TO_VIEW) && !_state.equals(STATE_DELETED) && !_result.equals(RESULT_UNRECOVERABLE_ERROR)) {
      // Each stage gets the file extensions it works on: ".jpg" for thumbnails, ".mp4" for video,
      // and both for the upload.
      if (_state.equals(STATE_READY_FOR_THUMB_CREATE)) {
        queueTask(new ThumbCreateTask(this, ".jpg"));
      } else if (_state.equals(STATE_READY_FOR_VIDEO_PREP)) {
        queueTask(new VideoPrepTask(this, ".mp4"));
      } else if (_state.equals(STATE_READY_FOR_VIDEO_UPLOAD)) {
        queueTask(new VideoUploadTask(this, ".jpg", ".mp4"));
      } else if (_state.equals(STATE_READY_FOR_THUMB_DOWNLOAD)) {
        queueTask(new ThumbDownloadTask(this, ".jpg"));
      } else if (_state.equals(STATE_READY_FOR_VIDEO_DOWNLOAD)) {
        queueTask(new VideoDownloadTask(this, ".mp4"));
      }
    }
  }

  /**
   * All three broadcast helpers do nothing once the video is deleted, so listeners never hear
   * about a removed video.
   */
  private void sendVideoTaskStartBroadcast(String taskName) {
    if (!_state.equals(STATE_DELETED)) {
      Intent intent = new Intent(AppActions.ACTION_VIDEO_TASK_START);
      intent.putExtra(AppActions.EXTRA_VIDEO_ID, _id);
      intent.putExtra(AppActions.EXTRA_TASK_NAME, taskName);
      AnyVideoApp.getInstance().getBroadcastManager().sendBroadcast(intent);
    }
  }

  final void sendVideoTaskProgressBroadcast(int progress) {
    if (!_state.equals(STATE_DELETED)) {
      Intent intent = new Intent(AppActions.ACTION_VIDEO_TASK_PROGRESS);
      intent.putExtra(AppActions.EXTRA_VIDEO_ID, _id);
      intent.putExtra(AppActions.EXTRA_PROGRESS, progress);
      AnyVideoApp.getInstance().getBroadcastManager().sendBroadcast(intent);
    }
  }

  private void sendVideoTaskCompleteBroadcast(String result) {
    if (!_state.equals(STATE_DELETED)) {
      Intent intent = new Intent(AppActions.ACTION_VIDEO_TASK_COMPLETE);
      intent.putExtra(AppActions.EXTRA_VIDEO_ID, _id);
      intent.putExtra(AppActions.EXTRA_RESULT, result);
      AnyVideoApp.getInstance().getBroadcastManager().sendBroadcast(intent);
    }
  }

  // endregion database methods

  // region static database methods

  public static synchronized Video get(String id) {
    Video video = null;
    try {
      video = AnyVideoApp.getInstance().getDatabaseHelper().getVideoDao().queryForId(id);
    } catch (java.sql.SQLException e) {
      Logger.logError(TAG, "Failed to get video", e);
    }

    return video;
  }

  /**
   * Returns the first matching row. Keys are not unique, as `delete` relies on.
   */
  public static synchronized Video getByKey(String key) {
    Video video = null;
    try {
      QueryBuilder<Video, String> queryBuilder = AnyVideoApp.getInstance().getDatabaseHelper().getVideoDao().queryBuilder();
      queryBuilder.where().eq(Video.COLUMN_KEY, key);
      video = queryBuilder.queryForFirst();
    } catch (java.sql.SQLException e) {
      Logger.logError(TAG, "Failed to get video by key", e);
    }

    return video;
  }

  public static synchronized Video getByLocalPath(String localPath) {
    Video video = null;
    try {
      QueryBuilder<Video, String> queryBuilder = AnyVideoApp.getInstance().getDatabaseHelper().getVideoDao().queryBuilder();
      queryBuilder.where().eq(Video.COLUMN_LOCAL_PATH, localPath);
      video = queryBuilder.queryForFirst();
    } catch (java.sql.SQLException e) {
      Logger.logError(TAG, "Failed to get video by local path", e);
    }

    return video;
  }

  /**
   * The class-level lock makes the lookup and the create a single step with respect to the other
   * static synchronized methods.
   */
  public static synchronized Video getOrCreate(String id) {
    Video video = get(id);
    if (video == null) {
      return create(id);
    } else {
      return video;
    }
  }



  /**
   * Passing a videoId marks the video ready to view with its post already sent. `UUID.fromString`
   * throws `IllegalArgumentException` if videoId is not a valid UUID string.
   */
  public static synchronized Video create(String localPath, boolean transcodeNeeded, String videoId, int width, int height, long duration) {
    return create(new Video(localPath, false, false, transcodeNeeded, videoId, width, height, duration));
  }

  public static synchronized Video create(String localPath, boolean fromRecorder, boolean frontCamera, boolean transcodeNeeded, int width, int height, long duration) {
    return create(new Video(localPath, fromRecorder, frontCamera, transcodeNeeded, width, height, duration));
  }

  public static synchronized Video create(String id) {
    return create(new Video(id));
  }

  public static synchronized Video createOrUpdate(String id, JSONObject videoJSON) {
    return getOrCreate(id);
  }

  /**
   * Two key forms exist. With a videoId the key is the prefix, "+", and the videoId, left
   * unsanitized. Without one, a random UUID yields the prefix, "/", and the UUID, sanitized. For
   * example, prefix "p" and videoId U give the key "p+U". `_postSent` stays false for new local
   * videos.
   */
  private Video(String localPath, boolean fromRecorder, boolean frontCamera, boolean transcodeNeeded, String videoId, int width, int height, long duration) {
    _localPath = localPath;
    _transcodeNeeded = transcodeNeeded;
    _fromRecorder = fromRecorder;
    _frontCamera = frontCamera;
    _width = width;
    _height = height;
    _duration = duration;
    _localCreatedAt = System.currentTimeMillis();
    _thumbCreateState = THUMB_CREATE_STATE_READY;
    _videoPrepState = VIDEO_PREP_STATE_READY;
    _videoUploadState = VIDEO_UPLOAD_STATE_READY;
    _thumbDownloadState = THUMB_DOWNLOAD_STATE_READY;
    _videoDownloadState = VIDEO_DOWNLOAD_STATE_READY;
    _result = RESULT_SUCCESS;

    AnyVideoApp app = AnyVideoApp.getInstance();

    if (videoId != null) {
      _state = STATE_READY_TO_VIEW;
      _id = IdGenerator.fromUUID(UUID.fromString(videoId));
      _key = app.getKeyPrefix() + "+" + videoId;
      _postSent = true;
    } else {
      _state = STATE_READY_FOR_THUMB_CREATE;
      UUID uuid = UUID.randomUUID();
      _id = IdGenerator.fromUUID(uuid);
      _key = AnyVideoApp.sanitize(app.getKeyPrefix() + "/" + uuid.toString());
    }
  }

  /**
   * Loads every row that is neither ready to view nor unrecoverably failed, newest first, and
   * calls `queueTask` on each returned instance. Deleted videos never appear here because `delete`
   * removes their rows.
   */
  public static synchronized void queueTasks() {
    try {
      QueryBuilder<Video, String> queryBuilder = AnyVideoApp.getInstance().getDatabaseHelper().getVideoDao().queryBuilder();
      Where<Video, String> where = queryBuilder.where();
      where.and(where.ne(COLUMN_STATE, STATE_READY_TO_VIEW), where.ne(COLUMN_RESULT, RESULT_UNRECOVERABLE_ERROR));
      queryBuilder.orderBy(COLUMN_LOCAL_CREATED_AT, false);

      for (Video video : queryBuilder.query()) {
        video.queueTask();
      }
    } catch (java.sql.SQLException e) {
      Logger.logError(TAG, "Failed to queue tasks", e);
    }
  }

  // endregion static database methods

  private static synchronized Video create(Video video) {
    try {
      AnyVideoApp.getInstance().getDatabaseHelper().getVideoDao().create(video);
    } catch (java.sql.SQLException e) {
      Logger.logError(TAG, "Failed to create video", e);
      e.printStackTrace();
    }

    return get(video.getID());
  }
}
