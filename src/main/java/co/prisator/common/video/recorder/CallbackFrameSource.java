package co.prisator.common.video.recorder;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.os.Build;

import co.prisator.common.features.FeatureManager;
import co.prisator.common.video.camera.CameraManager;
import co.prisator.common.video.codec.Codec;
import co.prisator.common.video.codec.CodecFactory;
import co.prisator.common.video.codec.CodecOption;
import co.prisator.common.video.codec.ImageFormatConverter;
import co.prisator.common.video.codec.SoftwareVideoEncoder;
import co.prisator.hbmx.FlipType;
import co.prisator.hbmx.Hbmx;
import co.prisator.hbmx.Rotation;
import co.prisator.hbmx.RotationFilterIntf;
import co.prisator.hbmx.VideoSettings;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class CallbackFrameSource implements FrameSource {
    private static final Logger Log = LoggerFactory.getLogger(CallbackFrameSource.class);

    private final RecordingSession _recordingSession;
    private final MediaFormat _videoFormat;
    private final Codec _videoEncoder;
    private final ImageFormatConverter _formatConverter;
    private final LinkedList<VideoFrame> _pendingFrames;
    private final Object _recordLock;
    private RotationFilterIntf _rotationFilter;
    private boolean _configuredForFrontCamera;
    private volatile boolean _configureFilterOnNextFrame;
    private PreviewCallback _previewCallback;
    private int _frameCount;

    public CallbackFrameSource(RecordingSession recordingSession, MediaFormat videoFormat, CodecOption videoCodecOption) {
        _recordingSession = recordingSession;
        _videoFormat = videoFormat;
        _formatConverter = new ImageFormatConverter();
        _pendingFrames = new LinkedList<>();
        _recordLock = recordingSession.getRecordLock();

        // A hardware encoder that fails to configure is dropped and the software encoder used
        // instead; software setup failures propagate.
        boolean useHardwareEncoder = CodecFactory.isHardwareVideoEncodingSupported() && !FeatureManager.forceSoftwareEncoder.get();

        Codec videoEncoder = null;
        if (useHardwareEncoder) {
            Log.info("Creating hardware callback video encoder");
            videoEncoder = CodecFactory.createHardwareEncoder();
            try {
                videoEncoder.setFormat(_videoFormat);
                videoEncoder.configureCodecOption(videoCodecOption);
            } catch (Exception ex) {
                Log.warn("Failed to configure video encoder", ex);
                videoEncoder = null;
            }
        }

        // Fall back to the software encoder
        if (videoEncoder == null) {
            Log.info("Creating software callback video encoder");
            videoEncoder = new SoftwareVideoEncoder();
            videoEncoder.setFormat(_videoFormat);
            videoEncoder.configureCodecOption(videoCodecOption);
        }

        _videoEncoder = videoEncoder;
    }

    @Override
    public Codec getVideoEncoder() {
        return _videoEncoder;
    }

    /**
     * Called on the recording session queue
     */
    @Override
    public void prepareForCamera() {
        _recordingSession.assertRunningOnQueue();

        if (_recordingSession.isRecording()) {
            if (_previewCallback != null) {
                // Closing first stops new frames from being queued while the queue drains.
                _previewCallback.close();
            }

            // Wait until any pending data has written to the encoder
            synchronized (_recordLock) {
                try {
                    // encodeFrame notifies after each removal, which lets this loop drain the
                    // queue. On interrupt it stops waiting and goes on anyway.
                    while (_pendingFrames.size() != 0) {
                        _recordLock.wait();
                    }
                } catch (InterruptedException ex) {
                    Log.warn("prepareForCamera interrupted", ex);
                }
            }

            // Reconfigure the rotation filter on the next frame
            _configureFilterOnNextFrame = true;
        }

        CameraManager camera = CameraManager.getInstance();
        // The old callback is cleared before buffers are added so no frame arrives at a closed
        // callback.
        camera.setPreviewCallback(null);
        camera.addCallbackBuffers(5);
        _previewCallback = new PreviewCallback();
        camera.setPreviewCallback(_previewCallback);
    }

    /**
     * Called on the video encoder thread just before entering the frame loop
     */
    @Override
    public void preEncoderLoop() {
        _recordingSession.assertOnVideoEncoderThread();

        // Configure filter chain once for the video encoder thread and the initial frame size
        _formatConverter.setSourceFormat(22);
        int intputFormat = CodecFactory.getEffectiveEncoderColorFormat(_videoEncoder);
        _formatConverter.setDestFormat(intputFormat);
        _configuredForFrontCamera = CameraManager.getInstance().isFrontCameraOpen();

        configureRotationFilter();
    }

    /**
     * The frame loop - called until it returns false
     */
    @Override
    public boolean encodeFrame() throws InterruptedException {
        _recordingSession.assertOnVideoEncoderThread();

        // We always lock when looking at pending frames
        VideoFrame videoFrame;
        // Returns false only when the queue is empty and the session is released or the wait was
        // interrupted. Frames still queued at release are encoded first.
        synchronized (_recordLock) {

            try {
                // Wait for frames
                while (_pendingFrames.size() == 0 && !_recordingSession.isReleased()) {
                    _recordLock.wait();
                }
            } catch (InterruptedException e) {
                Log.trace("encodeFrame() interrupted");
                // Ignore InterruptedException - we treat this the same as an EOS
            }
            if (_pendingFrames.isEmpty()) {
                // No more frames, return false to exit encoder loop
                return false;
            }
            videoFrame = _pendingFrames.removeFirst();
            // We just emptied out a buffer, let the producer know
            _recordLock.notify();
        }

        CameraManager camera = CameraManager.getInstance();

        // Reconfigure the rotation filter after the camera was prepared again
        if (_configureFilterOnNextFrame) {
            _configureFilterOnNextFrame = false;
            configureRotationFilter();
        }

        // Apply filter chain to get the data we need to encode
        byte[] encodableFrame = videoFrame.data;
        if (_rotationFilter != null) {
            encodableFrame = _rotationFilter.filter(videoFrame.data);
        }

        // Convert frame to proper format for encoder
        if (encodableFrame.length > 0) {
            int width = _videoFormat.getInteger(MediaFormat.KEY_WIDTH);
            int height = _videoFormat.getInteger(MediaFormat.KEY_HEIGHT);

            // Converts in place; the same array is then copied into the encoder.
            _formatConverter.convert(encodableFrame, width, height);

            // Write it to the encoder
            ByteBuffer buffer = _videoEncoder.getNextInputBuffer(null);
            // With no free input buffer the frame is silently dropped, but its camera buffer is
            // still returned.
            if (buffer != null) {
                buffer.put(encodableFrame);
                ((Buffer) buffer).rewind();
                _videoEncoder.queueSample(encodableFrame.length, videoFrame.pts, 0);
            }
        }

        // Let camera API reuse this buffer
        camera.addCallbackBuffer(videoFrame.data);
        return true;
    }

    /**
     * Called on the video encoder thread just after the frame loop exits
     */
    @Override
    public void postEncoderLoop() {
        _recordingSession.assertOnVideoEncoderThread();

        CameraManager camera = CameraManager.getInstance();
        camera.setPreviewCallback(null);
    }

    private void configureRotationFilter() {
        _recordingSession.assertOnVideoEncoderThread();

        CameraManager camera = CameraManager.getInstance();

        // True when the camera facing is unchanged since preEncoderLoop, not when the front camera
        // is open.
        boolean configuredForFrontCamera = _configuredForFrontCamera == camera.isFrontCameraOpen();

        MediaFormat sourceFormat = new MediaFormat();
        sourceFormat.setString(MediaFormat.KEY_MIME, _videoFormat.getString(MediaFormat.KEY_MIME));
        sourceFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, 22);
        sourceFormat.setInteger(MediaFormat.KEY_HEIGHT, _videoFormat.getInteger(MediaFormat.KEY_HEIGHT));
        sourceFormat.setInteger(MediaFormat.KEY_WIDTH, _videoFormat.getInteger(MediaFormat.KEY_WIDTH));

        VideoSettings sourceSettings = Hbmx.videoSettingsForFormat(sourceFormat, 0);

        // The filter chain below only needs to un-rotate and flip the buffer
        Rotation rotation = Rotation.ROTATE180;
        FlipType flip = FlipType.NONE;

        // Same camera as when the encoder loop started
        if (configuredForFrontCamera) {
            rotation = Rotation.ROTATE0;
        }

        if (camera.isFrontCameraOpen()) {
            int cameraRotation = camera.getRotation();
            // Mirroring axis depends on sensor orientation: upright rotations flip horizontally,
            // sideways ones vertically.
            if (cameraRotation == 0 || cameraRotation == 180) {
                flip = FlipType.HORIZONTAL;
            } else {
                flip = FlipType.VERTICAL;
            }
        }

        _rotationFilter = RotationFilterIntf.create(sourceSettings, rotation, flip);
    }

    private class PreviewCallback implements Camera.PreviewCallback {
        /**
         * Read and written only under the record lock.
         */
        private boolean _closed;

        public void close() {
            synchronized (_recordLock) {
                _closed = true;
            }
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            CameraManager cameraManager = CameraManager.getInstance();

            boolean queued = false;

            // Queue the frame for the encoder thread
            if (_recordingSession.isRecording()) {
                try {
                    // A negative pts marks a frame to drop; the frame count grows only for
                    // accepted frames.
                    long pts = _recordingSession.getPtsForFrame(_frameCount);
                    if (pts < 0) {
                        // Drop the frame
                    } else {
                        _frameCount++;
                        synchronized (_recordLock) {
                            // Make sure close wasn't called
                            if (!_closed) {
                                VideoFrame newFrame = new VideoFrame();
                                newFrame.data = data;
                                newFrame.pts = pts;
                                // Notify the encoder thread of incoming frame
                                _pendingFrames.addLast(newFrame);
                                _recordLock.notify();
                                queued = true;
                            }
                        }
                    }
                } catch (Throwable ex) {
                    Log.error("Error pending of preview frame", ex);
                    // Fall through and return the buffer to the camera
                }
            }

            // Every buffer not queued must go back to the camera, or it runs out of callback
            // buffers.
            if (!queued) {
                // If we didn't queue the frame above, then re-queue the buffer now on the calling thread
                cameraManager.addCallbackBuffer(data);
            }
        }
    }

    private class VideoFrame {
        byte[] data;
        long pts;
    }
}
