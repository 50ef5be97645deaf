/*
 * A TextureView that renders with OpenGL ES on its own thread, the way GLSurfaceView does on a
 * SurfaceView. A GL thread runs while the view's SurfaceTexture exists: it creates the EGL context
 * and a window surface on the texture, calls the Renderer's onSurfaceCreated and onSurfaceChanged,
 * then onDrawFrame whenever a frame is due (every loop in RENDERMODE_CONTINUOUSLY, after
 * requestRender in RENDERMODE_WHEN_DIRTY). onSurfaceDestroyed is called, with the context still
 * current, before the context goes away: when the SurfaceTexture is destroyed, or on onPause unless
 * the context is preserved on pause. The EGL14ContextWrapper names the current context for other
 * threads that share it, with the lock they take around every use of it.
 */
package co.prisator.common.ui.widgets;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.TextureView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers itself as its own SurfaceTextureListener in both constructors, so the GL thread exists
 * only between onSurfaceTextureAvailable and onSurfaceTextureDestroyed. The flags the GL thread
 * waits on are changed under _threadLock and followed by notifyAll, so the thread rechecks them
 * whenever they change.
 */
public class GLTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    private static final Logger Log = LoggerFactory.getLogger(GLTextureView.class);

    /**
     * Key for the client version entry in the context attributes built in createContext.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    /**
     * Value for the renderable type entry in the config attributes.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;

    /**
     * Callbacks made on the GL thread, with the view's context current.
     */
    public interface Renderer {
        void onSurfaceCreated(GL10 gl, EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        void onSurfaceDestroyed(GL10 gl);

        void onDrawFrame(GL10 gl);
    }

    /**
     * The EGL14 handles of the view's current context, and the lock that every thread holds while
     * it uses that context or one shared with it.
     */
    public static class EGL14ContextWrapper {
        /**
         * Each wrapper has its own lock. A context made after a release comes with a new lock, and
         * anyone still holding the old wrapper locks the old one.
         */
        private final Object _contextLock = new Object();
        private final EGLDisplay _display;
        private final EGLContext _context;

        EGL14ContextWrapper(EGLDisplay display, EGLContext context) {
            _display = display;
            _context = context;
        }

        public Object getContextLock() {
            return _contextLock;
        }

        public EGLDisplay getEGLDisplay() {
            return _display;
        }

        public EGLContext getEGLContext() {
            return _context;
        }
    }

    /**
     * Guards _renderMode, _paused, _glThread and the GLThread fields marked as guarded; the GL
     * thread waits on it between frames.
     */
    private final Object _threadLock = new Object();

    private Renderer _renderer;
    /**
     * Read only in createContext, so a change takes effect the next time a context is created.
     */
    private int _eglContextClientVersion = 2;
    /**
     * Chooses a 16-bit depth size or none in the config attributes.
     */
    private boolean _depthBuffer = true;
    private int _renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    /**
     * Read by the GL thread outside _threadLock when it decides whether a pause releases the
     * context.
     */
    private boolean _preserveEGLContextOnPause;
    private boolean _paused;
    private GLThread _glThread;
    /**
     * volatile because the GL thread writes it in createContext and releaseContext while other
     * threads read it through the getter. It is null while no context exists.
     */
    private volatile EGL14ContextWrapper _egl14ContextWrapper;

    public GLTextureView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public GLTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setEGLContextClientVersion(int version) {
        _eglContextClientVersion = version;
    }

    /**
     * With false the chosen config has no depth buffer.
     */
    public void setEGLConfigChooser(boolean needDepth) {
        _depthBuffer = needDepth;
    }

    public void setRenderer(Renderer renderer) {
        _renderer = renderer;
    }

    /**
     * Wakes a thread that is waiting in RENDERMODE_WHEN_DIRTY so it starts drawing continuously
     * without waiting for a request.
     */
    public void setRenderMode(int renderMode) {
        synchronized (_threadLock) {
            _renderMode = renderMode;
            _threadLock.notifyAll();
        }
    }

    public void setPreserveEGLContextOnPause(boolean preserveOnPause) {
        _preserveEGLContextOnPause = preserveOnPause;
    }

    public void requestRender() {
        synchronized (_threadLock) {
            if (_glThread != null) {
                // With no GL thread the request is dropped, but a new thread draws its first frame
                // anyway because _renderRequested starts true.
                _glThread._renderRequested = true;
                _threadLock.notifyAll();
            }
        }
    }

    public void onPause() {
        synchronized (_threadLock) {
            // The GL thread sees this at its next check; a frame already being drawn finishes
            // first.
            _paused = true;
            _threadLock.notifyAll();
        }
    }

    public void onResume() {
        synchronized (_threadLock) {
            _paused = false;
            if (_glThread != null) {
                // Forces one frame after resume. That frame also creates the context again if the
                // pause released it.
                _glThread._renderRequested = true;
            }
            _threadLock.notifyAll();
        }
    }

    public EGL14ContextWrapper getEGL14ContextWrapper() {
        // Null when no context exists, and it may be replaced or cleared on the GL thread right
        // after it is returned.
        return _egl14ContextWrapper;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // A renderer set after this point starts no thread for this texture, because nothing else
        // starts one.
        if (_renderer == null) {
            Log.warn("Surface available before a renderer was set");
            return;
        }
        synchronized (_threadLock) {
            // Both the new thread's size and its request flags start set, so it draws once right
            // away.
            _glThread = new GLThread(surface, width, height);
            _glThread.start();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        synchronized (_threadLock) {
            if (_glThread != null) {
                // Picked up together with _sizeChanged on the next pass, which calls
                // onSurfaceChanged with these values.
                _glThread._width = width;
                _glThread._height = height;
                _glThread._sizeChanged = true;
                _threadLock.notifyAll();
            }
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        GLThread thread;
        synchronized (_threadLock) {
            thread = _glThread;
            // Cleared under the lock, so requestRender and size changes no longer reach the
            // exiting thread.
            _glThread = null;
            if (thread != null) {
                thread._exitRequested = true;
                _threadLock.notifyAll();
            }
        }
        // The window surface must be gone before the TextureView releases the SurfaceTexture.
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns without waiting any further for the
                // thread.
                Thread.currentThread().interrupt();
            }
        }
        // Returning true lets TextureView release the SurfaceTexture itself once this returns.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    private class GLThread extends Thread {
        private final SurfaceTexture _surfaceTexture;
        // These fields are guarded by _threadLock.
        int _width;
        int _height;
        /**
         * Both flags start true, so the first pass draws even in RENDERMODE_WHEN_DIRTY.
         */
        boolean _sizeChanged = true;
        boolean _renderRequested = true;
        boolean _exitRequested;

        /**
         * EGL10 handles, used only on the GL thread.
         */
        private EGL10 _egl;
        private javax.microedition.khronos.egl.EGLDisplay _display;
        private EGLConfig _config;
        private javax.microedition.khronos.egl.EGLContext _context;
        private EGLSurface _surface;
        private GL10 _gl;

        GLThread(SurfaceTexture surfaceTexture, int width, int height) {
            super("GLTextureView");
            _surfaceTexture = surfaceTexture;
            _width = width;
            _height = height;
        }

        @Override
        public void run() {
            // The finally releases the context on a normal exit, an interrupt, or an exception
            // from EGL or the renderer.
            try {
                guardedRun();
            } catch (InterruptedException e) {
                Log.debug("GL thread interrupted");
            } finally {
                releaseContext();
            }
        }

        private void guardedRun() throws InterruptedException {
            while (true) {
                boolean release = false;
                boolean sizeChanged;
                int width;
                int height;
                synchronized (_threadLock) {
                    while (true) {
                        // Checked first, so a paused thread can still exit.
                        if (_exitRequested) {
                            return;
                        }
                        if (_paused) {
                            // Without preserving, a pause gives up the context; it is created
                            // again on the first frame after onResume.
                            if (!_preserveEGLContextOnPause && _context != null) {
                                release = true;
                                break;
                            }
                        } else if (_renderRequested || _sizeChanged
                                || _renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
                            break;
                        }
                        _threadLock.wait();
                    }
                    // Copied under the lock, so the drawing below, done without the lock, uses one
                    // consistent size.
                    sizeChanged = _sizeChanged;
                    width = _width;
                    height = _height;
                    // A release pass leaves both flags set, so the first frame after resume still
                    // sees any size change and request still pending.
                    if (!release) {
                        _sizeChanged = false;
                        _renderRequested = false;
                    }
                }

                if (release) {
                    releaseContext();
                    continue;
                }
                // _context is null on the first pass and after a pause release. The renderer then
                // gets onSurfaceCreated followed by onSurfaceChanged before the frame is drawn.
                if (_context == null) {
                    createContext();
                    _renderer.onSurfaceCreated(_gl, _config);
                    sizeChanged = true;
                }
                if (sizeChanged) {
                    _renderer.onSurfaceChanged(_gl, width, height);
                }
                _renderer.onDrawFrame(_gl);

                // createContext sets the wrapper before any frame is drawn. Holding its lock keeps
                // the swap from running while a sharing thread uses the context.
                synchronized (_egl14ContextWrapper.getContextLock()) {
                    if (!_egl.eglSwapBuffers(_display, _surface)) {
                        Log.warn("eglSwapBuffers failed: " + _egl.eglGetError());
                    }
                }
            }
        }

        private void createContext() {
            _egl = (EGL10) javax.microedition.khronos.egl.EGLContext.getEGL();
            _display = _egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            // The version numbers eglInitialize writes are not used.
            if (!_egl.eglInitialize(_display, new int[2])) {
                throw new RuntimeException("eglInitialize failed: " + _egl.eglGetError());
            }

            int[] configAttribs = {
                    EGL10.EGL_RED_SIZE, 8,
                    EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_ALPHA_SIZE, 8,
                    EGL10.EGL_DEPTH_SIZE, _depthBuffer ? 16 : 0,
                    EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_NONE};
            // Asks for one matching config only; numConfigs[0] == 0 means none matched.
            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            if (!_egl.eglChooseConfig(_display, configAttribs, configs, 1, numConfigs) || numConfigs[0] == 0) {
                throw new RuntimeException("eglChooseConfig failed: " + _egl.eglGetError());
            }
            _config = configs[0];

            int[] contextAttribs = {EGL_CONTEXT_CLIENT_VERSION, _eglContextClientVersion, EGL10.EGL_NONE};
            // EGL_NO_CONTEXT as the share context means the new context shares nothing when it is
            // created.
            _context = _egl.eglCreateContext(_display, _config, EGL10.EGL_NO_CONTEXT, contextAttribs);
            if (_context == null || _context == EGL10.EGL_NO_CONTEXT) {
                // Reset so that releaseContext, called from run's finally after this throw, finds
                // no context to destroy.
                _context = null;
                throw new RuntimeException("eglCreateContext failed: " + _egl.eglGetError());
            }

            // If this or eglMakeCurrent fails, _context stays set, so releaseContext still
            // destroys the context and terminates the display.
            _surface = _egl.eglCreateWindowSurface(_display, _config, _surfaceTexture, null);
            if (_surface == null || _surface == EGL10.EGL_NO_SURFACE) {
                throw new RuntimeException("eglCreateWindowSurface failed: " + _egl.eglGetError());
            }
            if (!_egl.eglMakeCurrent(_display, _surface, _surface, _context)) {
                throw new RuntimeException("eglMakeCurrent failed: " + _egl.eglGetError());
            }
            _gl = (GL10) _context.getGL();

            // The EGL14 handles of the context just made current, for threads that share it.
            _egl14ContextWrapper = new EGL14ContextWrapper(EGL14.eglGetCurrentDisplay(), EGL14.eglGetCurrentContext());
        }

        /**
         * Tells the renderer while the context is still current, then destroys the surface and the
         * context. A later frame creates them again.
         */
        private void releaseContext() {
            // Returns at once when there is no context, for example after a pause already released
            // it.
            if (_context == null) {
                return;
            }
            EGL14ContextWrapper wrapper = _egl14ContextWrapper;
            if (wrapper != null) {
                // The renderer is told only when createContext reached its end and set the
                // wrapper.
                _renderer.onSurfaceDestroyed(_gl);
            }
            // Without a wrapper, the block locks a new object that no other thread holds.
            Object lock = wrapper != null ? wrapper.getContextLock() : new Object();
            synchronized (lock) {
                _egl.eglMakeCurrent(_display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                if (_surface != null && _surface != EGL10.EGL_NO_SURFACE) {
                    _egl.eglDestroySurface(_display, _surface);
                }
                _egl.eglDestroyContext(_display, _context);
                // The display is terminated as well, and createContext initializes it again for
                // the next context.
                _egl.eglTerminate(_display);
            }
            _surface = null;
            _context = null;
            // Cleared after the context is destroyed, so the wrapper stays readable until
            // destruction ends.
            _egl14ContextWrapper = null;
        }
    }
}
