/*
 * Records a video clip from a device camera into a timestamped MP4 in the public Movies directory,
 * then registers it with the media store, builds Video and Conversation models and hands off to
 * VideoPreviewActivity. openCamera opens and configures a camera and sets videoWidth, videoHeight
 * and frameRate. switchCamera wraps it with a fallback to the other facing, and
 * updatePreviewOrientation turns the display rotation into orientationHint and restarts the
 * preview. startRecording uses that state to unlock the camera and drive a MediaRecorder, and
 * finishRecording and the startRecording failure path both call stopRecording to tear it down. The
 * camera, recorder, recording flag and orientation fields are shared between these methods, and
 * the methods that change them are synchronized on the activity.
 */
package co.prisator.common.anyvideo.activities;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.prisator.common.anyvideo.Analytics;
import co.prisator.common.anyvideo.AnyVideoApp;
import co.prisator.common.anyvideo.FeatureFlags;
import co.prisator.common.anyvideo.R;
import co.prisator.common.anyvideo.dialog.AlertDialogHelper;
import co.prisator.common.anyvideo.logging.Logger;
import co.prisator.common.anyvideo.models.Conversation;
import co.prisator.common.anyvideo.models.Video;
import co.prisator.common.anyvideo.transcoder.TranscoderSettings;
import co.prisator.common.anyvideo.views.AVSurfaceView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;

public class VideoRecorderActivity extends AnyVideoActivity {

    private AVSurfaceView surfaceView;
    SurfaceHolder surfaceHolder;
    boolean useBackCamera;
    Camera camera;
    boolean autoFocusSupported = false;
    CameraInfo cameraInfo;
    /**
     * Set at the start of startRecording and cleared when recording fails or finishes; while true,
     * updatePreviewOrientation returns without touching the preview.
     */
    boolean recording;
    String outputPath;
    TextView timerTextView;
    /**
     * Wall-clock time at which the recorder started; finishRecording subtracts it from the current
     * time to get the clip duration.
     */
    long startTimeMillis;
    long pausedMillis;
    OrientationEventListener orientationListener;

    /**
     * Set to true by CancelableRunnable once one second of recording has passed, unless
     * stopRecording cancels the task first.
     */
    boolean timeoutReached;

    private Timer timer;
    private CancelableRunnable timeoutTask;
    private MediaRecorder mediaRecorder;

    private RelativeLayout preRecordLayout;
    private ImageButton flashButton;
    private ImageButton flipButton;

    /**
     * Degrees computed by updatePreviewOrientation; used as the preview display orientation and,
     * with an optional 180 offset, as the recorder's orientation hint.
     */
    private int orientationHint;
    /**
     * Last display rotation applied to the preview; a value no rotation constant can take, such as
     * -1, makes the next updatePreviewOrientation call run in full.
     */
    int lastRotation;

    /**
     * Target video size and frame rate, filled in by openCamera from the transcoder settings and
     * later used by the recorder, the media store entry and the Video model.
     */
    private int videoWidth;
    private int videoHeight;
    private int frameRate;

    // /////////////////////////////////////////////////////////////////////////
    // OVERRIDDEN METHODS
    // /////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView; on older releases the support
        // action bar is hidden instead, if present and showing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                if (actionBar.isShowing()) {
                    actionBar.hide();
                }
            }
        }

        setContentView(R.layout.activity_video_recorder);

        // The back camera is the first choice; switchCamera falls back to the front one if it
        // cannot be opened.
        useBackCamera = true;

        timerTextView = (TextView) findViewById(R.id.activity_video_recorder_timer_text_view);
        // The elapsed-time label stays hidden until startRecording shows it.
        timerTextView.setVisibility(View.GONE);
        preRecordLayout = (RelativeLayout) findViewById(R.id.activity_video_recorder_pre_record_layout);

        flashButton = (ImageButton) findViewById(R.id.activity_video_recorder_flash_button);
        // Flash and flip buttons start hidden; openCamera shows them only when the opened camera
        // has flash and when both facings exist.
        flashButton.setVisibility(View.INVISIBLE);
        flipButton = (ImageButton) findViewById(R.id.activity_video_recorder_flip_button);
        flipButton.setVisibility(View.INVISIBLE);

        surfaceView = (AVSurfaceView) findViewById(R.id.activity_video_recorder_surface);
        surfaceView.setOnTouchListener(new SurfaceTouchListener(this));
        SurfaceHolder holder = surfaceView.getHolder();
        if (holder != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                // Before Honeycomb a surface used for camera preview must be declared as push
                // buffers.
                holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            }

            holder.addCallback(new SurfaceStateCallback(this));
        }
    }

    @Override
    public void onDestroy() {
        if (orientationListener != null) {
            orientationListener.disable();
        }

        super.onDestroy();
    }

    // /////////////////////////////////////////////////////////////////////////
    // CLICK HANDLERS
    // /////////////////////////////////////////////////////////////////////////

    public void handleFlashButtonClicked(View view) {
        if (camera != null) {
            try
            {
                Camera.Parameters parameters = camera.getParameters();

                // Any mode other than OFF, including TORCH, is switched to OFF. A null flash mode
                // raises a NullPointerException, which the RuntimeException handler catches and
                // logs.
                if (parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    flashButton.setBackgroundResource(R.drawable.ic_camera_flash_on);
                } else {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    flashButton.setBackgroundResource(R.drawable.ic_camera_flash_off);
                }

                // The changed mode only reaches the camera when the whole parameter set is written
                // back here.
                camera.setParameters(parameters);
            }
            catch (RuntimeException ex)
            {
                Logger.log("VideoRecorderActivity", "Failed handling of flash buttohn", ex);
            }
        }
    }

    public void handleGalleryButtonClicked(View view) {
        Intent intent = new Intent(this, VideoPickerActivity.class);
        startActivity(intent);
    }

    public void handleFlipButtonClicked(View view) {
        useBackCamera = !useBackCamera;
        // switchCamera may flip useBackCamera back again if the requested facing cannot be opened.
        switchCamera();

        // Force the orientation update
        lastRotation = -1;
        // Display rotations run from 0 to 3, so after setting lastRotation to -1 the early-return
        // check in updatePreviewOrientation cannot match and the new camera gets its orientation
        // applied.
        updatePreviewOrientation();
    }

    public void handleCloseButtonClicked(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    // /////////////////////////////////////////////////////////////////////////
    // HELPER METHODS
    // /////////////////////////////////////////////////////////////////////////

    final HashMap<String, String> buildCameraParams() {
        // Builds the string map sent with camera analytics events from the current fields; for
        // example a 640x480 back camera gives CAMERA_WIDTH "640", CAMERA_HEIGHT "480" and
        // BACK_CAMERA "true". Before openCamera sets the size, both sizes are "0".
        HashMap<String, String> params = new HashMap<String, String>();

        params.put("CAMERA_WIDTH", Integer.toString(videoWidth));
        params.put("CAMERA_HEIGHT", Integer.toString(videoHeight));
        params.put("BACK_CAMERA", Boolean.toString(useBackCamera));

        return params;
    }

    @TargetApi(10)
    final synchronized void startRecording() {
        // Guards against double starts. The flag is set before any work below; a failed
        // recorder start clears it again.
        if (camera == null || recording) {
            return;
        }

        recording = true;

        AnyVideoApp app = AnyVideoApp.getInstance();

        if (app.shouldReportCameraDetails()) {
            HashMap<String, String> cameraParams = buildCameraParams();
            Analytics.track("RECORD_START", outputPath, cameraParams);
        }

        preRecordLayout.setVisibility(View.GONE);
        timerTextView.setVisibility(View.VISIBLE);

        // Set only for the front camera at rotation 0 or 180, where it adds 180 degrees to the
        // recorder's orientation hint below.
        boolean landscapeOrientation = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // Locks the activity to the orientation it is in, so the screen cannot rotate
            // mid-recording; stopRecording restores sensor-driven orientation.
            switch (display.getRotation()) {
                case Surface.ROTATION_0:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    if (useBackCamera == false) {
                        landscapeOrientation = true;
                    }
                    break;
                case Surface.ROTATION_90:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case Surface.ROTATION_180:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    if (useBackCamera == false) {
                        landscapeOrientation = true;
                    }
                    break;
                case Surface.ROTATION_270:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
            }
        }

        // The preview is stopped before the recorder takes over, except on one specific
        // manufacturer and model pair, where it is left running.
        if (!(Build.MANUFACTURER.equals("asus") && Build.MODEL.equals("Nexus 7"))) {
            try
            {
                camera.stopPreview();
            }
            catch (RuntimeException ex)
            {
                Logger.log("VideoRecorderActivity", "Failed to stop camera preview", ex);
            }
        }

        try
        {
            // Unlocking hands the camera to MediaRecorder; stopRecording locks it again before
            // releasing it.
            camera.unlock();
        }
        catch (RuntimeException ex)
        {
            Logger.log("VideoRecorderActivity", "Failed to unlock camera", ex);
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_kk-mm-ss_SSS", Locale.getDefault());
        // The file name holds the date, 24-hour time and milliseconds, so two recordings started
        // in the same second still get different names.
        final String fileName = sdf.format(new Date()) + ".mp4";

        // Prepare the media recorder
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setOnErrorListener(new RecorderErrorListener(this, fileName));
        // MediaRecorder requires this order: camera and sources first, then the output format,
        // then sizes, rates and encoders, then output file, prepare and start.
        mediaRecorder.setCamera(camera);
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        TranscoderSettings settings = app.getTranscoderSettings();

        int videoBitRate = settings.getVideoBitRate();

        // frameRate and the video size come from openCamera; the frame rate is already checked
        // against the camera's preview FPS range there.
        mediaRecorder.setVideoFrameRate(frameRate);
        mediaRecorder.setVideoSize(videoWidth, videoHeight);
        mediaRecorder.setVideoEncodingBitRate(videoBitRate);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setAudioEncodingBitRate(settings.getAudioBitRate());
        mediaRecorder.setAudioChannels(settings.getAudioChannels());
        mediaRecorder.setAudioSamplingRate(settings.getAudioSampleRate());
        // The AAC encoder is set only on API 10 and later; older releases get no explicit audio
        // encoder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        }
        // Worked example: front camera at rotation 0 gives orientationHint (0 + 90) % 360 = 90,
        // plus 180 here, so the hint is 270. A back camera at rotation 90 gives degrees 270,
        // orientationHint 0, and a hint of 0.
        int portraitOrientation = (landscapeOrientation ? 180 : 0);
        try
        {
            mediaRecorder.setOrientationHint((portraitOrientation + orientationHint) % 360);
        }
        catch (RuntimeException ex)
        {
            Logger.log("VideoRecorderActivity", "Failed to set orientation", ex);
            Analytics.track("ORIENTATION_FAILED", outputPath);
        }

        String externalStorageState = Environment.getExternalStorageState();
        // Recording only goes ahead with mounted external storage; otherwise the storage error
        // dialog is shown.
        if (externalStorageState.equals(Environment.MEDIA_MOUNTED)) {
            File outputDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
            // The mkdirs result is ignored, because the directory may already exist.
            outputDir.mkdirs();
            File outputFile;
            outputPath = outputDir.getAbsolutePath() + File.separator + fileName;

            Logger.info("VideoRecorderActivity", "recording: ", outputPath);

            outputFile = new File(outputPath);

            // Any file with the same name is removed, so the recorder writes a fresh file.
            if (outputFile.exists()) {
                outputFile.delete();
            }

            try {
                mediaRecorder.setOutputFile(outputPath);
                mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
                // Any exception from these four calls ends the attempt. stopRecording then frees
                // the recorder, and because stopping an unstarted recorder throws, it reports
                // incomplete and restores the pre-record layout.
                mediaRecorder.prepare();
                mediaRecorder.start();
            }
            catch (Exception ex) {
                Analytics.track("RECORD_FAILED", fileName, ex);
                showRecordError(0, 0);
                stopRecording();
                recording = false;
                return;
            }

            // Taken only after start succeeds, so the measured duration does not include recorder
            // setup.
            startTimeMillis = System.currentTimeMillis();

            // Start the timer that updates the elapsed time every second
            Date timerDate = new Date();
            SimpleDateFormat timerFormat = new SimpleDateFormat(" HH:mm:ss");
            // Formatting in GMT makes a Date holding elapsed milliseconds read as elapsed time
            // rather than local clock time; for example 65000 ms shows as " 00:01:05".
            timerFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

            ElapsedTimeFormatter recordingTextFormatter = new ElapsedTimeFormatter(this, timerDate, timerFormat);

            timer = new Timer();
            // The first tick fires one second after start and then every second, on the Timer's
            // own thread; stopRecording cancels the timer.
            timer.schedule(new ElapsedTimerTask(this, recordingTextFormatter), 1000, 1000);

            // Flag that one second of recording has passed
            timeoutTask = new CancelableRunnable();
            // Posted on the main looper; stopRecording cancels it, so the flag is never set after
            // a stop.
            new Handler(getMainLooper()).postDelayed(timeoutTask, 1000);

            timerDate.setTime(0);
            // Shows " 00:00:00" immediately, before the first timer tick.
            timerTextView.setText(timerFormat.format(timerDate));

            if (app.isMixpanelEnabled() && app.getAppName().equals("anyvideo"))
            {
                // The one-time event is tracked only while the flag is not yet true, and the flag
                // is set right after, so later recordings skip it.
                if (FeatureFlags.getFlag("MIXPANEL_1_RECORD_START") != true)
                {
                    Analytics.track("1_RECORD_START");
                    FeatureFlags.setFlag("MIXPANEL_1_RECORD_START", true);
                }
            }
        }
        else {
            showStorageError();
        }
    }

    // RecordingHint requires API 14
    @TargetApi(14)
    private void enableRecordingHint(Camera.Parameters parameters) {
        parameters.setRecordingHint(true);
    }

    /**
     * Releases any open camera, then scans every camera. It opens and configures the first one
     * facing the requested way, and sets the flip button from which facings exist. Returns whether
     * a camera is open.
     */
    private synchronized boolean openCamera(boolean backCamera) {
        AnyVideoApp app = AnyVideoApp.getInstance();

        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }

        boolean foundBackCamera = false;
        boolean foundFrontCamera = false;

        final int numCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numCameras; i++) {
            // cameraInfo is reused for each index, so its facing field reflects camera i only
            // inside this iteration.
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK) {
                foundBackCamera = true;
            }
            else if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
                foundFrontCamera = true;
            }

            // The loop does not break, so both facings are counted, but if several cameras face
            // the requested way only the first one is opened.
            if (camera == null && ((backCamera && cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK) ||
                (!backCamera && cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT))) {
                try {
                    camera = Camera.open(i);

                    Parameters parameters = camera.getParameters();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        enableRecordingHint(parameters);
                    }

                    TranscoderSettings settings = app.getTranscoderSettings();
                    videoWidth = settings.getWidth();
                    videoHeight = settings.getHeight();
                    // Area of the target size, compared against each supported preview size's area
                    // below.
                    float desiredSize = videoWidth * videoHeight;

                    final List<Size> sizes = parameters.getSupportedPreviewSizes();

                    Size closestSize = null;
                    float minimalDiff = Float.MAX_VALUE;

                    if (sizes != null) {
                        for (Size size : sizes) {
                            // Picks the size whose pixel count is nearest the target, keeping the
                            // first one on ties. Example: target 640x480 = 307200; 720x480 differs
                            // by 38400 and 640x360 by 76800, so 720x480 wins. Only the preview
                            // size changes; videoWidth and videoHeight keep the settings values.
                            float diff = Math.abs(size.width * size.height - desiredSize);
                            if (diff < minimalDiff) {
                                closestSize = size;
                                minimalDiff = diff;
                            }
                        }
                    }

                    if (closestSize != null) {
                        parameters.setPreviewSize(closestSize.width, closestSize.height);
                    }
                    else {
                        // With no supported-size list, the settings size is requested directly.
                        parameters.setPreviewSize(videoWidth, videoHeight);
                    }

                    // Verify the our desired fps is supported
                    int[] range = new int[2];
                    // The camera reports the FPS range scaled by 1000. For example, a setting of
                    // 24 becomes 24000 and stays inside a range of 15000 to 30000, but a range of
                    // 30000 to 30000 replaces it with 30.
                    parameters.getPreviewFpsRange(range);
                    int desiredFps = settings.getFrameRate();
                    int desiredFpsScaled = desiredFps * 1000;
                    if (desiredFpsScaled < range[0] || desiredFpsScaled > range[1]) {
                        desiredFps = 30;
                    }
                    frameRate = desiredFps;

                    boolean flashModeFound = false;
                    // Flash is only offered for the back camera, and only when FLASH_MODE_ON is
                    // among the supported modes.
                    if (backCamera) {
                        List<String> flashModes = parameters.getSupportedFlashModes();
                        if (flashModes != null) {
                            for (String mode : flashModes) {
                                if (mode.equals(Camera.Parameters.FLASH_MODE_ON)) {
                                    flashModeFound = true;
                                }
                            }
                        }
                    }
                    if (flashModeFound) {
                        flashButton.setVisibility(View.VISIBLE);
                    }
                    else {
                        // With no flash, the icon is reset to off so a front camera never shows
                        // the back camera's torch state.
                        flashButton.setBackgroundResource(R.drawable.ic_camera_flash_off);
                        flashButton.setVisibility(View.INVISIBLE);
                    }

                    try {
                        // Continuous video focus is preferred, and plain auto focus is the
                        // fallback. Catching Throwable also covers a null mode list, which leaves
                        // the focus mode unchanged.
                        List<String> focusModes = parameters.getSupportedFocusModes();
                        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                            Logger.log("VideoRecorderActivity", "Setting camera to continuous auto-focus");
                            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                        }
                        else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                            Logger.log("VideoRecorderActivity", "Setting camera to single auto-focus");
                            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                            autoFocusSupported = true;
                        }
                    }
                    catch (Throwable t) {
                        Logger.log("VideoRecorderActivity", "Failed attempting to set focus mode", t);
                    }

                    // All the changes above reach the camera only here; a failure goes to the
                    // handler below.
                    camera.setParameters(parameters);
                }
                catch (RuntimeException ex) {
                    // If Camera.open succeeded and a later step threw, camera stays set, so no
                    // other camera is tried and the method still returns true.
                    Logger.log("VideoRecorderActivity", "Camera open failed", ex);
                    if (app.shouldReportCameraDetails()) {
                        HashMap<String, String> cameraParams = buildCameraParams();
                        cameraParams.put("Exception", Log.getStackTraceString(ex));
                        Analytics.track("CAMERA_FAILED", outputPath, cameraParams);
                    }

                    showCameraError();
                }
            }
        }
        int visibility = View.INVISIBLE;
        // Flipping is only offered when at least one back-facing and one front-facing camera
        // exist.
        if (foundBackCamera && foundFrontCamera) {
            visibility = View.VISIBLE;
        }
        flipButton.setVisibility(visibility);

        return camera != null;
    }

    final synchronized void switchCamera() {
        // Tries the requested facing first and then the other, updating useBackCamera to match
        // whichever opened; the error dialog is shown only when neither opens.
        if (useBackCamera) {
            if (!openCamera(true)) {
                useBackCamera = false;
                if (!openCamera(false)) {
                    showCameraError();
                }
            }
        }
        else {
            if (!openCamera(false)) {
                useBackCamera = true;
                if (!openCamera(true)) {
                    showCameraError();
                }
            }
        }
    }

    final synchronized void updatePreviewOrientation() {
        boolean landscapeOrientation = false;
        // Worked mapping: rotations 0, 90, 180 and 270 give degrees 0, 270, 180 and 90, and the
        // 90, 270 and unknown cases count as landscape.
        int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

        // Skipped with no camera, during recording, or when the rotation has not changed since the
        // last call.
        if (camera == null || recording || rotation == lastRotation) {
            return;
        }
        lastRotation = rotation;

        AnyVideoApp app = AnyVideoApp.getInstance();

        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 270;
                landscapeOrientation = true;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 90;
                landscapeOrientation = true;
                break;
            default:
                degrees = 0;
                landscapeOrientation = true;
                break;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Example: rotation 0 gives degrees 0 and orientationHint 90; rotation 90 gives
            // degrees 270 and orientationHint 0.
            orientationHint = ((degrees + 90) % 360);
        }
        else {
            // Older devices use a fixed orientation
            orientationHint = 90;
        }

        try
        {
            // Before API 14 the preview has to be stopped before setDisplayOrientation; it is
            // restarted at the end of this method.
            camera.stopPreview();
        }
        catch (RuntimeException ex)
        {
            Logger.log("VideoRecorderActivity", "Failed to stop camera preview", ex);
        }

        try
        {
            // In landscape the surface takes the video's width by height; in portrait the two are
            // swapped, so 640x480 becomes 480x640.
            if (landscapeOrientation) {
                surfaceView.setVideoSize(videoWidth, videoHeight);
            }
            else {
                surfaceView.setVideoSize(videoHeight, videoWidth);
            }

            camera.setDisplayOrientation(orientationHint);

            Camera.Parameters params = camera.getParameters();
            params.setRotation(orientationHint);
        }
        catch (RuntimeException ex)
        {
            Logger.log("VideoRecorderActivity", "Failed setting camera parameters", ex);
        }

        try {
            // The preview is re-attached to the holder and restarted. Both failure kinds are
            // logged, reported when camera reporting is enabled, and shown as a camera error.
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        }
        catch (IOException ex)
        {
            Logger.info("VideoRecorderActivity", "Failed to start preview", ex);
            if (app.shouldReportCameraDetails()) {
                HashMap<String, String> cameraParams = buildCameraParams();
                cameraParams.put("Exception", Log.getStackTraceString(ex));
                Analytics.track("CAMERA_FAILED", outputPath, cameraParams);
            }

            showCameraError();
        }
        catch (RuntimeException ex)
        {
            Logger.log("VideoRecorderActivity", "Failed to start preview", ex);
            if (app.shouldReportCameraDetails()) {
                HashMap<String, String> cameraParams = buildCameraParams();
                cameraParams.put("Exception", Log.getStackTraceString(ex));
                Analytics.track("CAMERA_FAILED", outputPath, cameraParams);
            }

            showCameraError();
        }
    }

    @TargetApi(16)
    final synchronized void finishRecording() {
        if (!recording) {
            return;
        }

        if (!stopRecording()) {
            recording = false;
            return;
        }

        AnyVideoApp app = AnyVideoApp.getInstance();

        Analytics.track("RECORD_DONE");

        // Measured up to after the recorder stopped, so it includes the stop time.
        long duration = System.currentTimeMillis() - startTimeMillis;

        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, outputPath);
        // For example a 640x480 video is stored as the resolution string "640x480"; separate width
        // and height columns are written only on Jelly Bean and later.
        values.put(MediaStore.Video.Media.RESOLUTION, videoWidth + "x" + videoHeight);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            values.put(MediaStore.Video.VideoColumns.WIDTH, videoWidth);
            values.put(MediaStore.Video.VideoColumns.HEIGHT, videoHeight);
        }
        values.put(MediaStore.Video.VideoColumns.DURATION, duration);

        getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

        // Duration is passed in whole seconds by integer division, so 4500 ms becomes 4; the
        // fourth argument is true when the front camera was used.
        Video video = Video.create(outputPath, true, !useBackCamera, false, videoWidth, videoHeight, duration / 1000);
        Conversation conversation = Conversation.create(video, app.getSession().getUser());
        app.setNeedsRefresh(false);
        recording = false;

        if (app.isMixpanelEnabled() && app.getAppName().equals("anyvideo"))
        {
            if (FeatureFlags.getFlag("MIXPANEL_1_RECORD_DONE") != true)
            {
                Analytics.track("1_RECORD_DONE");
                FeatureFlags.setFlag("MIXPANEL_1_RECORD_DONE", true);
            }
        }

        Intent i = new Intent(this, VideoPreviewActivity.class);
        i.putExtra("CONVERSATION_ID", conversation.getID());
        startActivity(i);

        setResult(RESULT_OK);
        finish();
    }

    final synchronized boolean stopRecording() {
        // Undoes the orientation lock set in startRecording, then cancels both timers and frees
        // the recorder. Returns false when the recorder's stop throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        boolean recordComplete = true;

        if (timer != null) {
            // The timer reference is kept, but cancelling an already cancelled Timer has no
            // effect.
            timer.cancel();
        }
        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }

        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            }
            catch (RuntimeException ex) {
                // Stopping fails when nothing was recorded
                Logger.log("VideoRecorderActivity", "Nothing recorded", ex);
                recordComplete = false;
            }
            // Reset and release run whether or not stop succeeded, so the recorder is always freed
            // and nulled.
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }

        // Only a complete recording releases the camera; after a failed stop the camera is kept
        // and the pre-record controls come back so the user can retry.
        if (recordComplete && camera != null) {
            // Take the camera back from the media recorder before releasing it
            camera.lock();

            camera.stopPreview();
            camera.release();
            camera = null;
        }
        else if (!recordComplete) {
            preRecordLayout.setVisibility(View.VISIBLE);
            timerTextView.setVisibility(View.GONE);
        }

        return recordComplete;
    }

    private void showCameraError() {
        AlertDialogHelper.show(
                this, getString(R.string.activity_video_recorder_notification_title_error),
                getString(R.string.activity_video_recorder_notification_camera_error),
                new CameraErrorDismissListener(this));
    }

    private void showStorageError() {
        AlertDialogHelper.show(
                this, getString(R.string.activity_video_recorder_notification_title_error),
                getString(R.string.activity_video_recorder_notification_external_storage_error),
                new StorageErrorDismissListener(this));
    }

    /**
     * Shows the record error dialog with report and cancel actions; startRecording passes 0 for
     * both codes.
     */
    private void showRecordError(int what, int extra) {
        AlertDialogHelper.show(
                this, getString(R.string.activity_video_recorder_notification_record_error),
                getString(R.string.common_report_a_problem),
                getString(R.string.common_cancel),
                new RecordErrorReportListener(this, what, extra),
                new RecordErrorCancelListener(this));
    }

    // /////////////////////////////////////////////////////////////////////////
    // PRIVATE INNER CLASSES
    // /////////////////////////////////////////////////////////////////////////

    private class CancelableRunnable implements Runnable {
        /**
         * Volatile so a cancel from stopRecording is seen by run on the main looper; once
         * cancelled, the queued callback still runs but leaves timeoutReached alone.
         */
        private volatile boolean cancelled = false;

        @Override
        public void run() {
            if (!cancelled) {
                timeoutReached = true;
            }
        }

        public void cancel() {
            this.cancelled = true;
        }
    }

}
