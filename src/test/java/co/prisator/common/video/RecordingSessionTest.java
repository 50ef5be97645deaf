/*
 * Records video and audio into an MP4 through VideoRecorder, then plays the file with the core's
 * player. The app is initialised on a worker thread, the camera is opened, and a recorder with an
 * inert preview renderer is prepared and started on a file. Synthetic preview frames are fed
 * through the shadow camera until ten have been handed back. The recorder is then stopped, and the
 * test waits for a stop or error callback. Playback must report a duration over 0.4 seconds, go
 * PLAYING then STOPPED, finish without error and end at that duration.
 */
package co.prisator.common.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import co.prisator.common.CommonApplication;
import co.prisator.common.errors.VideoRecordError;
import co.prisator.common.marcopolo.ui.screens.conversation.PhoneDevice;
import co.prisator.common.video.camera.CameraManager;
import co.prisator.common.video.camera.CameraPreviewRenderer;
import co.prisator.common.video.codec.CodecFactory;
import co.prisator.common.video.gl.VideoFilterGraph;
import co.prisator.common.video.recorder.RecordingSession;
import co.prisator.common.video.recorder.VideoRecorder;
import co.prisator.hbmx.PlayerStallType;
import co.prisator.hbmx.Status;
import co.prisator.hbmx.VideoPlaybackState;
import co.prisator.hbmx.VideoPlayerCallbackIntf;
import co.prisator.hbmx.VideoPlayerIntf;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

/**
 * A recording from the camera's preview frames and the microphone's samples (Robolectric's Camera, camera2,
 * AudioRecord and MediaCodec shadows stand in for the phone; its AAC encoder passes PCM through), through
 * VideoRecorder and its RecordingSession, into a file the core's player then plays to its end.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingSessionTest {
    @Rule
    public PhoneDevice phone = new PhoneDevice();

    /**
     * Polls done, running main-looper tasks and sleeping 10 ms between checks, for at most 20
     * seconds of wall time. It then asserts done, so a timeout fails the test.
     */
    private static void idleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    /** How many of the frames have been handed back to the camera, i.e. went into the encoder. */
    private static long returned(ShadowCamera camera, List<byte[]> frames) {
        // Buffers are matched by reference, so only arrays this test created are counted.
        return new ArrayList<>(camera.getAddedCallbackBuffers()).stream()
                .filter(b -> frames.stream().anyMatch(f -> f == b)).count();
    }

    @Test
    public void recordedFramesAndAudioPlayBackToTheEnd() throws Throwable {
        // the app's start (off the main thread, as its blocking steps require) probes the codecs
        Thread start = new Thread(() -> CommonApplication.getInstance().initialize());
        start.start();
        // Two conditions must both hold: the start thread has ended, and the codec probe has left
        // an audio encoder option.
        idleUntil(() -> !start.isAlive() && CodecFactory.getAudioEncoderCodecOption() != null);

        CameraManager cameraManager = CameraManager.getInstance();
        cameraManager.openCamera();
        // No filters are passed, and the surface callbacks do nothing.
        CameraPreviewRenderer renderer = new CameraPreviewRenderer(new VideoFilterGraph[0], false) {
            @Override
            public void onSurfaceCreated() {
            }

            @Override
            public void onSurfaceDestroyed() {
            }
        };
        VideoRecorder recorder = new VideoRecorder(VideoQualityProfile.CURRENT_MP, renderer,
                RecordingSession.OutputFormat.MP4);
        List<RecordingSession.RecordingDetails> stopped = new ArrayList<>();
        List<VideoRecordError> errors = new ArrayList<>();
        recorder.setListener(new VideoRecorder.RecorderListener() {
            public void onRecorderStarted() {
            }

            public void onRecorderProgress(long elapsedTimeMs, long maxTimeMs) {
            }

            public void onRecorderError(VideoRecordError error) {
                errors.add(error);
            }

            public void onRecorderStopped(RecordingSession.RecordingDetails details) {
                stopped.add(details);
            }
        });
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "recorded.mp4");
        recorder.init();
        recorder.prepareForCamera();
        recorder.startRecording(file, "video-1", 10000);
        // Frames are fed only after isRecording turns true.
        idleUntil(recorder::isRecording);

        // NV21 preview frames of the 640x480 preview, every 40 ms, until ten of them went into the encoder
        Field cameraField = CameraManager.class.getDeclaredField("_camera");
        cameraField.setAccessible(true);
        ShadowCamera camera = shadowOf((Camera) cameraField.get(cameraManager));
        List<byte[]> frames = new ArrayList<>();
        // Feeding stops after ten returned frames or 500 sent ones; at 40 ms each, that caps it
        // near 20 seconds.
        while (returned(camera, frames) < 10 && frames.size() < 500) {
            // NV21 at 640x480 is 307200 luma bytes plus half as many chroma bytes, 460800 in all.
            byte[] frame = new byte[640 * 480 * 3 / 2];
            // Luma is flat and rises by one per frame from 16, so each frame differs; all chroma
            // bytes are 128.
            Arrays.fill(frame, 0, 640 * 480, (byte) (16 + frames.size()));
            Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
            frames.add(frame);
            camera.invokePreviewCallback(frame);
            // One frame every 40 ms is 25 frames per second.
            Thread.sleep(40);
        }
        recorder.stop();
        idleUntil(() -> !stopped.isEmpty() || !errors.isEmpty());
        // Errors are checked first, so get(0) below is reached only after a stop was reported.
        assertEquals(new ArrayList<VideoRecordError>(), errors);
        assertTrue(stopped.get(0).durationMs > 400);

        List<Object> events = new ArrayList<>();
        double[] durationAndPosition = new double[2];
        // Slot 0 keeps the latest recorded duration and slot 1 the latest position; play states
        // and the finish go into events in order.
        VideoPlayerIntf player = VideoPlayerIntf.create(null, new VideoPlayerCallbackIntf() {
            public void playerDidUpdatePosition(double seconds) {
                durationAndPosition[1] = seconds;
            }

            public void playerDidUpdateRecordedDuration(double seconds) {
                durationAndPosition[0] = seconds;
            }

            public void playerDidFinish(Status error, boolean couldNotSeek) {
                // A null status is logged as the word finished, any other status as itself.
                events.add(error == null ? "finished" : error);
            }

            public void playerDidUpdateBufferingProgress(double percent) {
            }

            public void playerBufferingComplete() {
            }

            public void playerPlayStateChanged(VideoPlaybackState state) {
                events.add(state);
            }

            public void playerFastForwardStateChanged(boolean isFastForward) {
            }

            public void playerStallStateChanged(PlayerStallType stallType) {
            }
        });
        player.setFile(file.getAbsolutePath());
        player.play();
        ShadowLooper.idleMainLooper();
        // One main-looper pass is enough here for the duration to have been reported.
        assertTrue(durationAndPosition[0] > 0.4);
        // Idles for the whole duration plus 200 ms, so 0.5 s of recording gives 700 ms, enough for
        // playback to reach its end.
        ShadowLooper.idleMainLooper((long) (durationAndPosition[0] * 1000) + 200, TimeUnit.MILLISECONDS);

        assertEquals(Arrays.asList(VideoPlaybackState.PLAYING, VideoPlaybackState.STOPPED, "finished"), events);
        // Position equal to duration within 1e-9 shows the last position report was the file's
        // end.
        assertEquals(durationAndPosition[0], durationAndPosition[1], 1e-9);
        // The recorder is released before the camera it was prepared for.
        recorder.release();
        cameraManager.releaseCamera();
    }
}
