/*
 * Feeds camera preview textures into a hardware surface encoder for one recording session. The
 * renderer thread calls onFrameAvailable with a texture ID and timestamp. That pair goes into a
 * single pending slot guarded by the session's record lock. encodeFrame waits on the lock, takes
 * the slot and draws the texture into the encoder's input surface through a GPUImage filter.
 * preEncoderLoop must run on the encoder thread before any encodeFrame call, because it makes the
 * encoder current and builds the buffers and filter. postEncoderLoop unregisters the listener and
 * destroys the filter.
 */
package co.prisator.common.video.recorder;

import android.annotation.TargetApi;
import android.media.MediaFormat;
import android.os.Build;

import co.prisator.common.ui.widgets.GLTextureView;
import co.prisator.common.video.camera.CameraManager;
import co.prisator.common.video.camera.CameraPreviewRenderer;
import co.prisator.common.video.codec.Codec;
import co.prisator.common.video.codec.CodecOption;
import co.prisator.common.video.codec.SurfaceEncoder;
import co.prisator.common.video.gl.GPUImageUtils;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class SurfaceFrameSource implements CameraPreviewRenderer.CameraPreviewRendererListener,
        FrameSource {
    private static final Logger Log = LoggerFactory.getLogger(SurfaceFrameSource.class);

    private final Codec _videoEncoder;
    private final RecordingSession _recordingSession;
    private final MediaFormat _videoFormat;
    private final CameraPreviewRenderer _renderer;
    /**
     * Same monitor object the session hands out, so waits and notifies here share it with the
     * session.
     */
    private final Object _recordLock;

    private FloatBuffer _positionBuffer;
    private FloatBuffer _texCoordBuffer;

    private long _pendingPts;
    /**
     * A value of 0 marks the slot as empty; any other value is a frame waiting for encodeFrame.
     */
    private int _pendingTextureID;
    private int _frameCount;
    /**
     * Volatile because the encoder thread writes it and the renderer thread reads it in
     * onFrameAvailable.
     */
    private volatile boolean _enabled;

    private GPUImageFilter _renderFilter;
    private GLTextureView.EGL14ContextWrapper _egl14ContextWrapper;

    public SurfaceFrameSource(RecordingSession session,
                              MediaFormat videoFormat,
                              CodecOption option,
                              CameraPreviewRenderer renderer) {
        _recordingSession = session;
        _videoFormat = videoFormat;
        _recordLock = _recordingSession.getRecordLock();

        _renderer = renderer;

        Log.info("Creating hardware surface video encoder");
        SurfaceEncoder encoder = new SurfaceEncoder(session);
        encoder.setFormat(_videoFormat);
        encoder.configureCodecOption(option);
        _videoEncoder = encoder;
    }

    @Override
    public Codec getVideoEncoder() {
        return _videoEncoder;
    }

    @Override
    public void prepareForCamera() {
        // Nothing to do here right now.
        _recordingSession.assertRunningOnQueue();
    }

    @Override
    public void preEncoderLoop() {
        _recordingSession.assertOnVideoEncoderThread();

        // Snap this thread current context.
        _egl14ContextWrapper = _renderer.getEGL14ContextWrapper();

        SurfaceEncoder surfaceEncoder = (SurfaceEncoder) _videoEncoder;
        surfaceEncoder.makeActiveOnThread(_egl14ContextWrapper);

        _positionBuffer = GPUImageUtils.createPositionBuffer();
        int rotation = CameraManager.getInstance().getRotation();
        // Rotation is read once per encoder loop, so a rotation change during recording does not
        // affect these coordinates.
        _texCoordBuffer = GPUImageUtils.createTexCoordBuffer(rotation, true, false);

        // The EGL context is shared with the preview renderer, so filter setup and drawing hold
        // its lock.
        synchronized (_egl14ContextWrapper.getContextLock()) {
            _renderFilter = new GPUImageFilter();
            _renderFilter.ifNeedInit();

            final int width = _videoFormat.getInteger(MediaFormat.KEY_WIDTH);
            final int height = _videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
            _renderFilter.onOutputSizeChanged(width, height);
        }

        // One last step is to actually turn on the handling of the callback.
        _enabled = true;
        // Registration comes last, so no frame is accepted before the filter and buffers exist.
        _renderer.setCameraPreviewRendererListener(this);
    }

    @Override
    public boolean encodeFrame() throws InterruptedException {
        _recordingSession.assertOnVideoEncoderThread();

        // Pause waiting for a texture buffer callback.
        int textureID;
        long pts;

        synchronized (_recordLock) {
            try {
                // Waits until a texture arrives or the session is released; an interrupt leaves
                // the loop early and falls through to the empty-slot check.
                while (_pendingTextureID == 0 && !_recordingSession.isReleased()) {
                    _recordLock.wait();
                }
            } catch (InterruptedException e) {
                Log.trace("encodeFrame() interrupted");
            }

            // Released or interrupted with nothing pending: no frame was taken.
            if (_pendingTextureID == 0) {
                return false;
            }

            // Swap out pending notification with default.
            textureID = _pendingTextureID;
            pts = _pendingPts;
            _pendingTextureID = 0;
            _recordLock.notify();
        }

        // If there is a buffer available, then queue the frame for encoding.
        if (_videoEncoder.getNextInputBuffer(null) != null) {
            // Now draw the texture to the surface.
            synchronized (_egl14ContextWrapper.getContextLock()) {
                _renderFilter.onDraw(textureID, _positionBuffer, _texCoordBuffer);
                // Only the presentation time is passed, with zero offset and size, because the
                // image was drawn straight into the surface.
                _videoEncoder.queueSample(0, pts, 0);
            }
        }

        return true;
    }

    @Override
    public void postEncoderLoop() {
        _recordingSession.assertOnVideoEncoderThread();

        // Cleared before unregistering, so a callback already in flight returns without touching
        // the slot.
        _enabled = false;
        _renderer.setCameraPreviewRendererListener(null);

        synchronized (_egl14ContextWrapper.getContextLock()) {
            if (_renderFilter != null) {
                _renderFilter.destroy();
                _renderFilter = null;
            }
        }
    }

    @Override
    public void onFrameAvailable(int textureId) {
        // If recording has stopped then ignore this call.
        if (!_enabled) {
            return;
        }

        final long pts = _recordingSession.getPtsForFrame(_frameCount);
        // A negative pts skips this frame without advancing _frameCount, so the same index is
        // asked for again on the next callback.
        if (pts < 0) {
            return;
        }

        _frameCount++;

        // Assume that this is never called before the previous call has been handled.
        synchronized (_recordLock) {
            _pendingTextureID = textureId;
            _pendingPts = pts;
            // Wakes encodeFrame if it is waiting; an unconsumed earlier texture is simply
            // overwritten.
            _recordLock.notify();
        }
    }
}
