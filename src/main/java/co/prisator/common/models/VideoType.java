/*
 * Stores one row per video and type string, tracking whether that upload is complete, the
 * server-provided upload URL, and whether the completion PUT has succeeded. Callers normally use
 * queryOrCreateByVideoAndType, which looks the row up and on a miss creates it on a high-priority
 * task. updateWithSyncPayload changes the upload flag and URL from sync payloads, while put
 * reports completion to the server under a lock and saves the result. Equality and hashing use the
 * generated id.
 */
package co.prisator.common.models;

import co.prisator.common.RestApiCall;
import co.prisator.common.errors.ConnectionErrorCode;
import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.hbmx.tasks.PriorityQueueTask;
import co.prisator.hbmx.tasks.Task;
import co.prisator.hbmx.tasks.TaskObservable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(daoClass = CommonDao.class)
public class VideoType extends CommonDaoModel<VideoType, Integer> {

  static final Logger Log = LoggerFactory.getLogger(VideoType.class);

  /**
   * These must match the column names ORMLite generates: the plain _type field, and the foreign
   * _video field with ORMLite's _id suffix.
   */
  static final String COLUMN_TYPE = "_type";
  static final String COLUMN_VIDEO_ID = "_video_id";

  @DatabaseField(generatedId = true)
  private int _id;

  private final Object _putLock = new Object();

  @DatabaseField(foreign = true, foreignAutoRefresh = true)
  private volatile Video _video;

  @DatabaseField
  private volatile String _type;

  @DatabaseField
  volatile boolean _upload_complete;

  @DatabaseField
  volatile String _videoUploadURL;

  /**
   * Set once the completion PUT succeeds or the row was created as remote; put then returns
   * SUCCESS without contacting the server.
   */
  @DatabaseField
  private volatile boolean _put;

  @DatabaseField
  private volatile boolean _hydrated;

  @DatabaseField
  private boolean _ready_to_play;

  @SuppressWarnings("UnusedDeclaration")
  private VideoType() {
    // Required by ORMLite
  }

  /**
   * A remote row starts out complete and put, so for example createByVideoAndType(video, type,
   * true) yields a row whose put() sends no request.
   */
  private VideoType(Video video, String type, boolean remote) {
    _video = video;
    _type = type;
    if (remote) {
      _upload_complete = true;
      _put = true;
    }
    _hydrated = true;
  }

  private static TaskObservable<VideoType> create(final VideoType videoType) {
    return new PriorityQueueTask<VideoType>(PriorityQueueTask.HIGH_PRIORITY) {
      @Override
      public final VideoType access() {
        try {
          videoType.daoCreate();
        } catch (SQLException e) {
          throw new RuntimeException(e);
        }

        return videoType;
      }
    }.submit();
  }

  public int getID() {
    return _id;
  }

  public Video getVideo() {
    return _video;
  }

  public String getType() {
    return _type;
  }

  public boolean isUploadComplete() {
    return _upload_complete;
  }

  public void setUploadComplete(boolean uploadComplete) {
    _upload_complete = uploadComplete;
  }

  public String getVideoUploadURL() {
    return _videoUploadURL;
  }

  public void setVideoUploadURL(String videoUploadURL) {
    _videoUploadURL = videoUploadURL;
  }

  public boolean isPut() {
    return _put;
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
   * Matches rows on both the video's XID and the type string and returns the first; a SQL failure
   * is logged and yields null, which the find-or-create path treats as a miss and answers by
   * creating a row.
   */
  public static TaskObservable<VideoType> queryByVideoAndType(final Video video, final String type) {
    return new PriorityQueueTask<VideoType>(PriorityQueueTask.HIGH_PRIORITY) {
      @Override
      public final VideoType access() {
        try {
          QueryBuilder<VideoType, Integer> query = CommonDaoManager.getInstance().getVideoTypeDao().queryBuilder();
          Where where = query.where();
          where.and(where.eq(COLUMN_VIDEO_ID, video.getXID()), where.eq(COLUMN_TYPE, type));
          return query.queryForFirst();
        } catch (SQLException e) {
          Log.error("Failed to get video type", e);
          return null;
        }
      }
    }.submit();
  }

  public static TaskObservable<VideoType> createByVideoAndType(final Video video,
                                                               final String type,
                                                               final boolean remote) {
    return create(new VideoType(video, type, remote));
  }

  /**
   * The remote flag applies only when a row is created; an existing row keeps its stored flags, so
   * a row with _put false stays false even if remote is true here.
   */
  public static TaskObservable<VideoType> queryOrCreateByVideoAndType(final Video video,
                                                                      final String type,
                                                                      final boolean remote) {
    return new QueryOrCreateTask<VideoType>() {
      @Override
      public final VideoType query() {
        return VideoType.queryByVideoAndType(video, type).get();
      }

      @Override
      public final VideoType create() {
        return VideoType.createByVideoAndType(video, type, remote).get();
      }
    }.submit();
  }

  /**
   * Applies only the fields the payload contains that differ locally, and saves through update
   * only when something changed; it completes with this same instance.
   */
  TaskObservable<VideoType> updateWithSyncPayload(final JSONObject videoType,
                                                  final SyncPayloadType parentType) {
    return new Task<VideoType>() {
      @Override
      public VideoType access() {
        try {
          boolean changed = false;
          // The local flag is set to match the payload's "upload_complete" value when present.
          if (videoType.has("upload_complete")) {
            boolean uploadComplete = videoType.getBoolean("upload_complete");
            if (uploadComplete != _upload_complete) {
              setUploadComplete(uploadComplete);
              changed = true;
            }
          }

          if (videoType.has("video_upload_url")) {
            String videoUploadURL = videoType.getString("video_upload_url");
            // A null local URL never equals the payload string, so the first URL received counts
            // as a change.
            if (!videoUploadURL.equals(_videoUploadURL)) {
              setVideoUploadURL(videoUploadURL);
              changed = true;
            }
          }

          if (changed) {
            TaskObservable<VideoType> updateTask = update();
            // For SYNC_ALL and SYNC_ALL_INITIAL the save is submitted but not awaited, so this
            // task can finish before the row is written; other payload types wait for it.
            if (parentType != SyncPayloadType.SYNC_ALL && parentType != SyncPayloadType.SYNC_ALL_INITIAL) {
              updateTask.await();
            }
          }
        } catch (JSONException e) {
          Log.error("Failed to update video type", e);
          // A field present with an unreadable value, such as upload_complete holding something
          // getBoolean cannot read, is logged and rethrown unchecked.
          throw new RuntimeException(e);
        }

        return VideoType.this;
      }
    }.submit();
  }

  /**
   * Submit synchronous PUT request to server to mark the uploading of this video type as done
   * and update the local model object.
   *
   * @return SUCCESS on success, appropriate failure code otherwise
   */
  ConnectionErrorCode put() {
    // Holding the lock across the request makes a second caller wait, then see _put true and
    // return SUCCESS without another PUT; _video is read once so the null check and the request
    // use the same value.
    synchronized (_putLock) {
      Video video = _video;

      if (_put) {
        return ConnectionErrorCode.SUCCESS;
      }

      if (video == null) {
        return ConnectionErrorCode.UNRECOVERABLE_ERROR;
      }

      // The request body takes the shape video_types: {<type>: {upload_complete: true}}, keyed by
      // this row's type string.
      JSONObject videoTypes = new JSONObject();
      try {
        JSONObject videoType = new JSONObject();
        videoType.put("upload_complete", true);
        videoTypes.put(_type, videoType);
      } catch (JSONException e) {
        Log.error("Failed creating video type object", e);
      }

      RestApiCall putVideoTypeApiCall = new RestApiCall(RestApiCall.Method.PUT, video.getApiObjectPath());
      putVideoTypeApiCall.addBodyParam("video_types", videoTypes);
      ConnectionErrorCode error = putVideoTypeApiCall.executeSynchronous().getConnectionErrorCode();

      // Only a successful response sets both flags and waits for the local save; any other code
      // leaves the row unchanged and is returned as is, so a later call sends the PUT again.
      if (error == ConnectionErrorCode.SUCCESS) {
        _upload_complete = true;
        _put = true;
        update().await();
      }

      return error;
    }
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof VideoType && ((VideoType)o).getID() == this.getID();
  }

  @Override
  public int hashCode() {
    return getID();
  }

  @Override
  protected Dao<VideoType, Integer> getDao() {
    return CommonDaoManager.getInstance().getVideoTypeDao();
  }
}
