/*
 * Stand-in for the native core's transmission manager (TransmissionManagerIntf): uploads message videos and
 * invite videos, each after its thumbnail, to the upload URLs the service handed the app, and downloads message
 * videos from the service, through the app's HTTP connection (PlatformHttpConnection). One worker thread runs
 * the transfers in order; every callback to the app (TxManagerCallbackIntf, UploadNotifyIntf,
 * DownloadNotifyIntf) is made on it.
 * Transfers wait while the app has paused them (pauseForBackground, until it comes back to the foreground) or the
 * core has no green light yet, and an upload under way waits before its next step (the message's post, the
 * thumbnail, the video's bytes); the network coming back starts the uploads that waited for it.
 */
package co.prisator.standin.core;

import co.prisator.hbmx.ErrorCode;
import co.prisator.hbmx.HttpProgressIntf;
import co.prisator.hbmx.HttpResponse;
import co.prisator.hbmx.LogLevel;
import co.prisator.hbmx.PlatformHttpConnection;
import co.prisator.hbmx.Status;
import co.prisator.hbmx.TransmissionMeasurement;
import co.prisator.hbmx.mp.ConversationIntf;
import co.prisator.hbmx.mp.DownloadNotifyIntf;
import co.prisator.hbmx.mp.DownloadRequest;
import co.prisator.hbmx.mp.MessageIntf;
import co.prisator.hbmx.mp.ReceiveScenario;
import co.prisator.hbmx.mp.TransmissionManagerIntf;
import co.prisator.hbmx.mp.TransmissionSpeed;
import co.prisator.hbmx.mp.TxCancelReason;
import co.prisator.hbmx.mp.TxManagerCallbackIntf;
import co.prisator.hbmx.mp.UploadNotifyIntf;
import co.prisator.hbmx.mp.UploadRequest;
import co.prisator.hbmx.mp.UploadService;
import co.prisator.hbmx.mp.UploadUrls;
import co.prisator.standin.media.MessageFile;
import co.prisator.standin.media.ShadowVideoConverterIntf;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.DataFormatException;

import javax.imageio.ImageIO;

public final class TransmissionManagerStandIn extends TransmissionManagerIntf {
    /** How long an upload waits for a recording to be written, longer than any recording lasts. */
    static final long RECORDING_WAIT_MS = 10 * 60 * 1000;

    private final HbmxCore _core;
    private final ExecutorService _worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "hbmx-tx");
        t.setDaemon(true);
        return t;
    });
    private volatile TxManagerCallbackIntf _callbacks;
    private volatile String _activeConversation;
    private volatile TransmissionSpeed _throttle;
    private boolean _paused;
    private final List<Runnable> _waiting = new ArrayList<>();
    /** Message ids whose upload is under way or done: the app's queries return a message until it marks it. */
    private final Set<String> _uploads = Collections.synchronizedSet(new HashSet<>());
    private final Set<String> _downloads = Collections.synchronizedSet(new HashSet<>());
    private final Set<String> _cancelled = Collections.synchronizedSet(new HashSet<>());

    TransmissionManagerStandIn(HbmxCore core) {
        _core = core;
    }

    /** Drops the waiting transfers and what was sent or fetched for the previous Application. */
    synchronized void reset() {
        _paused = false;
        notifyAll();
        _waiting.clear();
        _uploads.clear();
        _downloads.clear();
        _cancelled.clear();
        _activeConversation = null;
    }

    private synchronized void submit(Runnable job) {
        if (_paused || !_core.greenLight) {
            _waiting.add(job);
            return;
        }
        _worker.submit(() -> {
            try {
                job.run();
            } catch (RuntimeException e) {
                _core.log(LogLevel.ERROR, "TransmissionManager.cpp", "transfer failed: " + e);
            }
        });
    }

    /** Runs the transfers that waited for the app's resume or the green light, then looks for pending uploads. */
    synchronized void resume() {
        _paused = false;
        notifyAll();
        if (!_core.greenLight) {
            return;
        }
        List<Runnable> jobs = new ArrayList<>(_waiting);
        _waiting.clear();
        for (Runnable job : jobs) {
            submit(job);
        }
        submit(this::nextUpload);
    }

    /** The network came back: the uploads that failed without it go on, unless the app has paused transfers. */
    synchronized void reconnected() {
        if (!_paused) {
            resume();
        }
    }

    /** Holds the upload under way before its next step while the app has paused transfers. */
    private synchronized void hold() {
        while (_paused) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Waits until every transfer queued so far has run (for tests and the start). */
    public void awaitIdle(long timeoutMs) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        _worker.submit(done::countDown);
        done.await(timeoutMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public void setCallbacks(TxManagerCallbackIntf callbacks) {
        _callbacks = callbacks;
    }

    @Override
    public void userNotified(MessageIntf msg, ReceiveScenario scenario) {
        _core.log(LogLevel.DBG, "TransmissionManager.cpp", "user notified of " + msg.getAttributes().getXid()
                + " by " + scenario);
    }

    @Override
    public void newVideoAvailableForDownload(ConversationIntf conv) {
        submit(() -> {
            String xid = conv.getAttributes().getXid();
            TxManagerCallbackIntf cb = _callbacks;
            while (cb != null) {
                DownloadRequest req = cb.getEarliestUnwatchedVideoNeedingDownload(xid);
                // A failed download waits for the next time the app asks, so the loop stops at it.
                if (req == null || !_downloads.add(req.getVideoID()) || fetch(req, null) != null) {
                    break;
                }
            }
        });
    }

    @Override
    public void download(DownloadRequest req, DownloadNotifyIntf callback) {
        // Asked for again (an archived message played from the archive): a cancel was of the earlier operations.
        _cancelled.remove(req.getVideoID());
        submit(() -> {
            fetch(req, callback);
        });
    }

    /** Downloads one video; null when it arrived, else what went wrong. */
    private Status fetch(DownloadRequest req, DownloadNotifyIntf notify) {
        TxManagerCallbackIntf cb = _callbacks;
        Status status;
        if (_cancelled.contains(req.getVideoID())) {
            status = HbmxCore.status(ErrorCode.PROCESS_INTERRUPTED, "cancelled");
        } else {
            if (cb != null) {
                cb.onDownloadStarted(req);
            }
            String url = req.getUrl() != null ? req.getUrl() : _core.restApi.videoUrlForVideoID(req.getVideoID());
            File file = new File(req.getPath());
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            // The bytes go to a part file that replaces the video's file once complete, so a video already
            // there stays whole while it is fetched again.
            File part = new File(req.getPath() + ".part");
            part.delete();
            HttpResponse r = _core.connection.isReachable()
                    ? new PlatformHttpConnection(url, _core.session()).downloadFile(part.getPath(), 0,
                            new HashMap<>(), HbmxCore.TIMEOUT_SECONDS, null)
                    : new HttpResponse(0, new HashMap<>(), new byte[0], 0,
                            HbmxCore.status(ErrorCode.NETWORK_NOT_AVAILABLE, "offline"));
            status = HbmxCore.statusOf(r);
            if (status == null) {
                try {
                    Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.ATOMIC_MOVE);
                } catch (IOException e) {
                    status = HbmxCore.status(ErrorCode.FILE_NOT_FOUND, e.toString());
                }
            }
            if (status != null) {
                part.delete();
                _downloads.remove(req.getVideoID());
            }
        }
        _core.log(LogLevel.INFO, "TransmissionManager.cpp", "download of " + req.getVideoID() + ": "
                + (status == null ? "complete" : status.getCode()));
        if (cb != null) {
            cb.onDownloadComplete(req, true, status);
        }
        if (notify != null) {
            notify.complete(status);
        }
        return status;
    }

    /** Waits until a message file still being recorded is written (the recorder starts its upload at once). */
    private static Status written(String path) {
        try {
            if (!MessageFile.awaitWritten(path, RECORDING_WAIT_MS)) {
                return HbmxCore.status(ErrorCode.TIMEOUT, "still being written: " + path);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return HbmxCore.status(ErrorCode.PROCESS_INTERRUPTED, path);
        }
        return null;
    }

    /** Sends a file to an upload URL, once it is written, reporting whole percents as its bytes go out. */
    private Status send(String path, String url, ProgressSink progress) {
        Status waited = written(path);
        if (waited != null) {
            return waited;
        }
        File file = new File(path);
        if (!file.isFile()) {
            return HbmxCore.status(ErrorCode.FILE_NOT_FOUND, path);
        }
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return HbmxCore.status(ErrorCode.FILE_NOT_FOUND, e.toString());
        }
        return put(url, bytes, "video/mp4", progress);
    }

    /**
     * Sends the video's thumbnail, made from its first frame (as the core made the app's), to the thumbnail upload
     * URL; a video without frames it can read has none.
     */
    private Status sendThumb(UploadUrls urls) {
        Status waited = written(urls.getPath());
        if (waited != null || urls.getThumbUrl() == null) {
            return waited;
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        try {
            BufferedImage frame = ShadowVideoConverterIntf.firstFrame(urls.getPath());
            if (frame == null) {
                return null;
            }
            ImageIO.write(frame, "jpg", jpeg);
        } catch (IOException | DataFormatException e) {
            _core.log(LogLevel.WARN, "TransmissionManager.cpp", "no thumbnail of " + urls.getPath() + ": " + e);
            return null;
        }
        return put(urls.getThumbUrl(), jpeg.toByteArray(), "image/jpeg", percent -> { });
    }

    private Status put(String url, byte[] bytes, String type, ProgressSink progress) {
        hold();
        if (!_core.connection.isReachable()) {
            return HbmxCore.status(ErrorCode.NETWORK_NOT_AVAILABLE, "offline");
        }
        AtomicReference<HttpResponse> result = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", type);
        new PlatformHttpConnection(url, _core.session()).executeAsyncRequest("PUT", headers, bytes,
                HbmxCore.TIMEOUT_SECONDS, new HttpProgressIntf() {
                    long sent;
                    int percent = -1;

                    @Override
                    public void dataAvailable(int n) {
                        sent += n;
                        int now = bytes.length == 0 ? 100 : (int) (sent * 100 / bytes.length);
                        if (now != percent) {
                            percent = now;
                            progress.at(now);
                        }
                    }

                    @Override
                    public void complete(HttpResponse response) {
                        result.set(response);
                        done.countDown();
                    }
                });
        try {
            if (!done.await(HbmxCore.TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                return HbmxCore.status(ErrorCode.TIMEOUT, url);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return HbmxCore.status(ErrorCode.PROCESS_INTERRUPTED, url);
        }
        return HbmxCore.statusOf(result.get());
    }

    interface ProgressSink {
        void at(int percent);
    }

    @Override
    public void uploadMessage(UploadRequest req, byte[] statusString) {
        if (!_uploads.add(req.getMessageID())) {
            return;
        }
        submit(() -> upload(req));
    }

    private void upload(UploadRequest req) {
        hold();
        TxManagerCallbackIntf cb = _callbacks;
        if (cb == null || _cancelled.contains(req.getVideoID())) {
            _uploads.remove(req.getMessageID());
            return;
        }
        // The app puts the message on the service and answers with the upload URLs, or null when it can't.
        UploadUrls urls = cb.postMessageUpload(req, UploadService.AZURE);
        if (urls == null) {
            _uploads.remove(req.getMessageID());
            return;
        }
        Status status = sendThumb(urls);
        if (status == null) {
            status = send(urls.getPath(), urls.getUrl(), percent -> cb.onUploadProgress(req, percent));
        }
        if (status != null && status.getCode() != ErrorCode.INVALID_REQUEST) {
            // Not lost: the app keeps the upload to continue it later.
            status = HbmxCore.status(ErrorCode.PROCESS_INTERRUPTED, status.getMessage());
            _uploads.remove(req.getMessageID());
        }
        _core.log(LogLevel.INFO, "TransmissionManager.cpp", "upload of " + req.getVideoID() + ": "
                + (status == null ? "complete" : status.getCode()));
        cb.onUploadComplete(req, status);
        if (status == null) {
            nextUpload();
        }
    }

    private void nextUpload() {
        TxManagerCallbackIntf cb = _callbacks;
        UploadRequest next = cb != null ? cb.getMessageToUpload(_activeConversation) : null;
        if (next != null && _uploads.add(next.getMessageID())) {
            submit(() -> upload(next));
        }
    }

    @Override
    public void uploadVideo(UploadRequest req, UploadUrls urls, UploadService pipeline, byte[] answerBytes,
                            UploadNotifyIntf callback) {
        submit(() -> {
            Status status = sendThumb(urls);
            callback.complete(status != null ? status : send(urls.getPath(), urls.getUrl(), callback::progress));
        });
    }

    @Override
    public synchronized void pauseForBackground() {
        _paused = true;
    }

    @Override
    public void cancelOperationsForVideo(String videoXid, TxCancelReason reason) {
        _cancelled.add(videoXid);
        _core.log(LogLevel.INFO, "TransmissionManager.cpp", "cancelled " + videoXid + ": " + reason);
    }

    @Override
    public void setTransmissionThrottle(TransmissionSpeed throttle) {
        _throttle = throttle;
    }

    /** The throttle the app last set. */
    public TransmissionSpeed throttle() {
        return _throttle;
    }

    @Override
    public TransmissionMeasurement measureTransmissionSpeed() {
        return null;
    }

    @Override
    public void setActiveConversationID(String activeConversationXid) {
        _activeConversation = activeConversationXid;
    }
}
