/*
 * A hardware encoder fed through its input surface instead of input buffers. The recorder's
 * encoder thread draws camera textures into the surface with a GL context of its own that shares
 * textures with the preview renderer's context (makeActiveOnThread); queueSample stamps the drawn
 * frame with its presentation time and swaps it into the encoder. Output is read as from any
 * HardwareCodec.
 */
package co.prisator.common.video.codec;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Build;
import android.view.Surface;

import co.prisator.common.ui.widgets.GLTextureView;
import co.prisator.common.video.recorder.RecordingSession;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class SurfaceEncoder extends HardwareCodec {
    private static final Logger Log = LoggerFactory.getLogger(SurfaceEncoder.class);

    // EGLExt.EGL_RECORDABLE_ANDROID, which the platform declares only from API 26
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    // Handed out by getNextInputBuffer to say the input surface can take a frame
    private static final ByteBuffer SURFACE_READY = ByteBuffer.allocate(0);

    private final RecordingSession _session;
    private Surface _inputSurface;
    private EGLDisplay _eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext _eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface _eglSurface = EGL14.EGL_NO_SURFACE;

    public SurfaceEncoder(RecordingSession session) {
        _session = session;
        setIsEncoder(true);
    }

    /**
     * Uses the size and rates of the format with surface input.
     */
    @Override
    public void setFormat(MediaFormat format) {
        super.setFormat(CodecFactory.buildVideoFormat(
                format.getInteger(MediaFormat.KEY_WIDTH),
                format.getInteger(MediaFormat.KEY_HEIGHT),
                format.getInteger(MediaFormat.KEY_FRAME_RATE),
                format.getInteger(MediaFormat.KEY_BIT_RATE),
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface));
    }

    @Override
    public void configureCodecOption(CodecOption option) throws IllegalStateException {
        super.configureCodecOption(option);
        _inputSurface = _codec.createInputSurface();
    }

    /**
     * Makes a context sharing the renderer's textures current on the calling encoder thread, drawing
     * into the encoder's input surface.
     */
    public void makeActiveOnThread(GLTextureView.EGL14ContextWrapper contextWrapper) {
        _session.assertOnVideoEncoderThread();
        if (_inputSurface == null) {
            throw new IllegalStateException("Encoder is not configured");
        }

        synchronized (contextWrapper.getContextLock()) {
            _eglDisplay = contextWrapper.getEGLDisplay();
            EGLConfig config = chooseRecordableConfig(_eglDisplay);
            int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
            _eglContext = EGL14.eglCreateContext(_eglDisplay, config, contextWrapper.getEGLContext(),
                    contextAttributes, 0);
            if (_eglContext == null || _eglContext == EGL14.EGL_NO_CONTEXT) {
                throw new IllegalStateException("eglCreateContext failed: " + EGL14.eglGetError());
            }

            int[] surfaceAttributes = {EGL14.EGL_NONE};
            _eglSurface = EGL14.eglCreateWindowSurface(_eglDisplay, config, _inputSurface, surfaceAttributes, 0);
            if (_eglSurface == null || _eglSurface == EGL14.EGL_NO_SURFACE) {
                throw new IllegalStateException("eglCreateWindowSurface failed: " + EGL14.eglGetError());
            }

            if (!EGL14.eglMakeCurrent(_eglDisplay, _eglSurface, _eglSurface, _eglContext)) {
                throw new IllegalStateException("eglMakeCurrent failed: " + EGL14.eglGetError());
            }
        }
    }

    /**
     * An RGBA 8888 configuration for GLES 2 that the encoder's surface can record from.
     */
    private static EGLConfig chooseRecordableConfig(EGLDisplay display) {
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, configs.length, count, 0) || count[0] == 0) {
            throw new IllegalStateException("No recordable EGL configuration: " + EGL14.eglGetError());
        }
        return configs[0];
    }

    /**
     * Non-null (and empty) once the input surface is current on this thread.
     */
    @Override
    public ByteBuffer getNextInputBuffer(Frame frame) {
        return getNextInputBuffer(0L);
    }

    @Override
    public ByteBuffer getNextInputBuffer(long timeoutUs) {
        return _eglSurface != EGL14.EGL_NO_SURFACE ? SURFACE_READY : null;
    }

    /**
     * Sends what was drawn into the input surface to the encoder as the frame at the given time.
     */
    @Override
    public void queueSample(int sampleSize, long presentationTimeUS, int flags) {
        EGLExt.eglPresentationTimeANDROID(_eglDisplay, _eglSurface, presentationTimeUS * 1000L);
        if (!EGL14.eglSwapBuffers(_eglDisplay, _eglSurface)) {
            Log.warn("eglSwapBuffers failed: " + EGL14.eglGetError());
        }
    }

    @Override
    public void reportEndOfStream() {
        _codec.signalEndOfInputStream();
    }

    @Override
    public void cleanup() {
        if (_eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(_eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (_eglSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(_eglDisplay, _eglSurface);
            }
            if (_eglContext != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(_eglDisplay, _eglContext);
            }
        }
        _eglDisplay = EGL14.EGL_NO_DISPLAY;
        _eglSurface = EGL14.EGL_NO_SURFACE;
        _eglContext = EGL14.EGL_NO_CONTEXT;

        if (_inputSurface != null) {
            _inputSurface.release();
            _inputSurface = null;
        }
        super.cleanup();
    }
}
