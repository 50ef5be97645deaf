/*
 * Collects frame runnables in a queue and runs them on the GL thread when the texture view draws.
 * requestRender appends a frame and asks the view to redraw; onDrawFrame drains the queue in order
 * and remembers the last frame run so renderLast can queue it again. configure stores new settings
 * and drops queued frames, while surface destruction drops both the queue and the remembered
 * frame. The surface size from onSurfaceChanged sets the viewport and backs getBackingWidth and
 * getBackingHeight, and subclasses receive the created, changed and destroyed hooks.
 */
package co.prisator.common.video.player;

import android.opengl.GLES20;
import android.opengl.Matrix;

import co.prisator.common.ui.widgets.GLTextureView;
import co.prisator.hbmx.GLViewIntf;
import co.prisator.hbmx.RunnableIntf;
import co.prisator.hbmx.Status;
import co.prisator.hbmx.VideoSettings;
import co.prisator.hbmx.VideoUtilsIntf;

import java.util.ArrayList;
import java.util.LinkedList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PlayerRenderer implements GLTextureView.Renderer, GLViewIntf {
    private static final Logger Log = LoggerFactory.getLogger(PlayerRenderer.class);

    private final GLTextureView _textureView;
    private final LinkedList<RunnableIntf> _pendingFrames;

    private volatile VideoSettings _settings;

    private int _surfaceWidth;
    private int _surfaceHeight;

    private RunnableIntf _lastFrame;

    public PlayerRenderer(GLTextureView textureView) {
        _textureView = textureView;
        _pendingFrames = new LinkedList<>();
        _textureView.setEGLContextClientVersion(2);
        _textureView.setEGLConfigChooser(false);
        _textureView.setRenderer(this);
        // Render only when requested
        _textureView.setRenderMode(0);
        _textureView.setPreserveEGLContextOnPause(true);
    }

    /**
     * Queues the most recently drawn frame again so the view can redraw without new input; does
     * nothing before the first draw or after the surface was destroyed.
     */
    public void renderLast() {
        if (_lastFrame != null) {
            requestRender(_lastFrame);
        }
    }

    @Override
    public Status configure(final VideoSettings settings) {
        _settings = settings;
        // Frames queued under the previous settings are discarded so they are never run against
        // the new ones.
        synchronized (_pendingFrames) {
            _pendingFrames.clear();
        }
        return null;
    }

    @Override
    public void requestRender(final RunnableIntf frame) {
        synchronized (_pendingFrames) {
            _pendingFrames.addLast(frame);
        }
        // The view is asked to redraw outside the lock, so the GL thread can take the lock in
        // onDrawFrame meanwhile.
        _textureView.requestRender();
    }

    @Override
    public void onSurfaceCreated(final GL10 gl, EGLConfig config) {
        onSurfaceCreated();
    }

    @Override
    public void onSurfaceChanged(final GL10 gl, final int width, final int height) {
        _surfaceWidth = width;
        _surfaceHeight = height;
        GLES20.glViewport(0, 0, _surfaceWidth, _surfaceHeight);
        onSurfaceChanged();
    }

    @Override
    public void onSurfaceDestroyed(GL10 gl) {
        // Drop frames that belong to the destroyed GL context
        _lastFrame = null;
        synchronized (_pendingFrames) {
            _pendingFrames.clear();
        }
        onSurfaceDestroyed();
    }

    @Override
    public void onDrawFrame(final GL10 gl) {
        // Several frames may have been requested since the last draw
        synchronized (_pendingFrames) {
            // Frames run while the lock is held, so a concurrent requestRender waits until the
            // whole queue has drained; order is first in, first out.
            while (!_pendingFrames.isEmpty()) {
                RunnableIntf frame = _pendingFrames.removeFirst();
                frame.run();
                // Remember the last frame so it can be rendered again
                _lastFrame = frame;
            }
        }
    }

    @Override
    public ArrayList<Double> getProjectionMatrix() {
        // Column-major 4x4 layout as used by android.opengl.Matrix; _settings must already be set
        // by configure, otherwise the rotation lookup fails.
        float[] projectionMatrix = new float[16];

        Matrix.setIdentityM(projectionMatrix, 0);
        // Rotating about the negative z axis turns the image clockwise, so a positive angle such
        // as 90 equals -90 about the usual z axis.
        Matrix.setRotateM(projectionMatrix, 0, VideoUtilsIntf.convertToRotationDegrees(_settings.getRotation()), 0.0f, 0.0f, -1.0f);

        ArrayList<Double> out = new ArrayList<>();
        // Copies all 16 entries in the same column-major order, widened to double.
        for (int i = 0; i < 16; i++) {
            out.add((double) projectionMatrix[i]);
        }

        return out;
    }

    @Override
    public int getBackingHeight() {
        // Stays zero until onSurfaceChanged has run.
        return _surfaceHeight;
    }

    @Override
    public int getBackingWidth() {
        return _surfaceWidth;
    }

    @Override
    public boolean isViewModeFit() {
        return false;
    }


    /**
     * Hooks
     */
    public abstract void onSurfaceCreated();
    public abstract void onSurfaceChanged();
    public abstract void onSurfaceDestroyed();
}
