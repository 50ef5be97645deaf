/*
 * Owns one legacy android.hardware.Camera used for video preview: it picks front or back, opens it
 * with cached per-camera settings and feeds preview frames into caller-supplied byte buffers.
 * initCameras finds the camera indices (and, on API 21 and up, the camera2 device IDs) and
 * persists them in PlatformKeyValueStore. openCamera then builds or reuses a CameraDetails for the
 * chosen side, and its init derives the preview size, flash, focus, thumbnail ratio and rotation
 * and caches them under keys suffixed with the camera index. Callers open, start a preview on a
 * SurfaceTexture, add buffers and release. Most methods synchronize on the instance, and
 * resetCamera clears persisted values so the next open probes the hardware again.
 */
package co.prisator.common.video.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.os.Build;
import android.util.Pair;

import co.prisator.common.CommonApplication;
import co.prisator.common.EventBus;
import co.prisator.common.errors.CameraUnavailableError;
import co.prisator.common.ui.screens.base.BaseActionBarActivity;
import co.prisator.hbmx.PlatformKeyValueStore;

import java.util.List;

import com.squareup.otto.Subscribe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CameraManager {

    private static final String FRONT_CAMERA_INDEX = "FRONT_CAMERA_INDEX";
    private static final String BACK_CAMERA_INDEX = "BACK_CAMERA_INDEX";
    private static final String CURRENT_CAMERA_INDEX = "CURRENT_CAMERA_INDEX";
    private static final String FRONT_CAMERA_DEVICE_ID = "FRONT_CAMERA_DEVICE_ID";
    private static final String BACK_CAMERA_DEVICE_ID = "BACK_CAMERA_DEVICE_ID";
    /**
     * Per-camera keys are used with the camera index appended, so index 1 reads and writes
     * "CAMERA_PREVIEW_WIDTH_V21".
     */
    private static final String CAMERA_PREVIEW_WIDTH = "CAMERA_PREVIEW_WIDTH_V2";
    private static final String CAMERA_PREVIEW_HEIGHT = "CAMERA_PREVIEW_HEIGHT_V2";
    private static final String CAMERA_FLASH_AVAILABLE = "CAMERA_FLASH_AVAILABLE_V2";
    private static final String CAMERA_FOCUS_MODE = "CAMERA_FOCUS_MODE_V2";
    private static final String CAMERA_THUMB_ASPECT_RATIO = "CAMERA_THUMB_ASPECT_RATIO_V2";
    private static final String CAMERA_DISPLAY_ROTATION = "CAMERA_DISPLAY_ROTATION_V3";
    /**
     * Zoom step in Camera zoom-index units, not a ratio; zoomIn and zoomOut clamp each step to the
     * range 0 to getMaxZoom().
     */
    private static final int CAMERA_ZOOM_DELTA = 3;

    private static CameraManager _instance;
    private static final Logger Log = LoggerFactory.getLogger(CameraManager.class);

    private Camera _camera;
    private SurfaceTexture _currentSurfaceTexture;
    private CameraDetails _currentCameraDetails;
    private CameraDetails _backCameraDetails;
    private CameraDetails _frontCameraDetails;
    /**
     * The index fields are volatile because hasBackCamera, hasFrontCamera, isFrontCameraOpen and
     * getRotation read them without taking the lock; -1 means no such camera.
     */
    private volatile int _frontCameraIndex = -1;
    private volatile int _backCameraIndex = -1;
    /**
     * Index that openCamera will open next; initCameras sets it, and flipCamera switches it
     * between the front and back indices.
     */
    private volatile int _currentCameraIndex = -1;
    private volatile String _frontCameraDeviceID;
    private volatile String _backCameraDeviceID;
    /**
     * Index of the camera actually held in _camera, or -1 after releaseCamera; openCamera compares
     * it with _currentCameraIndex.
     */
    private int _openCameraIndex = -1;
    private int _currentZoom = 0;
    private Object _releaseListener;
    private boolean _initted;

    private CameraManager() {

    }

    /**
     * Settings for one physical camera, made lazily by openCamera and kept for the life of the
     * manager; the fields are volatile so the outer getters see values written inside init.
     */
    private class CameraDetails {

        private final int _index;
        private final String _id;

        private volatile int _previewWidth;
        private volatile int _previewHeight;
        private volatile float _thumbAspectRatio;
        private volatile int _displayRotation;
        private volatile boolean _flashAvailable;
        private volatile boolean _zoomSupported;
        private volatile String _focusMode;
        private boolean _initted = false;

        public CameraDetails(int index, String API21DeviceID) {
            _index = index;
            _id = API21DeviceID;
        }

        public float getThumbAspectRatio() {
            return _thumbAspectRatio;
        }

        public String getFocusMode() {
            return _focusMode;
        }

        public int getPreviewWidth() {
            return _previewWidth;
        }

        public int getPreviewHeight() {
            return _previewHeight;
        }

        public int getDisplayRotation() {
            return _displayRotation;
        }

        public boolean isFlashAvailable() {
            return _flashAvailable;
        }

        public boolean isZoomSupported() {
            return _zoomSupported;
        }

        /**
         * Runs once per object until reset: each setting is read from the store if present,
         * otherwise probed from the supplied Parameters and written back. The zoom flag is the
         * only value probed every time, because it is never stored.
         */
        public synchronized void init(final Parameters params) {
            if (! _initted) {
                PlatformKeyValueStore store = PlatformKeyValueStore.getInstance();

                // Width and height are cached as a pair; if either key is missing, both are
                // recomputed through getBestSize.
                if (store.contains(CAMERA_PREVIEW_WIDTH + _index) && store.contains(CAMERA_PREVIEW_HEIGHT + _index)) {
                    _previewWidth = store.getInteger(CAMERA_PREVIEW_WIDTH + _index);
                    _previewHeight = store.getInteger(CAMERA_PREVIEW_HEIGHT + _index);
                } else {
                    Pair<Integer, Integer> desired = CommonApplication.getEnvironment().getTargetPreviewDimensions();
                    Pair<Integer, Integer> best = getBestSize(params.getSupportedPreviewSizes(), desired);
                    _previewWidth = best.first;
                    _previewHeight = best.second;
                    Log.trace("Desired preview size: " + desired.first + "x" + desired.second);
                    Log.trace("Best supported preview size: " + _previewWidth + "x" + _previewHeight);
                    store.setInteger(CAMERA_PREVIEW_WIDTH + _index, _previewWidth);
                    store.setInteger(CAMERA_PREVIEW_HEIGHT + _index, _previewHeight);
                }

                if (store.contains(CAMERA_FLASH_AVAILABLE + _index)) {
                    _flashAvailable = store.getBoolean(CAMERA_FLASH_AVAILABLE + _index);
                } else {
                    _flashAvailable = false;

                    // Reads the outer current index, so this relies on openCamera having pointed
                    // _currentCameraIndex at this camera before calling init; the front camera is
                    // always reported as having flash.
                    if (isFrontCameraOpen()) {
                        _flashAvailable = true;
                    } else {
                        // getSupportedFlashModes may return null, which leaves the flag false;
                        // only FLASH_MODE_ON counts, even though setFlashEnabled later uses torch
                        // mode.
                        List<String> flashModes = params.getSupportedFlashModes();
                        if (flashModes != null) {
                            for (String flashMode : flashModes) {
                                if (flashMode.equals(Parameters.FLASH_MODE_ON)) {
                                    _flashAvailable = true;
                                    break;
                                }
                            }
                        }
                    }

                    store.setBoolean(CAMERA_FLASH_AVAILABLE + _index, _flashAvailable);
                }

                _zoomSupported = (params.isSmoothZoomSupported() || params.isZoomSupported());

                if (store.contains(CAMERA_FOCUS_MODE + _index)) {
                    _focusMode = store.getString(CAMERA_FOCUS_MODE + _index);
                } else {
                    // Continuous video focus is preferred, then single auto focus. If neither is
                    // listed, _focusMode stays null, and openCamera skips setting a focus mode.
                    List<String> focusModes = params.getSupportedFocusModes();
                    if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                        Log.trace("Setting camera to continuous auto-focus");
                        _focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
                    } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        Log.trace("Setting camera to single auto-focus");
                        _focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
                    }
                    store.setString(CAMERA_FOCUS_MODE + _index, _focusMode);
                }

                if (store.contains(CAMERA_THUMB_ASPECT_RATIO + _index)) {
                    _thumbAspectRatio = store.getFloat(CAMERA_THUMB_ASPECT_RATIO + _index);
                } else {
                    Camera.Size thumbSize = params.getJpegThumbnailSize();
                    // Stored as width over height, e.g. a 320x240 thumbnail gives 1.333.
                    _thumbAspectRatio = (float) thumbSize.width / (float) thumbSize.height;
                    store.setFloat(CAMERA_THUMB_ASPECT_RATIO + _index, _thumbAspectRatio);
                }

                if (store.contains(CAMERA_DISPLAY_ROTATION + _index)) {
                    _displayRotation = store.getInteger(CAMERA_DISPLAY_ROTATION + _index);
                } else {
                    // Sensor orientation from camera2 is used only on API 21 and up and when the
                    // device is not on the override list; otherwise the value is 90 degrees.
                    if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) && (! isDefaultRotationOverrideNeeded())) {
                        _displayRotation = getAPI21Rotation();
                    } else {
                        _displayRotation = 90;
                    }
                    store.setInteger(CAMERA_DISPLAY_ROTATION + _index, _displayRotation);
                }
                _initted = true;
            }
        }

        /**
         * Clears the init flag and the cached keys, so the next init probes the camera again.
         */
        public synchronized void reset() {
            _initted = false;
            PlatformKeyValueStore store = PlatformKeyValueStore.getInstance();
            store.remove(CAMERA_PREVIEW_WIDTH + _index);
            store.remove(CAMERA_PREVIEW_HEIGHT + _index);
            store.remove(CAMERA_FLASH_AVAILABLE + _index);
            store.remove(CAMERA_FOCUS_MODE + _index);
            store.remove(CAMERA_DISPLAY_ROTATION + _index);
        }

        // Devices that must use the default 90 degree rotation instead of the sensor orientation
        private boolean isDefaultRotationOverrideNeeded() {
            return (Build.MANUFACTURER.equals("samsung") &&
                    Build.MODEL.equals("SM-T530NU") &&
                    Build.DEVICE.equals("matissewifiue")) ||

                    (Build.MANUFACTURER.equals("Tianshi Digi-Land") &&
                            Build.MODEL.equals("NS-P16AT10") &&
                            Build.DEVICE.equals("NS-P16AT10")) ||

                    (Build.MANUFACTURER.equals("samsung") &&
                            Build.MODEL.equals("SM-T800") &&
                            Build.DEVICE.equals("chagallwifi"));
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private int getAPI21Rotation() {
            // Starts at 90 so that a CameraAccessException still yields a usable rotation.
            android.hardware.camera2.CameraManager manager = (android.hardware.camera2.CameraManager)CommonApplication.getInstance().getSystemService(Context.CAMERA_SERVICE);
            int rotation = 90;
            try {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(_id);
                rotation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                if (_id == _frontCameraDeviceID) {
                    // For the front camera the sensor orientation is mirrored, e.g. 270 becomes 90
                    // and 90 becomes 270.
                    rotation = 360 - rotation;
                }
            } catch (CameraAccessException e) {
                Log.error("Error accessing API 21 camera rotation", e);
            }
            return rotation;
        }
    }

    /**
     * This getter and the two preview-size getters return 0 until openCamera has set current
     * details; the Throwable only puts a stack trace in the log.
     */
    public synchronized float getThumbAspectRatio() {
        float result = 0;
        if (_currentCameraDetails == null) {
            Log.error("getThumbAspectRatio() called with null camera details", new Throwable("null camera details"));
        } else {
            result = _currentCameraDetails.getThumbAspectRatio();
        }
        return result;
    }

    public synchronized int getPreviewWidth() {
        int result = 0;
        if (_currentCameraDetails == null) {
            Log.error("getPreviewWidth() called with null camera details", new Throwable("null camera details"));
        } else {
            result = _currentCameraDetails.getPreviewWidth();
        }
        return result;
    }

    public synchronized int getPreviewHeight() {
        int result = 0;
        if (_currentCameraDetails == null) {
            Log.error("getPreviewHeight() called with null camera details", new Throwable("null camera details"));
        } else {
            result = _currentCameraDetails.getPreviewHeight();
        }
        return result;
    }

    public synchronized boolean isFlashAvailable() {
        // Returns false rather than logging when no camera has been opened yet.
        return (_currentCameraDetails == null) ? false : _currentCameraDetails.isFlashAvailable();
    }

    public boolean hasBackCamera() {
        return _backCameraIndex != -1;
    }

    public boolean hasFrontCamera() {
        return _frontCameraIndex != -1;
    }

    public boolean isFlipSupported() {
        return hasBackCamera() && hasFrontCamera();
    }

    public boolean isZoomSupported() {
        return _currentCameraDetails.isZoomSupported();
    }

    public boolean isFrontCameraOpen() {
        return (_currentCameraIndex == _frontCameraIndex);
    }

    public boolean isBackCameraOpen() {
        return (_currentCameraIndex == _backCameraIndex);
    }

    public int getRotation() {
        // Fixed 270 or 90 by side, independent of the stored display rotation. With no cameras at
        // all, both indices are -1, so this returns 270.
        return (_currentCameraIndex == _frontCameraIndex) ? 270 : 90;
    }

    /**
     * Uses torch mode so the light stays on during preview or recording; any failure from the
     * driver is logged and swallowed.
     */
    public synchronized void setFlashEnabled(boolean enable) {
        if (_camera != null) {
            try {
                Parameters parameters = _camera.getParameters();
                parameters.setFlashMode(enable ? Parameters.FLASH_MODE_TORCH : Parameters.FLASH_MODE_OFF);
                _camera.setParameters(parameters);
            } catch (Throwable e) {
                Log.warn("Failed to enable/disable flash", e);
            }
        }
    }

    public synchronized void zoomIn() {
        if (_camera != null && isZoomSupported()) {
            Parameters params = _camera.getParameters();
            // Worked example: max 10, current 9 gives 9 + 3 = 12, clamped to 10; at 10 the call
            // does nothing.
            if (_currentZoom < params.getMaxZoom()) {
                _currentZoom += CAMERA_ZOOM_DELTA;
                if (_currentZoom > params.getMaxZoom()) {
                    _currentZoom = params.getMaxZoom();
                }
                // Smooth zoom animates to the target in the driver; otherwise the zoom index is
                // set in one step through the parameters.
                if (params.isSmoothZoomSupported()) {
                    _camera.startSmoothZoom(_currentZoom);
                } else {
                    params.setZoom(_currentZoom);
                    _camera.setParameters(params);
                }
            }
        }
    }

    public synchronized void zoomOut() {
        if (_camera != null && isZoomSupported()) {
            Parameters params = _camera.getParameters();
            // Worked example: current 2 gives 2 - 3 = -1, clamped to 0; at 0 the call does
            // nothing.
            if (_currentZoom > 0) {
                _currentZoom -= CAMERA_ZOOM_DELTA;
                if (_currentZoom < 0) {
                    _currentZoom = 0;
                }
                if (params.isSmoothZoomSupported()) {
                    _camera.startSmoothZoom(_currentZoom);
                } else {
                    params.setZoom(_currentZoom);
                    _camera.setParameters(params);
                }
            }
        }
    }

    /**
     * Does nothing while a camera is held, so a caller must releaseCamera first to change cameras
     * (as flipCamera does). It lazily runs initCameras on the first call or after resetCamera.
     */
    public synchronized void openCamera() throws Throwable {
        Log.info("Opening camera: " + _currentCameraIndex);
        if (_camera == null) {
            if (! _initted) {
                initCameras();
            }

            // Skipped when no camera was found, leaving _camera null without an exception.
            if ((_currentCameraIndex != -1) && (_currentCameraIndex != _openCameraIndex)) {
                _camera = Camera.open(_currentCameraIndex);

                if (_camera == null) {
                    throw new CameraUnavailableError("native camera open returned null");
                }

                _openCameraIndex = _currentCameraIndex;

                if (isFrontCameraOpen()) {
                    if (_frontCameraDetails == null) {
                        _frontCameraDetails = new CameraDetails(_frontCameraIndex, _frontCameraDeviceID);
                    }
                    _currentCameraDetails = _frontCameraDetails;
                } else {
                    if (_backCameraDetails == null) {
                        _backCameraDetails = new CameraDetails(_backCameraIndex, _backCameraDeviceID);
                    }
                    _currentCameraDetails = _backCameraDetails;
                }

                // A newly opened camera starts unzoomed, so the zoom counter is reset to match.
                _currentZoom = 0;

                Parameters params = _camera.getParameters();
                // init must run before the size is read, since it fills in the preview width and
                // height used on the next line.
                _currentCameraDetails.init(params);
                params.setPreviewSize(_currentCameraDetails.getPreviewWidth(), _currentCameraDetails.getPreviewHeight());
                // NV21 is the frame layout that addCallbackBuffers sizes its buffers for.
                params.setPreviewFormat(ImageFormat.NV21);
                params.setRecordingHint(true);

                Log.info("Camera parameters:\n" + params.flatten());

                // The size, format and recording hint are applied before the focus mode, so a
                // rejected focus mode, caught below, leaves them in effect.
                _camera.setParameters(params);

                try {
                    String focusMode = _currentCameraDetails.getFocusMode();
                    if (focusMode != null) {
                        params.setFocusMode(focusMode);
                        _camera.setParameters(params);
                    }
                } catch (Throwable t) {
                    Log.warn("Failed attempting to set focus mode", t);
                }

                try {
                    _camera.setDisplayOrientation(_currentCameraDetails.getDisplayRotation());
                } catch (Throwable t) {
                    Log.warn("Failed setting display orientation", t);
                }

                // Registers a listener that releases the camera when the app leaves its known
                // activities. The listener is created and registered only on the first open, and
                // stays registered for later opens.
                if (_releaseListener == null) {
                    _releaseListener = new Object() {
                        @Subscribe
                        public void leavingKnownActivity(BaseActionBarActivity.LeavingKnownActvitiesEvent ev) {
                            releaseCamera();
                        }
                    };

                    EventBus.getInstance().register(_releaseListener);
                }
            }
        }
    }

    /**
     * Toggles between front and back. Callers check isFlipSupported() first: with one camera the
     * index would become -1 and no camera would open.
     */
    public synchronized void flipCamera() throws Throwable {
        // Any index other than the front one counts as the back, so the swap toggles between the
        // two stored indices.
        _currentCameraIndex = (_currentCameraIndex == _frontCameraIndex) ? _backCameraIndex : _frontCameraIndex;

        releaseCamera();
        openCamera();
    }

    public synchronized void releaseCamera() {
        Log.info("Releasing camera: " + _openCameraIndex);

        if (_camera != null) {
            // The preview is stopped first, which also clears the preview callback and the tracked
            // texture, so a later startPreview is not skipped as a duplicate.
            stopPreview();
            _camera.release();
            _camera = null;

            // _currentCameraDetails is kept, so the size and flash getters still report the last
            // camera after release.
            _openCameraIndex = -1;
        }
    }

    /**
     * Only persisted data and flags are cleared; the camera stays open, and the in-memory indices
     * keep their values until the next initCameras call.
     */
    public synchronized void resetCamera() {
        PlatformKeyValueStore store = PlatformKeyValueStore.getInstance();
        store.remove(FRONT_CAMERA_INDEX);
        store.remove(BACK_CAMERA_INDEX);
        store.remove(CURRENT_CAMERA_INDEX);

        if (_frontCameraDetails != null) {
            _frontCameraDetails.reset();
        }
        if (_backCameraDetails != null) {
            _backCameraDetails.reset();
        }

        _initted = false;
    }

    /**
     * Returns true only when it actually (re)starts the preview; passing the texture already in
     * use is a no-op that returns false. Camera errors from setPreviewTexture or startPreview
     * propagate to the caller.
     */
    public synchronized boolean startPreview(SurfaceTexture st) throws Throwable {
        boolean previewStarted = false;

        if (_camera != null) {
            if ((_currentSurfaceTexture == null) || (_currentSurfaceTexture != st)) {
                stopPreview();

                _camera.setPreviewTexture(st);
                _camera.startPreview();

                _currentSurfaceTexture = st;
                previewStarted = true;
            }
        }

        return previewStarted;
    }

    public synchronized void stopPreview() {
        if (_camera != null) {
            _camera.stopPreview();
            // Removing the callback here means a caller must call setPreviewCallback again after
            // each startPreview.
            _camera.setPreviewCallback(null);
            _currentSurfaceTexture = null;
        }
    }

    public synchronized void setPreviewCallback(Camera.PreviewCallback callback) {
        if (_camera != null) {
            // The with-buffer variant only delivers frames into buffers queued through
            // addCallbackBuffers or addCallbackBuffer.
            _camera.setPreviewCallbackWithBuffer(callback);
        }
    }

    public synchronized void addCallbackBuffers(int count) {
        if (_camera != null) {
            // One NV21 frame: width times height times 12 bits over 8, e.g. 640x480 gives 460800
            // bytes. The product is formed before the integer division.
            int coefficient = _currentCameraDetails.getPreviewWidth() * _currentCameraDetails.getPreviewHeight()
                    * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
            for (int i = 0; i < count; i++) {
                _camera.addCallbackBuffer(new byte[coefficient]);
            }
        }
    }

    /**
     * Used to hand a buffer back after a frame has been processed, so the camera can fill it
     * again.
     */
    public synchronized void addCallbackBuffer(byte[] buffer) {
        if (_camera != null) {
            _camera.addCallbackBuffer(buffer);
        }
    }

    public synchronized boolean isInitted() {
        return _initted;
    }

    public synchronized void initCameras() {
        PlatformKeyValueStore store = PlatformKeyValueStore.getInstance();

        // Enumeration runs only when any of the three index keys is missing; otherwise the stored
        // indices are used as-is.
        if (! store.contains(FRONT_CAMERA_INDEX) || ! store.contains(BACK_CAMERA_INDEX) || ! store.contains(CURRENT_CAMERA_INDEX)) {
            CameraInfo cameraInfo = new CameraInfo();
            int numberOfCameras = Camera.getNumberOfCameras();
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.getCameraInfo(i, cameraInfo);

                if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
                    // If several cameras face the same way, the last one in enumeration order is
                    // kept.
                    _frontCameraIndex = i;
                } else if (cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK) {
                    _backCameraIndex = i;
                }
            }

            // The front camera is the default starting camera; the back camera is used only when
            // there is no front one.
            if (_frontCameraIndex != -1) {
                _currentCameraIndex = _frontCameraIndex;
            } else if (_backCameraIndex != -1) {
                _currentCameraIndex = _backCameraIndex;
            }

            // -1 is stored as well, so a device without one side is not enumerated again.
            store.setInteger(FRONT_CAMERA_INDEX, _frontCameraIndex);
            store.setInteger(BACK_CAMERA_INDEX, _backCameraIndex);
            store.setInteger(CURRENT_CAMERA_INDEX, _currentCameraIndex);
        } else {
            _frontCameraIndex = store.getInteger(FRONT_CAMERA_INDEX);
            _backCameraIndex = store.getInteger(BACK_CAMERA_INDEX);
            _currentCameraIndex = store.getInteger(CURRENT_CAMERA_INDEX);
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            loadAPI21CameraIDs();
        }
        _initted = true;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void loadAPI21CameraIDs() {
        PlatformKeyValueStore store = PlatformKeyValueStore.getInstance();

        // Both IDs are looked up again if either key is missing; on a CameraAccessException
        // nothing is stored, so the lookup is retried on the next call.
        if (!store.contains(FRONT_CAMERA_DEVICE_ID) || !store.contains(BACK_CAMERA_DEVICE_ID)) {
            android.hardware.camera2.CameraManager manager = (android.hardware.camera2.CameraManager)CommonApplication.getInstance().getSystemService(Context.CAMERA_SERVICE);
            try {
                for (String id : manager.getCameraIdList()) {
                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                    int facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                    if (facing == CameraMetadata.LENS_FACING_FRONT) {
                        _frontCameraDeviceID = id;
                    } else if (facing == CameraMetadata.LENS_FACING_BACK) {
                        _backCameraDeviceID = id;
                    }
                }

                store.setString(FRONT_CAMERA_DEVICE_ID, _frontCameraDeviceID);
                store.setString(BACK_CAMERA_DEVICE_ID, _backCameraDeviceID);

            } catch (CameraAccessException e) {
                Log.error("Error accessing API 21 cameras", e);
            }
        } else {
            _frontCameraDeviceID = store.getString(FRONT_CAMERA_DEVICE_ID);
            _backCameraDeviceID = store.getString(BACK_CAMERA_DEVICE_ID);
        }
    }

    /**
     * Lazily creates the single instance under the class lock, so concurrent first calls share one
     * object.
     */
    public synchronized static CameraManager getInstance() {
        if (_instance == null) {
            _instance = new CameraManager();
        }

        return _instance;
    }

    /**
     * Picks the supported size whose pixel area is closest to the desired area; ties keep the
     * earlier size because the test is strict. Worked example: desired 1280x720 (921600) against
     * 1920x1080, 1280x720 and 640x480 picks 1280x720 with difference 0.
     */
    private static Pair<Integer, Integer> getBestSize(List<Camera.Size> sizes, Pair<Integer, Integer> desired) {
        Camera.Size result = null;
        if (sizes != null) {
            float lastDiff = Float.MAX_VALUE;
            float desiredArea = desired.first * desired.second;
            for (Camera.Size size : sizes) {
                final float area = size.width * size.height;
                final float diff = Math.abs(area - desiredArea);

                if (diff < lastDiff) {
                    result = size;
                    lastDiff = diff;
                }
            }
        }

        Pair<Integer, Integer> finalResult;
        Point screenSize = CommonApplication.getInstance().getDisplaySize();
        if (result == null) {
            finalResult = new Pair<Integer, Integer>(640, 480);
            Log.warn("No preview sizes found, using: " + finalResult.first + " " + finalResult.second);
        } else if ((result.width >= screenSize.y) || (result.height >= screenSize.x)) {
            finalResult = new Pair<Integer, Integer>(640, 480);
            Log.warn("Best preview size >= screen size, using: " + finalResult.first + " " + finalResult.second);
        } else {
            finalResult = new Pair<Integer, Integer>(result.width, result.height);
            Log.trace("Best preview found: " + finalResult.first + " " + finalResult.second);
        }

        return finalResult;
    }
}
