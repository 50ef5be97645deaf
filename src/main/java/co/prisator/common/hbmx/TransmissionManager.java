/*
 * Connects the app's Message, Video and Conversation records to the native transmission manager.
 * It forwards upload and download requests to that manager and answers its callbacks by querying
 * and updating those records. The singleton registers itself as the callback target when it is
 * built. Upload state moves through READY, READY_TO_CONTINUE, COMPLETE and UNRECOVERABLE. These
 * states are set both here and in the shared sendPut helper, which performs the server put or
 * post. The native side asks for its next work item through the getEarliest and getMessageToUpload
 * callbacks. postMessageUpload increments a keep-alive count that onUploadComplete decrements.
 */
package co.prisator.common.hbmx;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import co.prisator.common.CommonApplication;
import co.prisator.common.errors.ConnectionErrorCode;
import co.prisator.common.features.FeatureManager;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.Message;
import co.prisator.common.models.Video;
import co.prisator.common.utils.DevUtils;
import co.prisator.hbmx.ErrorCode;
import co.prisator.hbmx.Status;
import co.prisator.hbmx.mp.ApplicationIntf;
import co.prisator.hbmx.mp.DownloadRequest;
import co.prisator.hbmx.mp.ReceiveScenario;
import co.prisator.hbmx.mp.TransmissionManagerIntf;
import co.prisator.hbmx.mp.TxCancelReason;
import co.prisator.hbmx.mp.TxManagerCallbackIntf;
import co.prisator.hbmx.mp.UploadNotifyIntf;
import co.prisator.hbmx.mp.UploadRequest;
import co.prisator.hbmx.mp.UploadService;
import co.prisator.hbmx.mp.UploadStatus;
import co.prisator.hbmx.mp.UploadUrls;
import co.prisator.hbmx.tasks.Task;
import co.prisator.hbmx.tasks.TaskObservable;
import co.prisator.hbmx.tasks.TaskResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransmissionManager implements TxManagerCallbackIntf {
    private static TransmissionManager _instance;

    final TransmissionManagerIntf _txManager;
    static final Logger Log = LoggerFactory.getLogger(TransmissionManager.class);

    public static synchronized TransmissionManager getInstance() {
        if (_instance == null) {
            _instance = new TransmissionManager();
        }
        return _instance;
    }

    /**
     * Private, so the only instance comes from getInstance, and the callback registration happens
     * once, when that instance is first built.
     */
    private TransmissionManager() {
        _txManager = ApplicationIntf.getTransmissionManager();
        _txManager.setCallbacks(this);
    }

    public void userNotified(final Message message,
                             final ReceiveScenario scenario) {
        _txManager.userNotified(message, scenario);
    }

    public void newTransmissionReceived(final Message message) {
        _txManager.newVideoAvailableForDownload(message.getConversation());
    }

    public void download(final Message message) {
        // A message without a video only logs a warning; otherwise the native manager gets an MP4
        // download request with a null second argument.
        if (message.getVideo() == null) {
            Log.warn("Download called for message with no video: " +
                    message.getXID());
            return;
        }

        DownloadRequest request = message.createMP4DownloadRequest();
        _txManager.download(request, null);
    }

    public void cancelOperationsForVideo(final String id,
                                         final TxCancelReason reason) {
        // A null id is rejected here with an exception instead of being passed to the native
        // manager.
        if (id == null) {
            throw new IllegalArgumentException("id is null");
        }
        _txManager.cancelOperationsForVideo(id, reason);
    }

    public void setActiveConversationID(final String _m_active_conversation_xid) {
        _txManager.setActiveConversationID(_m_active_conversation_xid);
    }

    public void resetUploads() {
        // Runs on a background Task. It unhides all messages, then moves every video still marked
        // UPLOADING to READY_TO_CONTINUE, awaiting each update before the next.
        new Task<Void>() {
            @Override
            public Void access() {
                Message.unhideAll();
                List<Video> stuckUploads = (List<Video>) (List)
                        Video.queryUploadsInState(
                                Video.VideoUploadState.UPLOADING
                        ).get();
                for (Video v : stuckUploads) {
                    v.setVideoUploadState(
                            Video.VideoUploadState.READY_TO_CONTINUE);
                    v.update().await();
                }
                return null;
            }
        }.submit();
    }

    public void uploadMessage(final Message message) {
        new Task<Void>() {
            @Override
            public Void access() {
                Video video = message.getVideo();
                if (video == null) {
                    Log.warn("Upload called for message with no video: " +
                            message.getXID());
                    return null;
                }

                // A video that already finished uploading keeps COMPLETE; any other state is reset
                // to READY before the request is queued, and that update is not awaited.
                if (video.getVideoUploadState() !=
                        Video.VideoUploadState.COMPLETE) {
                    video.setVideoUploadState(Video.VideoUploadState.READY);
                    video.update();
                }
                UploadRequest uploadRequest = message.createMP4UploadRequest();
                _txManager.uploadMessage(uploadRequest, null);
                return null;
            }
        }.submit();
    }

    /**
     * Uploads a video with no message to AZURE. Because sendPut receives a null message, it always
     * takes the video post branch. The returned observable finishes only after the native upload
     * reports completion, since the task thread blocks on a one-count latch.
     */
    public TaskObservable<Void> uploadVideo(final Video video) {
        return new Task<Void>() {
            @Override
            public Void access() {
                final CountDownLatch latch = new CountDownLatch(1);
                if (!sendPut(null, video, UploadService.AZURE)) {
                    Log.error("Failed to post video to server. Ignoring.");
                } else {
                    video.setVideoUploadState(Video.VideoUploadState.READY);
                    video.update();
                    UploadRequest uploadRequest = video.createMP4UploadRequest();
                    UploadUrls urls = video.getMP4UploadURLs();

                    _txManager.uploadVideo(
                            uploadRequest,
                            urls,
                            UploadService.AZURE,
                            null,
                            new UploadNotifyIntf() {
                                @Override
                                public void progress(int percent) {
                                }

                                @Override
                                public void complete(Status error) {
                                    // Only a null Status counts as success; on error the video
                                    // stays in READY and only the latch is released.
                                    if (error == null) {
                                        video.setVideoUploadState(
                                                Video.VideoUploadState.COMPLETE);
                                        video.update().await();
                                    }
                                    // Released on success and on error alike; without it
                                    // latch.await would never return.
                                    latch.countDown();
                                }
                            }
                    );

                    try {
                        latch.await();
                    } catch (InterruptedException e) {
                        Log.warn("Interrupted exception waiting for " +
                                "video upload " + video.getXID());
                    }
                }
                return null;
            }
        }.submit();
    }

    public void pauseForBackground() {
        _txManager.pauseForBackground();
    }

    @Override
    public void onDownloadStarted(DownloadRequest request) {
        return;
    }

    @Override
    public void onDownloadIsUploadComplete(DownloadRequest request) {
        return;
    }

    @Override
    public void onDownloadDidUpdateRecordDuration(final DownloadRequest request,
                                                  final double duration) {

        // Duration arrives in seconds and is stored in milliseconds, so 2.5 becomes 2500. The
        // lookup completes on the main thread, and a missing video is ignored.
        Video.queryByXid(request.getVideoID()).completeOnMain(
                new TaskResult<Video>() {
                    @Override
                    public void onResult(Video video) {
                        if (video != null) {
                            video.setDurationMs((long)(duration * 1000.0));
                            video.update();
                        }
                    }
                }
        );
    }

    @Override
    public void onDownloadComplete(final DownloadRequest request,
                                   final boolean prepped,
                                   final Status status) {
        final String videoId = request.getVideoID();
        Log.trace("Setting download state for " + videoId +
                " error: " + status +
                " prepped: " + prepped
        );

        Video.queryByXid(videoId).completeOnMain(
                new TaskResult<Video>() {
                    @Override
                    public void onResult(Video video) {
                        if (video != null) {
                            // A null status means success and marks the download COMPLETE. An
                            // error with prepped true records PREPPED, and an error without prep
                            // leaves the state unchanged.
                            if (status == null) {
                                video.setDownloadState(
                                        Video.VideoDownloadState.COMPLETE);
                                video.update();
                            } else if (prepped) {
                                video.setDownloadState(
                                        Video.VideoDownloadState.PREPPED);
                                video.update();
                            }
                        }
                    }
                }
        );
    }

    @Override
    public void onUploadProgress(final UploadRequest request,
                                 final int percent) {
        // Blocks on the query with get(), unlike the download callbacks, which complete on the
        // main thread.
        final Video video = Video.queryByXid(request.getVideoID()).get();
        if (video == null) {
            Log.warn("uploadProgress - video not found for " +
                    request.getVideoID());
        } else {
            // Scale to at most 95; 100 is set once the upload completes.
            int adjPercent = (int) ((float) percent * 0.95);

            // The int cast truncates, so 50 percent becomes 47 (from 47.5) and 100 becomes 95.
            video.setUploadProgress(adjPercent);
            video.update();
        }
    }

    @Override
    public void onUploadComplete(UploadRequest request, Status status) {
        // Matches the increment in postMessageUpload. It runs before the lookups, so the count
        // drops even when the video or message is gone.
        CommonApplication.getInstance().decrementKeepAliveCount();

        Video video = Video.queryByXid(request.getVideoID()).get();
        Message message =
                Message.queryByXid(request.getMessageID()).get();
        if (video == null || message == null) {
            return;
        }

        Log.trace(
                "Setting upload state to complete for " + video.getXID() + " "
                        + status);

        if (status != null) {
            // PROCESS_INTERRUPTED can be resumed unless forceHoldToRetry is set; every other
            // error, or any error while that flag is set, is UNRECOVERABLE.
            if (status.getCode() == ErrorCode.PROCESS_INTERRUPTED &&
                    !FeatureManager.forceHoldToRetry.get()) {
                video.setVideoUploadState(
                        Video.VideoUploadState.READY_TO_CONTINUE);
            } else {
                video.setVideoUploadState(
                        Video.VideoUploadState.UNRECOVERABLE);
            }
        } else if (video.getVideoUploadState() !=
                Video.VideoUploadState.UNRECOVERABLE) {
            // Reached only on success when the video is not already UNRECOVERABLE; for example, a
            // failed background Speedy put leaves UNRECOVERABLE in place. Progress then jumps from
            // at most 95 to 100.
            video.setVideoUploadState(Video.VideoUploadState.COMPLETE);
            video.setUploadProgress(100);
        }
        video.update().await();
    }

    @Override
    public DownloadRequest getEarliestUnwatchedVideoIfDownloadNeeded(
            final String conversationId) {
        // These lookups block on get(), so they must run off the main thread, and the assert
        // checks that.
        DevUtils.AssertNotMainThread();
        Conversation conversation =
                Conversation.queryByXid(conversationId).get();
        if (conversation == null) {
            return null;
        }

        Message message =
                conversation.queryEarliestUnviewedMessage().get();
        if (message == null) {
            return null;
        }

        Video video = message.getVideo();
        // A request is returned only when the earliest unviewed message has a video whose download
        // is not COMPLETE; null means nothing needs downloading.
        if (video != null && video.getVideoDownloadState() !=
                Video.VideoDownloadState.COMPLETE) {
            return message.createMP4DownloadRequest();
        } else {
            return null;
        }
    }

    @Override
    public DownloadRequest getEarliestUnwatchedVideoNeedingPrep(
            final String mId) {
        DevUtils.AssertNotMainThread();
        Conversation conversation =
                Conversation.queryByXid(mId).get();
        if (conversation == null) {
            return null;
        }

        Message message =
                conversation.queryEarliestUnviewedMessageNeedingPrep().get();
        return (message != null) ? message.createMP4DownloadRequest() : null;
    }

    @Override
    public DownloadRequest getEarliestUnwatchedVideoNeedingDownload(
            final String mId) {
        DevUtils.AssertNotMainThread();
        Conversation conversation =
                Conversation.queryByXid(mId).get();
        if (conversation == null) {
            return null;
        }

        Message message =
                conversation.queryEarliestUnviewedMessageNeedingDownload().get();
        return (message != null) ? message.createMP4DownloadRequest() : null;
    }

    @Override
    public UploadRequest getMessageToUpload(final String conversationId) {
        // Prefers the earliest pending upload in the given conversation. If the id is null or
        // unknown, or that conversation has nothing pending, it falls back to the earliest pending
        // upload across all conversations.
        if (conversationId != null) {
            Conversation conversation =
                    Conversation.queryByXid(conversationId).get();
            if (conversation != null) {
                Message message =
                        Conversation.queryEarliestMessageNeedingUpload(
                                conversation).get();
                if (message != null) {
                    return message.createMP4UploadRequest();
                }
            }
        }

        Message message =
                Conversation.queryEarliestMessageNeedingUpload().get();
        return (message != null) ? message.createMP4UploadRequest() : null;
    }

    @Override
    public UploadUrls postMessageUpload(final UploadRequest request,
                                        final UploadService uploadService) {
        Message message = Message.queryByXid(request.getMessageID()).get();
        // Every null return below gives the native manager no URLs for this request.
        if (message == null) {
            return null;
        }

        final Video video = message.getVideo();
        if (video == null) {
            Log.warn("Upload called for message with no video: " +
                    message.getXID());
            return null;
        }

        Conversation conversation = message.getConversation();
        // Messages in test bot conversations are never uploaded.
        if (conversation != null && conversation.isTestBot()) {
            Log.warn("Upload called for test bot message: " + message.getXID());
            return null;
        }

        // Marks the video resumable before the put; a failed put makes sendPut overwrite this with
        // READY_TO_CONTINUE or UNRECOVERABLE.
        video.setVideoUploadState(Video.VideoUploadState.READY_TO_CONTINUE);
        video.update();

        if (uploadService == UploadService.SPEEDY &&
                request.getStatus() == UploadStatus.NOT_STARTED) {
            // Speedy uploads send the put on a background task instead of
            // waiting for it here.
            final Message localMessage = message;
            // The put result is discarded, so URLs are returned even if the put later fails, and
            // such a failure shows only in the video's upload state.
            Task<Object> putTask = new Task<Object>("TransmissionManager sendPut") {
                @Override
                public Object access() {
                    sendPut(localMessage, video, UploadService.SPEEDY);
                    return null;
                }
            };
            putTask.submit();
        } else {
            // Other services, and Speedy requests already past NOT_STARTED, wait for the put and
            // return null if it fails.
            if (!sendPut(message, video, uploadService)) {
                return null;
            }
        }

        UploadUrls urls = video.getMP4UploadURLs();
        if (urls == null) {
            Log.warn("null txRequest for message " + message.getXID());
            return null;
        }

        // Counted only when URLs are actually returned, so each increment is paired with a later
        // onUploadComplete.
        CommonApplication.getInstance().incrementKeepAliveCount();
        return urls;
    }

    /**
     * Returns true only on SUCCESS. A message with a conversation is sent through message.put; a
     * null message, or one without a conversation, uses video.post instead. On failure,
     * CLIENT_ERROR, UNRECOVERABLE_ERROR or the forceHoldToRetry flag marks the video
     * UNRECOVERABLE, and any other code marks it READY_TO_CONTINUE. The update is awaited before
     * false is returned.
     */
    static boolean sendPut(final Message message,
                           final Video video,
                           final UploadService service) {
        Conversation conversation = (message != null) ?
                message.getConversation() : null;
        if (conversation != null) {
            ConnectionErrorCode put = message.put(service);

            if (put != ConnectionErrorCode.SUCCESS) {
                Log.info("message put failed for message: " + message.getXID() +
                        " video " + video.getXID());

                if (put == ConnectionErrorCode.CLIENT_ERROR ||
                        put == ConnectionErrorCode.UNRECOVERABLE_ERROR ||
                        FeatureManager.forceHoldToRetry.get()) {
                    video.setVideoUploadState(
                            Video.VideoUploadState.UNRECOVERABLE);
                } else {
                    video.setVideoUploadState(
                            Video.VideoUploadState.READY_TO_CONTINUE);
                }

                video.update().await();
                return false;
            }

            return true;
        } else {
            ConnectionErrorCode put = video.post(service);

            if (put != ConnectionErrorCode.SUCCESS) {
                // The message can be null on this branch, so the log checks it before reading its
                // id.
                Log.info("video post failed for message: " +
                        (message != null ? message.getXID() : null) +
                        " video " + video.getXID());

                if (put == ConnectionErrorCode.CLIENT_ERROR ||
                        put == ConnectionErrorCode.UNRECOVERABLE_ERROR ||
                        FeatureManager.forceHoldToRetry.get()) {
                    video.setVideoUploadState(
                            Video.VideoUploadState.UNRECOVERABLE);
                } else {
                    video.setVideoUploadState(
                            Video.VideoUploadState.READY_TO_CONTINUE);
                }

                video.update().await();
                return false;
            }

            return true;
        }
    }
}
