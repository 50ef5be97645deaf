/*
 * Drives video recording from the main thread and runs all session work on one serial task queue.
 * Results go back to a listener on the UI thread. init creates a RecordingSession on the queue,
 * and every stop creates a fresh one, so a session is normally ready for the next startRecording.
 * startRecording configures and starts the session, then schedules a quarter-second progress
 * timer. Each timer tick hops back onto the queue, reports elapsed time and calls stop once a
 * nonzero limit is passed. release queues a stop, frees the session on the queue, blocks until
 * that finishes, then shuts the queue down.
 */
package co.prisator.common.video.recorder;

import android.media.MediaFormat;

import co.prisator.common.CommonApplication;
import co.prisator.common.errors.VideoRecordError;
import co.prisator.common.utils.ActivityUtils;
import co.prisator.common.utils.DevUtils;
import co.prisator.common.video.VideoQualityProfile;
import co.prisator.common.video.camera.CameraPreviewRenderer;
import co.prisator.common.video.codec.CodecFactory;
import co.prisator.hbmx.AudioEffect;
import co.prisator.hbmx.PlatformTimer;
import co.prisator.hbmx.SerialTaskQueue;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoRecorder {
    final static Logger Log = LoggerFactory.getLogger(VideoRecorder.class);

    /**
     * Every callback is posted through ActivityUtils.runOnUiThread and skipped when no listener is
     * set.
     */
    public interface RecorderListener {
        public void onRecorderStarted();
        public void onRecorderProgress(long elapsedTimeMs, long maxTimeMs);
        public void onRecorderError(VideoRecordError error);
        public void onRecorderStopped(RecordingSession.RecordingDetails details);
    }

    RecorderListener _listener;
    private final VideoQualityProfile _profile;
    private final CameraPreviewRenderer _previewRenderer;
    private final RecordingSession.OutputFormat _outputFormat;
    final SerialTaskQueue _dispatchQueue;
    PlatformTimer _timer;
    private AudioEffect _audioEffect;
    /**
     * Volatile because the queue thread replaces it while main-thread methods such as isRecording
     * and setAudioEffect read it.
     */
    volatile RecordingSession _session;
    /**
     * Touched only inside queue tasks; it makes repeated or late stop calls harmless.
     */
    boolean _startedRecording;

    public VideoRecorder(final VideoQualityProfile recordingProfile,
                         final CameraPreviewRenderer renderer,
                         final RecordingSession.OutputFormat outputFormat) {
        _profile = recordingProfile;
        _previewRenderer = renderer;
        _outputFormat = outputFormat;

        _dispatchQueue = new SerialTaskQueue("VideoRecorder");
    }

    public void setAudioEffect(AudioEffect ae) {
        DevUtils.AssertMainThread();

        // Storing the effect keeps it for the next start; a live session also gets it at once.
        if (ae == _audioEffect) {
            return;
        }

        _audioEffect = ae;

        final RecordingSession session = _session;
        if (session != null) {
            session.setAudioEffect(ae);
        }
    }

    public void setListener(RecorderListener listener) {
        DevUtils.AssertMainThread();
        _listener = listener;
    }

    public boolean isRecording() {
        final RecordingSession session = _session;
        return (session != null) ? session.isRecording() : false;
    }

    void assertRunningOnQueue() {
        _dispatchQueue.assertRunningOnQueue();
    }

    public void init() {
        // Submit a task to the recording queue to create the session here.
        _dispatchQueue.submit(new Runnable() {
            @Override
            public void run() {
                createRecordingSession();
            }
        });
    }

    public void prepareForCamera() {
        _dispatchQueue.submit(new Runnable() {
            @Override
            public void run() {
                final RecordingSession session = _session;
                if (session != null) {
                    session.prepareForCamera();
                }
            }
        });
    }

    public void startRecording(final File file, final String videoXID, final long maxDuration) {
        DevUtils.AssertMainThread();

        // Captured on the main thread, so the queued task uses the effect set at call time.
        final AudioEffect effect = _audioEffect;
        _dispatchQueue.submit(new Runnable() {
            @Override
            public void run() {
                final RecordingSession session = _session;
                boolean wasRecording = _startedRecording;
                _startedRecording = true;

                try {
                    // The frame rate comes from the application environment's profile, not from
                    // _profile.
                    int frameRate = CommonApplication.getEnvironment().getVideoQualityProfile().getVideoFrameRate();
                    session.setTargetFPS(frameRate);
                    if (effect != null) {
                        session.setAudioEffect(effect);
                    }
                    Log.debug("Start recording: " + file.getAbsolutePath());
                    session.start(file, videoXID);
                    // The timer starts only after session.start returns without throwing.
                    startProgressTimer(maxDuration);

                    ActivityUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (_listener != null) {
                                _listener.onRecorderStarted();
                            }
                        }
                    });
                } catch (final Throwable e) {
                    ActivityUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (_listener != null) {
                                _listener.onRecorderError(new VideoRecordError(e));
                            }
                        }
                    });
                }
            }
        });
    }

    public void stop() {
        _dispatchQueue.submit(new Runnable() {
            @Override
            public void run() {
                final RecordingSession session = _session;

                if (!_startedRecording || null == session) {
                    Log.debug("Stop called while not recording. Ignoring.");
                } else {
                    // Cleared before stopping, so later stop tasks, such as ones queued by timer
                    // ticks, are ignored even if session.stop throws.
                    _startedRecording = false;

                    try {
                        // Ticks already queued may still run, but their stop calls hit the guard
                        // above.
                        if (_timer != null) {
                            _timer.cancel();
                        }
                        // Whether this succeeds or throws, the finally block builds a new session,
                        // so the recorder is ready to record again.
                        final RecordingSession.RecordingDetails details = session.stop();

                        ActivityUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (_listener != null) {
                                    _listener.onRecorderStopped(details);
                                }
                            }
                        });
                    } catch (final Throwable t) {
                        ActivityUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (_listener != null) {
                                    _listener.onRecorderError(new VideoRecordError(t));
                                }
                            }
                        });
                    } finally {
                        // Create a new session for the next recording.
                        createRecordingSession();
                    }
                }
            }
        });
    }

    public void release() {
        DevUtils.AssertMainThread();

        // The queue is serial, so this stop task runs before the release task submitted below.
        stop();

        final CountDownLatch latch = new CountDownLatch(1);

        _dispatchQueue.submit(new Runnable() {
            @Override
            public void run() {
                final RecordingSession session = _session;

                if (session != null) {
                    try {
                        session.release();
                    } catch (InterruptedException e) {
                        Log.warn("Interrupted during session release", e);
                    } finally {
                        // Cleared even after an interrupt, so no later task touches a
                        // half-released session.
                        _session = null;
                    }
                }

                latch.countDown();
            }
        });

        try {
            // Blocks the main thread until the queue has finished releasing the session.
            latch.await();
        } catch (InterruptedException e) {
            Log.warn("Interrupted during release", e);
        }

        // Any UI-thread callback that runs after this point finds no listener and does nothing.
        _listener = null;

        _dispatchQueue.shutdown();
    }

    //region Private Helpers

    void handleRecordingError(final VideoRecordError error) {
        // Lets code off the UI thread report errors through the same listener path as the queue
        // tasks.
        ActivityUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_listener != null) {
                    _listener.onRecorderError(error);
                }
            }
        });
    }

    final void createRecordingSession() {
        _dispatchQueue.assertRunningOnQueue();

        Log.info("creating new recording session");
        MediaFormat videoFormat = CodecFactory.buildVideoFormat(_profile, 0);
        MediaFormat audioFormat = CodecFactory.buildAudioFormat(_profile);
        // The session keeps a reference to this recorder and replaces any earlier one held in
        // _session.
        _session = new RecordingSession(this, _previewRenderer, videoFormat, audioFormat, _outputFormat);
    }

    final void startProgressTimer(final long maxDurationMs) {
        _dispatchQueue.assertRunningOnQueue();

        // A new timer is made on each start; stop cancels the current one.
        _timer = new PlatformTimer();

        Runnable timerTask = new Runnable() {
            @Override
            public void run() {
                // Each tick re-enters the serial queue, so session access stays on the queue
                // thread.
                _dispatchQueue.submit(new Runnable() {
                    @Override
                    public void run() {
                        final RecordingSession session = _session;

                        if (session != null) {
                            final long elapsedTime = session.getElapsedTime();
                            // A limit of 0 means no limit. With a 10000 ms limit and 10120 ms
                            // elapsed, this tick calls stop and sends no progress.
                            if (maxDurationMs != 0 && elapsedTime > maxDurationMs) {
                                stop();
                            } else {
                                ActivityUtils.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (_listener != null) {
                                            _listener.onRecorderProgress(elapsedTime, maxDurationMs);
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }
        };

        _timer.scheduleRecurring(timerTask, 250L, true);
    }
    //endregion
}
