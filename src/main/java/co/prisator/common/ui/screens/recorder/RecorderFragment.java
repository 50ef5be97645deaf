/*
 * Drives a camera recording screen: it opens the camera, shows a filtered live preview, and
 * records video for a Video model while reporting progress to a listener. onCreate builds the
 * filter graphs and a CameraPreviewRenderer whose surface callbacks call back into startPreview
 * and stop. onCreateView binds the views and starts the renderer, onResume opens the camera,
 * onShown lazily creates the VideoRecorder and starts the preview, onHidden stops recording, and
 * onPause releases the recorder. Camera open and preview start are queued tasks that post their
 * outcome back to the UI thread, where a failure leads to a single retry dialog. Recorder events
 * are forwarded to the OnRecorderTransitionsListener along with the current _video.
 */
package co.prisator.common.ui.screens.recorder;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import co.prisator.common.CommonApplication;
import co.prisator.common.ModelLibrary;
import co.prisator.common.R;
import co.prisator.common.errors.CameraUnavailableError;
import co.prisator.common.errors.VideoRecordError;
import co.prisator.common.logging.Analytics;
import co.prisator.common.models.Message;
import co.prisator.common.models.Video;
import co.prisator.common.ui.screens.base.BaseFragmentWithListener;
import co.prisator.common.ui.widgets.DialogBuilder;
import co.prisator.common.ui.widgets.GLTextureView;
import co.prisator.common.ui.widgets.ToastView;
import co.prisator.common.ui.widgets.ViewGestureDetector;
import co.prisator.common.utils.ActivityUtils;
import co.prisator.common.utils.DevUtils;
import co.prisator.common.utils.FileUtils;
import co.prisator.common.utils.Preferences;
import co.prisator.common.video.VideoQualityProfile;
import co.prisator.common.video.camera.CameraManager;
import co.prisator.common.video.camera.CameraPreviewRenderer;
import co.prisator.common.video.gl.VideoFilterGraph;
import co.prisator.common.video.recorder.RecordingSession;
import co.prisator.common.video.recorder.VideoRecorder;
import co.prisator.hbmx.PlatformKeyValueStore;
import co.prisator.hbmx.SerialTaskQueue;

import java.io.File;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply the filter graphs and may override the layout, the overlay need and the
 * overlay root. The fragment itself is registered as its VideoRecorder's listener.
 */
public abstract class RecorderFragment extends BaseFragmentWithListener<RecorderFragment.OnRecorderTransitionsListener> implements VideoRecorder.RecorderListener {
    static final Logger Log = LoggerFactory.getLogger(RecorderFragment.class);

    private boolean _shouldDisplayFlash = true;
    private boolean _shouldDisplayFlip = true;

    public Message _message;
    /**
     * Set by start() and passed to every listener callback, so callbacks before any start() pass
     * null. onRecorderStopped dereferences it, so a recording must have been begun through
     * start().
     */
    public Video _video;
    /**
     * Volatile because the queued preview task reads it while release() may clear it. Readers copy
     * it to a local before checking it for null.
     */
    public volatile VideoRecorder _recorder;

    /**
     * Index into _filterGraphs. It is kept in range by the clamping in onCreateView and
     * setFilterGraphIndex and by the wrap-around in nextFilter and previousFilter.
     */
    protected int _currentFilterGraphIndex;
    /**
     * The last flash state that was applied without an exception. toggleFlash inverts it, and
     * showFlipAndFlash picks the button icon from it.
     */
    private boolean _flashOn;

    private ToastView _filterToastView;
    private boolean _filterToastEnabled = true;

    /**
     * Set while the camera error dialog is up, so repeated failures from openCamera and
     * startPreview produce only one dialog. It is cleared on dismiss and in onShown.
     */
    boolean _cameraUnavailableShown;

    CameraPreviewRenderer _previewRenderer;

    private View _root;
    private GLTextureView _textureView;
    private CaptionTextView _captionTextView;
    private DoodleView _doodleView;
    private ImageButton _flashButton;
    private ImageButton _flipButton;
    private View _frontCamFlashOverlay;

    private VideoFilterGraph[] _filterGraphs;
    private ViewGestureDetector _gestureDetector;

    /**
     * Read only when onShown creates the recorder, so setOutputFormat takes effect only before the
     * recorder exists or after release() has cleared it.
     */
    private RecordingSession.OutputFormat _outputFormat = RecordingSession.OutputFormat.THREE_TRACK;

    /**
     * Camera open, camera flip and preview start are all submitted to this one queue. onDestroy
     * shuts it down.
     */
    private final SerialTaskQueue _dispatchQueue = new SerialTaskQueue("camera open");

    private File _videoDir;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Null when video effects are unsupported. Every filter method checks for null and then
        // does nothing.
        _filterGraphs = CameraPreviewRenderer.isVideoEffectsSupported() ? createFilterGraphs(ModelLibrary.getInstance().getContext()) : null;

        // The renderer's surface callbacks are posted to the UI thread because startPreview and
        // stop assert the main thread.
        _previewRenderer = new CameraPreviewRenderer(_filterGraphs, isPreviewOverlayNeeded()) {
            @Override
            public void onSurfaceCreated() {
                ActivityUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This covers the case where the camera opened before the surface existed,
                        // since startPreview's task returns quietly when there is no surface
                        // texture.
                        RecorderFragment.this.startPreview();
                    }
                });
            }

            @Override
            public void onSurfaceDestroyed() {
                ActivityUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Losing the render surface stops any recording in progress.
                        RecorderFragment.this.stop();
                    }
                });
            }
        };

        // Recordings are written as files directly under the app's files directory (see start()).
        _videoDir = CommonApplication.getInstance().getFilesDir();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is inflated once and reused when the view is recreated. The views below are
        // looked up again each time, except the flip and flash buttons, which are kept from their
        // first lookup.
        if (_root == null) {
            // Inflate the layout
            _root = inflater.inflate(getRootViewId(), container, false);
        }

        // A fresh white overlay is built on every view creation. It is added to the window only
        // when flash is turned on with the front camera and no video effects. An alpha of 166 out
        // of 255 makes it about 65% opaque.
        _frontCamFlashOverlay = new View(CommonApplication.getInstance());
        _frontCamFlashOverlay.setBackgroundColor(Color.WHITE);
        _frontCamFlashOverlay.getBackground().setAlpha(166);
        layoutOverlay(_frontCamFlashOverlay);

        // Get the GL texture view
        _textureView = (GLTextureView) _root.findViewById(R.id.recorder_fragment_texture_view);

        _captionTextView = (CaptionTextView) _root.findViewById(R.id.recorder_fragment_caption_text);
        // The caption and doodle views both report their changes to the preview renderer, which is
        // registered as their listener.
        _captionTextView.setCaptionTextViewListener(_previewRenderer);

        _doodleView = (DoodleView) _root.findViewById(R.id.recorder_fragment_doodle_view);
        _doodleView.setDoodleViewListener(_previewRenderer);

        _filterToastView = (ToastView) _root.findViewById(R.id.recorder_fragment_filter_toast);

        if (_flipButton == null) {
            _flipButton = (ImageButton) _root.findViewById(R.id.recorder_fragment_flip_button);
        }
        _flipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flipCamera();
            }
        });

        if (_flashButton == null) {
            _flashButton = (ImageButton) _root.findViewById(R.id.recorder_fragment_flash_button);
        }
        _flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFlash();
            }
        });

        // An index left over from an earlier view, or one that is out of range, is reset to 0
        // before it picks the starting filter. With no filter graphs, the renderer starts with
        // null.
        if (_filterGraphs == null || _currentFilterGraphIndex < 0 || _currentFilterGraphIndex >= _filterGraphs.length) {
            _currentFilterGraphIndex = 0;
        }

        VideoFilterGraph videoFilterGraph = _filterGraphs != null ? _filterGraphs[_currentFilterGraphIndex] : null;
        _previewRenderer.start(_textureView, videoFilterGraph);

        // Swipes cycle through filters, a double tap flips the camera, and pinches zoom in or out.
        _gestureDetector = new ViewGestureDetector(_textureView, new ViewGestureDetector.GestureListener() {
            @Override
            public void onLeftSwipe() {
                nextFilter();
            }

            @Override
            public void onRightSwipe() {
                previousFilter();
            }

            @Override
            public void onDoubleTap() {
                flipCamera();
            }

            @Override
            public void onPinchIn() {
                zoomCameraOut();
            }

            @Override
            public void onPinchOut() {
                zoomCameraIn();
            }

            @Override
            public boolean onSingleTapUp() {
                return false;
            }

            @Override
            public void onLongPress() {
                /* no-op */
            }
        });

        return _root;

    }

    @Override
    public void onDestroy() {
        _dispatchQueue.shutdown();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (_textureView != null) {
            _textureView.onResume();
        }
        // The camera is opened on every resume. The queued task then starts the preview, which
        // proceeds only if the fragment is shown and not paused.
        openCamera();
    }

    @Override
    public void onPause() {
        if (_textureView != null) {
            _textureView.onPause();
        }
        // Pausing releases the recorder and clears _recorder, so the next onShown builds a new
        // one. This method does not release the camera itself.
        release();
        super.onPause();
    }

    @Override
    public void onShown() {
        // Lazy initialization
        if (_recorder == null) {

            VideoQualityProfile videoQualityProfile = CommonApplication.getEnvironment().getVideoQualityProfile();
            _recorder = new VideoRecorder(videoQualityProfile, _previewRenderer, _outputFormat);
            _recorder.setListener(this);
            _recorder.init();
        }

        // Each new showing allows the camera error dialog to appear again.
        _cameraUnavailableShown = false;
        // If the camera is not ready yet, the open task calls startPreview again once the camera
        // is open.
        startPreview();
        _previewRenderer.setRenderingEnabled(true);
        showFlipAndFlash();
        showFilterToast(true);

        super.onShown();
    }

    @Override
    public void onHidden() {
        // Hiding stops any recording and pauses rendering, but the recorder object is kept for the
        // next show.
        stop();
        _previewRenderer.setRenderingEnabled(false);
        cancelFilterToast();
        super.onHidden();
    }

    @Override
    public void onRecorderStarted() {
        // Every recorder callback asserts the main thread, so VideoRecorder must deliver them
        // there.
        DevUtils.AssertMainThread();

        if (_listener != null) {
            _listener.onRecordingStarted(_video);
        }
    }

    @Override
    public void onRecorderStopped(RecordingSession.RecordingDetails details) {
        DevUtils.AssertMainThread();

        // Update video duration
        _video.setDurationMs(details.durationMs);
        // The duration is stored on the model and update() is called before the listener hears of
        // the stop, so the listener sees the final duration.
        _video.update();

        if (_listener != null) {
            _listener.onRecordingStopped(_video);
        }
    }

    @Override
    public void onRecorderProgress(long currentDurationMs, long maxDurationMs) {
        DevUtils.AssertMainThread();

        if (_listener != null) {
            _listener.onRecordingUpdateTime(_video, currentDurationMs, maxDurationMs);
        }
    }

    @Override
    public void onRecorderError(VideoRecordError error) {
        DevUtils.AssertMainThread();

        if (_listener != null) {
            // The listener receives only the video; the VideoRecordError itself is not passed on.
            _listener.onRecordingFailed(_video);
        }
    }

    public Message getMessage() {
        DevUtils.AssertMainThread();

        return _message;
    }

    public void setOutputFormat(RecordingSession.OutputFormat outputFormat) {
        _outputFormat = outputFormat;
    }

    public void shouldDisplayFlash(boolean shouldDisplay) {
        _shouldDisplayFlash = shouldDisplay;
    }

    public void shouldDisplayFlip(boolean shouldDisplay) {
        _shouldDisplayFlip = shouldDisplay;
    }

    public boolean isRecording() {
        // The field is copied to a local so a concurrent release() clearing it cannot cause a null
        // dereference between the check and the call.
        VideoRecorder recorder = _recorder;
        return recorder != null ? recorder.isRecording() : false;
    }

    private void setFlashOn(boolean isFlashOn) {
        DevUtils.AssertMainThread();

        CameraManager cameraManager = CameraManager.getInstance();

        Log.trace("Flash state: " + isFlashOn);

        try {
            // With the front camera, the renderer's night vision mode is used when video effects
            // are supported; otherwise a translucent white overlay is added over the window root.
            // The back camera uses the camera's own flash.
            if (cameraManager.isFrontCameraOpen()) {
                if (CameraPreviewRenderer.isVideoEffectsSupported()) {
                    _previewRenderer.setNightVisionEnabled(isFlashOn);
                } else if (isFlashOn) {
                    this.getOverlayRootView().addView(_frontCamFlashOverlay);
                } else {
                    this.getOverlayRootView().removeView(_frontCamFlashOverlay);
                }
            } else {
                cameraManager.setFlashEnabled(isFlashOn);
            }

            // success
            _flashOn = isFlashOn;
        } catch (RuntimeException e) {
            Log.warn("Failed handling of flash buttohn", e);
        }

    }

    protected FrameLayout getOverlayRootView() {
        // Assumes the fragment has a view and that its window root is a FrameLayout; otherwise the
        // cast or the call fails.
        return (FrameLayout)this.getView().getRootView();
    }

    public void start(Video video, long maxDurationMs) {
        DevUtils.AssertMainThread();

        // Does nothing before onShown has created the recorder or after release(), and in that
        // case _video also stays unchanged.
        if (_recorder != null) {
            _video = video;

            // For a video with key K, the filename is FileUtils.getFilenameFromKey applied to
            // "K.mp4", placed in the files directory chosen in onCreate.
            String videoFileNoPath = FileUtils.getFilenameFromKey(video.getKey() + ".mp4");
            _recorder.startRecording(new File(_videoDir, videoFileNoPath),
                                     video.getXID(),
                                     maxDurationMs);

            // Hides any keyboard left open by caption editing once recording begins.
            ActivityUtils.hideKeyboard(_captionTextView);
        }
    }

    public void stop() {
        DevUtils.AssertMainThread();

        if (_recorder != null) {
            _recorder.stop();
        }
    }

    public void release() {
        DevUtils.AssertMainThread();

        if (_recorder != null) {
            _recorder.release();
            // Clearing the field makes onShown create a fresh recorder next time and turns start
            // and stop into no-ops until then.
            _recorder = null;
        }
    }

    public void nextFilter() {
        DevUtils.AssertMainThread();

        if (_filterGraphs != null) {
            // Wraps forward: with 3 graphs, index 2 becomes 3, which is reset to 0.
            if (++_currentFilterGraphIndex >= _filterGraphs.length) {
                _currentFilterGraphIndex = 0;
            }

            // The choice is saved and the renderer is switched. Any swipe also marks the filter
            // tip as dismissed, so from then on the toasts show the filter name instead of the
            // tutorial.
            Preferences.getInstance().setInteger("CURRENT_FILTER", _currentFilterGraphIndex);
            _previewRenderer.setCurrentFilterGraph(_filterGraphs[_currentFilterGraphIndex]);
            dismissTutorialFilterToast();
            showFilterToast();
        }
    }

    public void previousFilter() {
        DevUtils.AssertMainThread();

        if (_filterGraphs != null) {
            // Wraps backward: with 3 graphs, index 0 becomes -1, which is set to 2.
            if (--_currentFilterGraphIndex < 0) {
                _currentFilterGraphIndex = _filterGraphs.length - 1;
            }

            Preferences.getInstance().setInteger("CURRENT_FILTER", _currentFilterGraphIndex);
            _previewRenderer.setCurrentFilterGraph(_filterGraphs[_currentFilterGraphIndex]);
            dismissTutorialFilterToast();
            showFilterToast();
        }
    }

    public void setFilterGraphIndex(int index) {
        DevUtils.AssertMainThread();

        // The requested index is saved to preferences exactly as given. The clamp to 0 below
        // applies only to the in-memory index and only when filter graphs exist.
        _currentFilterGraphIndex = index;
        Preferences.getInstance().setInteger("CURRENT_FILTER", _currentFilterGraphIndex);
        if (_filterGraphs != null) {
            if (_currentFilterGraphIndex < 0 || _currentFilterGraphIndex >= _filterGraphs.length) {
                _currentFilterGraphIndex = 0;
            }

            VideoFilterGraph videoFilterGraph = _filterGraphs[_currentFilterGraphIndex];
            _previewRenderer.setCurrentFilterGraph(videoFilterGraph);
        }
    }

    public boolean isCaptionEnabled() {
        DevUtils.AssertMainThread();

        // A caption counts as enabled only when non-empty text is present.
        return _captionTextView != null && _captionTextView.getText() != null && _captionTextView.getText().length() > 0;
    }

    public void showCaptionTextView() {
        DevUtils.AssertMainThread();

        // Without video effects support, requests to show or clear the caption and to enable or
        // disable doodling are ignored.
        if (_captionTextView != null && CameraPreviewRenderer.isVideoEffectsSupported()) {
            _captionTextView.show();
        }
    }

    public void clearCaptionTextView() {
        DevUtils.AssertMainThread();

        if (_captionTextView != null && CameraPreviewRenderer.isVideoEffectsSupported()) {
            _captionTextView.setText("");
        }
    }

    public boolean isDoodleEnabled() {
        DevUtils.AssertMainThread();

        return _doodleView != null && _doodleView.isEnabled();
    }

    public void setDoodleEnabled(boolean isEnabled) {
        DevUtils.AssertMainThread();

        if (_doodleView != null && CameraPreviewRenderer.isVideoEffectsSupported()) {
            _doodleView.setEnabled(isEnabled);
        }
    }

    public void flipCamera() {
        DevUtils.AssertMainThread();

        CameraManager cameraManager = CameraManager.getInstance();
        if (cameraManager.isFlipSupported()) {
            // Flash is turned off while the old camera is still open, so setFlashOn undoes the
            // mechanism that matches that camera: night vision, the overlay or the camera flash.
            if (_flashOn) {
                setFlashOn(false);
            }
            // The flip runs as a queued task, and the buttons stay hidden until the preview
            // restarts after it.
            openCamera(true);
        }
    }

    public void zoomCameraOut() {
        DevUtils.AssertMainThread();

        CameraManager cameraManager = CameraManager.getInstance();
        if (cameraManager.isZoomSupported()) {
            cameraManager.zoomOut();
        }
    }

    public void zoomCameraIn() {
        DevUtils.AssertMainThread();

        CameraManager cameraManager = CameraManager.getInstance();
        if (cameraManager.isZoomSupported()) {
            cameraManager.zoomIn();
        }
    }

    public void toggleFlash() {
        DevUtils.AssertMainThread();

        setFlashOn(!_flashOn);
    }

    public void showFlipAndFlash() {
        DevUtils.AssertMainThread();

        CameraManager cameraManager = CameraManager.getInstance();

        if (_flipButton != null) {
            _flipButton.setVisibility((_shouldDisplayFlip && cameraManager.isFlipSupported()) ? View.VISIBLE : View.GONE);
        }

        if (_flashButton != null) {
            // The flash button also shows for the front camera, because setFlashOn handles that
            // camera with night vision or the overlay. The icon shows the opposite action: the
            // flash-off icon appears while flash is on.
            boolean flashAvailable = cameraManager.isFlashAvailable() || cameraManager.isFrontCameraOpen();
            _flashButton.setVisibility(_shouldDisplayFlash && flashAvailable ? View.VISIBLE : View.GONE);
            _flashButton.setImageResource(_flashOn ? R.drawable.ic_flash_off : R.drawable.ic_flash_on);
        }
    }

    public void hideFlipAndFlash() {
        DevUtils.AssertMainThread();

        if (_flipButton != null) {
            _flipButton.setVisibility(View.GONE);
        }

        if (_flashButton != null) {
            _flashButton.setVisibility(View.GONE);
        }
    }

    public VideoFilterGraph getCurrentFilter() {
        DevUtils.AssertMainThread();

        return _previewRenderer.getCurrentFilter();
    }

    public String getCurrentFilterName() {
        DevUtils.AssertMainThread();

        VideoFilterGraph currentFilter = getCurrentFilter();
        // Returns null when there is no current filter, whereas getCurrentFilterEnglishName below
        // returns "none".
        return currentFilter != null ? currentFilter.getName() : null;
    }

    public String getCurrentFilterEnglishName() {
        DevUtils.AssertMainThread();

        VideoFilterGraph currentFilter = getCurrentFilter();
        return currentFilter != null ? currentFilter.getEnglishName() : "none";
    }

    public void setFilterToastEnabled(boolean filterToastEnabled) {
        _filterToastEnabled = filterToastEnabled;
    }

    public void showFilterToast() {
        showFilterToast(false);
    }

    protected abstract VideoFilterGraph[] createFilterGraphs(Context context);

    protected void layoutOverlay(View view) {
        ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // The overlay fills its parent minus top and bottom margins taken from the two dimension
        // resources.
        int topMargin = getResources().getDimensionPixelSize(R.dimen.fliplip_top_margin);
        int bottomMargin = getResources().getDimensionPixelSize(R.dimen.messages_height);

        params.topMargin = topMargin;
        params.bottomMargin = bottomMargin;

        view.setLayoutParams(params);
    }

    protected boolean isPreviewOverlayNeeded() {
        return true;
    }

    protected int getRootViewId() {
        return R.layout.recorder_fragment;
    }

    final void openCamera() {
        openCamera(false);
    }

    private void openCamera(final boolean flip) {
        DevUtils.AssertMainThread();

        //  hide the flip and flash buttons until the Camera is connected.
        hideFlipAndFlash();

        _dispatchQueue.submit(new Runnable() {
            @Override
            public void run() {
                // If the app is in the background, the task does nothing and no UI callback is
                // posted.
                if (!CommonApplication.getInstance().isInBackground()) {
                    Throwable throwable = null;
                    try {
                        CameraManager cameraManager = CameraManager.getInstance();
                        if (!flip) {
                            cameraManager.openCamera();
                        } else {
                            cameraManager.flipCamera();
                        }
                    } catch (Throwable t) {
                        // Any Throwable from opening or flipping is kept and handed to the UI
                        // thread instead of being thrown on the queue.
                        throwable = t;
                    }
                    final Throwable finalThrowable = throwable;
                    ActivityUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The app may have gone to the background while the camera opened; in
                            // that case the camera is released instead of used.
                            if (CommonApplication.getInstance().isInBackground()) {
                                Log.debug("Releasing camera due to activity in background");
                                CameraManager.getInstance().releaseCamera();
                            } else if (getActivity() != null) {
                                if (finalThrowable != null) {
                                    handleCameraUnavailable(finalThrowable);
                                } else {
                                    // On success the preview is started, which in turn shows the
                                    // flip and flash buttons again.
                                    startPreview();
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    final void startPreview() {
        DevUtils.AssertMainThread();

        // Returns at once when hidden or paused; onShown calls it again when the fragment becomes
        // visible.
        if (isHiddenOrPaused()) {
            return;
        }

        // Start camera preview using the input surface of the preview renderer
        _dispatchQueue.submit(new Runnable() {
            @Override
            public void run() {
                if (!CommonApplication.getInstance().isInBackground()) {
                    Throwable throwable = null;
                    try {
                        // Do not start preview without surface
                        final SurfaceTexture surfaceTexture = _previewRenderer.getInputSurfaceTexture();
                        if (surfaceTexture == null) {
                            // Without a surface texture the task ends with no UI callback, so the
                            // buttons stay hidden until onSurfaceCreated calls startPreview again.
                            return;
                        }

                        CameraManager cameraManager = CameraManager.getInstance();

                        // When the camera's startPreview returns false, nothing is configured, but
                        // the UI still receives the success path and shows the buttons.
                        if (cameraManager.startPreview(surfaceTexture)) {
                            // Preview width and height are taken crosswise from the camera's
                            // height and width, and the encoder dimensions below use the same
                            // crosswise order, so change both together.
                            int width = cameraManager.getPreviewHeight();
                            int height = cameraManager.getPreviewWidth();
                            // For example, a thumb aspect ratio of 4/3 (about 1.333) gives a pixel
                            // aspect ratio of 0.75.
                            float previewPixelAspectRatio = 1.f / cameraManager.getThumbAspectRatio();

                            _previewRenderer.setPreviewDimensions(width, height, previewPixelAspectRatio);

                            // encoder
                            VideoQualityProfile videoQualityProfile = CommonApplication.getEnvironment().getVideoQualityProfile();
                            _previewRenderer.setEncoderDimensions(videoQualityProfile.getVideoHeight(), videoQualityProfile.getVideoWidth());

                            // The recorder may not exist yet or may already have been released, so
                            // the volatile field is read once and checked for null.
                            VideoRecorder recorder = _recorder;
                            if (recorder != null) {
                                recorder.prepareForCamera();
                            }
                        }
                    } catch (Throwable t) {
                        throwable = t;
                    }

                    final Throwable finalThrowable = throwable;
                    ActivityUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                if (finalThrowable != null) {
                                    handleCameraUnavailable(finalThrowable);
                                } else {
                                    showFlipAndFlash();
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    protected void showFilterToast(boolean initial) {
        if (CameraPreviewRenderer.isVideoEffectsSupported()) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                // Until the tip is dismissed, every call shows the swipe tutorial. Afterwards,
                // only non-initial calls (filter changes) show the filter name, so onShown then
                // shows nothing.
                if (!Preferences.getInstance().getBoolean("FILTERS_TIP_DISMISSED")) {
                    showTutorialFilterToast();
                } else if (!initial) {
                    String currentFilterName = getCurrentFilterName();
                    if (currentFilterName != null) {
                        showFilterToast(activity, currentFilterName, ToastView.Length.SHORT);
                    }
                }
            }
        }
    }

    protected void showTutorialFilterToast() {
        showFilterToast(getActivity(), getString(R.string.camera_preview_swipe_for_filters), ToastView.Length.LONG);
    }

    protected void dismissTutorialFilterToast() {
        PlatformKeyValueStore preferences = PlatformKeyValueStore.getInstance();
        // The flag is written only once; later swipes find it already set.
        if (!preferences.getBoolean("FILTERS_TIP_DISMISSED")) {
            preferences.setBoolean("FILTERS_TIP_DISMISSED", true);
        }
    }

    protected void showFilterToast(Context context, String text, ToastView.Length length) {
        // When toasts are disabled, nothing is shown and the main-thread assertion is skipped as
        // well.
        if (_filterToastEnabled) {
            DevUtils.AssertMainThread();

            // The previous toast is hidden first, so rapid swipes replace it instead of stacking.
            cancelFilterToast();
            _filterToastView.show(text, length);
        }
    }

    protected void cancelFilterToast() {
        DevUtils.AssertMainThread();

        // Requires onCreateView to have run, since _filterToastView is bound there.
        _filterToastView.hide();
    }

    final void handleCameraUnavailable(final Throwable t) {
        DevUtils.AssertMainThread();

        // Only the first failure shows the dialog; later failures are dropped until it is
        // dismissed.
        if (!_cameraUnavailableShown) {
            _cameraUnavailableShown = true;

            final CameraManager cameraManager = CameraManager.getInstance();

            // On dismiss the listener is told of the failure and the cause is reported. The flag
            // is then cleared before the camera is released, reset and reopened, so a failure in
            // that retry can show a new dialog.
            final DialogInterface.OnClickListener onDismiss = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (_listener != null) {
                        _listener.onRecordingFailed(_video);
                    }

                    Analytics.getInstance().cameraUnavailable(findExceptionCause(t));

                    Log.debug("Releasing camera prior to camera reset");
                    _cameraUnavailableShown = false;
                    cameraManager.releaseCamera();
                    cameraManager.resetCamera();
                    openCamera();
                }
            };

            DialogBuilder.showErrorAlert(new CameraUnavailableError(t),
                                         getString(R.string.recorder_fragment_camera_error_dialog_title),
                                         getString(R.string.recorder_fragment_camera_error_dialog_msg),
                                         onDismiss,
                                         null,
                                         new HashMap<String, String>() {{
                // The throwable's string form is attached as extra detail for the error alert.
                put("Throwable", t.toString());
            }});
        }
    }

    // Returns the message of the first throwable in the cause chain that has one,
    // or the class name of the given throwable if none has a message
    public static String findExceptionCause(Throwable t) {
        String rc = null;
        if (t != null ){
                Throwable lastThrowable = t;
                // For example, a RuntimeException with no message wrapping an IOException whose
                // message is "busy" yields "busy". A null argument yields null.
                while (lastThrowable != null && lastThrowable.getMessage() == null) {
                    lastThrowable = lastThrowable.getCause();
                }
                rc = lastThrowable != null ? lastThrowable.getMessage() : t.getClass().getSimpleName();
            }
        return rc;
    }

    /**
     * Implemented by the host. Calls arrive on the main thread and pass the current _video, which
     * is null before start().
     */
    public interface OnRecorderTransitionsListener {
        void onRecordingStarted(Video video);
        void onRecordingStopped(Video video);
        void onRecordingUpdateTime(Video video, long currentDurationMs, long maxDurationMs);
        void onRecordingFailed(Video video);
    }
}
