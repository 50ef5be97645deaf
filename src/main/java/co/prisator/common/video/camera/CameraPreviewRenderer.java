/*
 * Draws camera preview frames on a GL thread. Each frame the camera delivers requests a render,
 * and onDrawFrame latches it into a texture and draws it offscreen at preview size. That pass can
 * chain through the night-vision graph and the current filter graph, then draws into the encoder
 * node (blended with the overlay bitmap when overlays are on) and onto the screen. Setters on
 * other threads only record sizes, flags, the graph and the listener under _offscreenRenderLock,
 * and the GL thread copies them once per frame and applies them under the EGL context lock. start
 * must run before the view creates its surface, and awaitSurfaceCreated blocks until that setup is
 * done.
 */
package co.prisator.common.video.camera;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;

import co.prisator.common.CommonApplication;
import co.prisator.common.ui.screens.base.FlowManager;
import co.prisator.common.ui.screens.recorder.CaptionTextView;
import co.prisator.common.ui.screens.recorder.DoodleView;
import co.prisator.common.ui.widgets.GLTextureView;
import co.prisator.common.utils.ActivityUtils;
import co.prisator.common.utils.DevUtils;
import co.prisator.common.video.codec.CodecFactory;
import co.prisator.common.video.gl.GPUImageUtils;
import co.prisator.common.video.gl.RenderTexture;
import co.prisator.common.video.gl.SurfaceRendererVideoFilter;
import co.prisator.common.video.gl.VideoFilterGraph;
import co.prisator.common.video.gl.VideoFilterNode;
import co.prisator.common.video.gl.filters.NightVisionVideoFilterGraph;
import co.prisator.hbmx.PlatformTimer;

import java.nio.FloatBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.util.Rotation;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link GLTextureView.Renderer} that takes camera frames from a SurfaceTexture, runs them through
 * the filter graphs, renders them to the screen and hands the encoder output to a
 * {@link CameraPreviewRendererListener}.
 */
abstract public class CameraPreviewRenderer implements SurfaceTexture.OnFrameAvailableListener,
        CaptionTextView.CaptionTextViewListener, DoodleView.DoodleViewListener,
        GLTextureView.Renderer {
    private static final Logger Log = LoggerFactory.getLogger(CameraPreviewRenderer.class);

    /**
     * Callback interface that subscribers can register with {@link CameraPreviewRenderer}.
     */
    public interface CameraPreviewRendererListener {
        /**
         * Called from onDrawFrame after each drawn frame with the encoder node's output texture,
         * and never with 0.
         */
        void onFrameAvailable(int outputTex);
    }


    // Guards the dimension, filter and listener state shared with the GL thread.
    private final Object _offscreenRenderLock = new Object();

    /**
     * Guards _overlayBitmap, _overlayCanvas and the bitmap's pixels between the main thread that
     * draws into them and the GL thread that uploads them.
     */
    private final Object _overlayBitmapLock = new Object();

    /**
     * Counted down once onSurfaceCreated has allocated every GL object and attached the frame
     * listener, and awaitSurfaceCreated waits on it.
     */
    private final CountDownLatch _surfaceCreatedLatch = new CountDownLatch(1);
    /**
     * Volatile because start writes it on the main thread while GL callbacks and onFrameAvailable
     * read it.
     */
    private volatile GLTextureView _glTextureView;
    /**
     * Taken from the view in onSurfaceCreated, and its context lock serializes all GL work in this
     * class.
     */
    private GLTextureView.EGL14ContextWrapper _egl14ContextWrapper;
    private SurfaceTexture _inputSurfaceTexture;
    private CameraPreviewRendererListener _listener;

    // These are allocated in onSurfaceCreated.
    private RenderTexture _renderTexture;
    private FloatBuffer _positionBuffer;
    private FloatBuffer _texCoordBuffer;

    private final VideoFilterNode _surfaceRendererFilterNode;
    private final VideoFilterNode _encoderFilterNode;
    private final NightVisionVideoFilterGraph _nightVisionFilterGraph;
    private final VideoFilterGraph[] _offscreenFilterGraphs;
    private VideoFilterGraph _currentFilterGraph;
    /**
     * Set to true at the start of every onDrawFrame call, before any early return.
     */
    private volatile boolean _drawnSinceANRCheck;
    private final PlatformTimer _anrTimer;
    private final GPUImageFilter _renderFilter;

    /**
     * Screen texture coordinates, rebuilt from the preview, encoder and surface sizes whenever
     * either dirty flag is set.
     */
    private FloatBuffer _renderTexCoordBuffer;
    private int _previewWidth;
    private int _previewHeight;
    /**
     * Only read when isAspectRatioCorrectionNeeded returns true.
     */
    private float _actualPreviewAspectRatio;
    private int _encoderWidth;
    private int _encoderHeight;
    private int _surfaceWidth;
    private int _surfaceHeight;
    // true indicates that there are changes that need to be applied while holding the context lock.
    private boolean _offscreenFilterInitNeeded;
    private boolean _renderingEnabled;
    /**
     * Set by onSurfaceChanged and cleared by the next onDrawFrame that gets past its size checks.
     */
    private boolean _surfaceDimensionsChanged;
    // True if we need to enable NightVisionVideoFilterGraph
    private boolean _nightVisionEnabled;

    // Texture coordinates used when drawing the camera texture offscreen.
    private FloatBuffer _offscreenTexCoordBuffer;

    // Texture coordinates used when drawing into the encoder's output size.
    private FloatBuffer _encoderTexCoordBuffer;

    // The following fields are for managing the DoodleView/CaptionTextView overlays
    private final boolean _overlayNeeded;
    private Canvas _overlayCanvas;
    private Bitmap _overlayBitmap;
    private final Matrix _overlayMatrix;
    private Bitmap _doodleDrawingCache;
    private Bitmap _captionTextDrawingCache;
    // Texture holding the uploaded overlay bitmap, -1 if none
    private int _overlayTextureID = -1;
    /**
     * Only created when overlays are needed, and its second input is pointed at the overlay
     * texture once one has been uploaded.
     */
    private GPUImageTwoInputFilter _encoderBlendFilter;

    /**
     * The night-vision graph exists only when video effects are supported, so it stays null
     * otherwise and each later use checks for null.
     */
    public CameraPreviewRenderer(final VideoFilterGraph[] filterGraphs, final boolean overlayNeeded) {
        _offscreenFilterGraphs = filterGraphs;
        _overlayNeeded = overlayNeeded;
        _nightVisionFilterGraph = isVideoEffectsSupported() ? new NightVisionVideoFilterGraph() : null;
        _surfaceRendererFilterNode = new VideoFilterNode();
        _encoderFilterNode = new VideoFilterNode();
        _renderFilter = new GPUImageFilter();
        _overlayMatrix = new Matrix();
        _anrTimer = new PlatformTimer();
    }

    @Override
    public void onSurfaceCreated(final GL10 gl, final EGLConfig config) {
        Log.debug("onSurfaceCreated " + gl + " " + config);

        synchronized (this) {
            // Published under this object's monitor so getEGL14ContextWrapper sees it from other
            // threads; _glTextureView must already be set by start.
            _egl14ContextWrapper = _glTextureView.getEGL14ContextWrapper();
        }

        synchronized (_egl14ContextWrapper.getContextLock()) {
            _renderTexture = new RenderTexture();
            _positionBuffer = GPUImageUtils.createPositionBuffer();
            _texCoordBuffer = GPUImageUtils.createTexCoordBuffer(false, true);

            // This node samples the RenderTexture's SurfaceTexture, so it is the entry point that
            // every graph below takes as its input.
            final SurfaceRendererVideoFilter surfaceRendererFilter = new SurfaceRendererVideoFilter(_renderTexture.getSurfaceTexture());
            _surfaceRendererFilterNode.addFilter(surfaceRendererFilter);
            _surfaceRendererFilterNode.init();

            // Without video effects support no graph is wired, and since setCurrentFilterGraph
            // then ignores calls, frames go straight from this node to the encoder.
            if (isVideoEffectsSupported()) {
                _nightVisionFilterGraph.setInputNode(_surfaceRendererFilterNode);
                _nightVisionFilterGraph.init();

                for (final VideoFilterGraph videoFilterGraph : _offscreenFilterGraphs) {
                    videoFilterGraph.setInputNode(_surfaceRendererFilterNode);
                    videoFilterGraph.init();
                }
            }

            // With overlays, the encoder output blends the overlay texture over the frame.
            if (_overlayNeeded) {
                _encoderBlendFilter = new jp.co.cyberagent.android.gpuimage.GPUImageAlphaBlendFilter((byte) 0);
                _encoderBlendFilter.setRotation(Rotation.NORMAL, false, false);
                _encoderFilterNode.addFilter(_encoderBlendFilter);
            } else {
                // Without overlays, a plain pass-through filter copies the frame at encoder size.
                _encoderFilterNode.addFilter(new GPUImageFilter());
            }
            _encoderFilterNode.init();

            _renderFilter.ifNeedInit();
        }

        synchronized (this) {
            // The frame listener is attached only after every GL object exists, so no render is
            // requested before the pipeline is ready.
            _inputSurfaceTexture = _renderTexture.getSurfaceTexture();
            _inputSurfaceTexture.setOnFrameAvailableListener(this);
        }

        // The latch opens before the subclass hook runs, so waiters may resume while
        // onSurfaceCreated() is still executing.
        _surfaceCreatedLatch.countDown();
        onSurfaceCreated();
    }

    @Override
    public void onSurfaceChanged(final GL10 gl, final int width, final int height) {
        Log.debug("onSurfaceChanged " + gl + " " + width + " " + height);
        // Only the sizes are recorded here, and onDrawFrame rebuilds the screen coordinates on its
        // next frame.
        synchronized (_offscreenRenderLock) {
            _surfaceWidth = width;
            _surfaceHeight = height;
            _surfaceDimensionsChanged = true;
        }

        // overlayChanged scales the drawing caches by surface size, so a surface change must
        // recompose the overlay.
        createOverlayBitmap();
    }

    @Override
    @TargetApi(18)
    public void onSurfaceDestroyed(final GL10 gl) {
        Log.debug("onSurfaceDestroyed " + gl);

        // Every GL object is freed inside the context lock so no draw overlaps the teardown.
        synchronized (_egl14ContextWrapper.getContextLock()) {
            _surfaceRendererFilterNode.destroy();
            if (_nightVisionFilterGraph != null) {
                _nightVisionFilterGraph.destroy();
            }
            if (_offscreenFilterGraphs != null) {
                for (final VideoFilterGraph filterGraph : _offscreenFilterGraphs) {
                    filterGraph.destroy();
                }
            }
            _encoderFilterNode.destroy();
            // Resetting to -1 makes the next upload allocate a fresh texture instead of writing
            // into the deleted ID.
            if (_overlayTextureID != -1) {
                GPUImageUtils.destroyTexture(_overlayTextureID);
                _overlayTextureID = -1;
            }
            _renderFilter.destroy();

            if (_renderTexture != null) {
                _renderTexture.release();
                _renderTexture = null;
            }
        }

        if (_inputSurfaceTexture != null) {
            synchronized (_egl14ContextWrapper.getContextLock()) {
                _inputSurfaceTexture.release();
            }
            // Nulling the field under this monitor makes getInputSurfaceTexture return null and
            // makes onDrawFrame return early from now on.
            synchronized (this) {
                _inputSurfaceTexture.setOnFrameAvailableListener(null);
                // Note: _renderTexture owns the SurfaceTexture
                _inputSurfaceTexture = null;
            }
        }

        onSurfaceDestroyed();
    }

    @Override
    public void onDrawFrame(final GL10 gl) {
        // Set before the early returns, so a callback counts even when nothing gets drawn.
        _drawnSinceANRCheck = true;

        // Returns early until onSurfaceCreated has run and again once onSurfaceDestroyed has
        // cleared the textures.
        if (_inputSurfaceTexture == null || _renderTexture == null || _renderFilter == null) {
            return;
        }

        // Update the surface texture image first thing.
        synchronized (_egl14ContextWrapper.getContextLock()) {
            // Latches the newest camera frame, and this must come before any pass that samples the
            // texture; it still runs when rendering is disabled.
            _inputSurfaceTexture.updateTexImage();
        }

        if (_overlayNeeded) {
            // The bitmap is uploaded under _overlayBitmapLock so the main thread cannot recycle or
            // redraw it meanwhile; that lock is taken inside the context lock, so the main thread
            // never waits for the context lock.
            synchronized (_egl14ContextWrapper.getContextLock()) {
                synchronized (_overlayBitmapLock) {
                    if (_overlayBitmap != null) {
                        // Passing the current ID reuses that texture, while -1 allocates one; the
                        // bitmap is re-uploaded on every frame while it exists.
                        _overlayTextureID = OpenGlUtils.loadTexture(_overlayBitmap, _overlayTextureID, false);
                    }
                }
            }
        }

        final VideoFilterGraph filterGraph;
        final float actualPreviewAspectRatio;
        final int previewWidth;
        final int previewHeight;
        final int encoderWidth;
        final int encoderHeight;
        final int surfaceWidth;
        final int surfaceHeight;
        final boolean nightVisionEnabled;
        final boolean offscreenFilterInitNeeded;
        final boolean surfaceDimensionsChanged;

        synchronized (_offscreenRenderLock) {
            // Nothing is drawn until rendering is enabled and all four preview and encoder
            // dimensions are positive. The dirty flags stay set, so they apply on the first frame
            // that does render.
            if (!_renderingEnabled || _previewWidth <= 0 || _previewHeight <= 0 || _encoderWidth <= 0 || _encoderHeight <= 0) {
                return;
            }

            // Copy all local fields while holding the lock
            filterGraph = _currentFilterGraph;
            actualPreviewAspectRatio = _actualPreviewAspectRatio;
            previewWidth = _previewWidth;
            previewHeight = _previewHeight;
            encoderWidth = _encoderWidth;
            encoderHeight = _encoderHeight;
            surfaceWidth = _surfaceWidth;
            surfaceHeight = _surfaceHeight;
            nightVisionEnabled = _nightVisionEnabled;
            offscreenFilterInitNeeded = _offscreenFilterInitNeeded;
            surfaceDimensionsChanged = _surfaceDimensionsChanged;

            // Clearing the flags in the same lock as the copy means a setter that runs afterwards
            // raises them again for the next frame, so no change is lost.
            _offscreenFilterInitNeeded = false;
            _surfaceDimensionsChanged = false;
        }

        int outputTex;
        synchronized (_egl14ContextWrapper.getContextLock()) {
            if (offscreenFilterInitNeeded || surfaceDimensionsChanged) {
                // Screen coordinates depend on all three sizes, so either kind of change rebuilds
                // them.
                _renderTexCoordBuffer = GPUImageUtils.createTexCoordBuffer(false, true, previewWidth, previewHeight, encoderWidth, encoderHeight, surfaceWidth, surfaceHeight);
            }

            if (offscreenFilterInitNeeded) {
                if (isAspectRatioCorrectionNeeded()) {
                    Log.debug("Using corrected aspect ratio: " + actualPreviewAspectRatio);
                    _offscreenTexCoordBuffer = GPUImageUtils.createTexCoordBuffer(false, true, actualPreviewAspectRatio, previewWidth, previewHeight);
                } else {
                    _offscreenTexCoordBuffer = GPUImageUtils.createTexCoordBuffer(false, true);
                }
                // Maps the preview-sized frame into the encoder's size.
                _encoderTexCoordBuffer = GPUImageUtils.createTexCoordBuffer(false, true, previewWidth, previewHeight, encoderWidth, encoderHeight);

                // Node sizes are pushed only on dirty frames, whereas the current graph gets its
                // size every frame below because it can be swapped at any time.
                _surfaceRendererFilterNode.onOutputSizeChanged(previewWidth, previewHeight);
                if (_nightVisionFilterGraph != null) {
                    _nightVisionFilterGraph.onOutputSizeChanged(previewWidth, previewHeight);
                }

                if (_encoderFilterNode != null) {
                    _encoderFilterNode.onOutputSizeChanged(encoderWidth, encoderHeight);
                }
            }

            // Each pass has its own viewport. For example, with a 1280x720 preview, a 640x360
            // encoder and a 1080x1920 surface, the offscreen passes use 1280x720, the encoder pass
            // 640x360 and the screen pass 1080x1920.
            GLES20.glViewport(0, 0, previewWidth, previewHeight);

            _surfaceRendererFilterNode.onDraw(_renderTexture.getTextureID(), _positionBuffer, _offscreenTexCoordBuffer);

            int filteredTex;
            if (filterGraph != null) {
                // The graph is rewired only when its input differs, and turning night vision off
                // moves it back onto the surface renderer node.
                if (_nightVisionFilterGraph != null && nightVisionEnabled) {
                    // Night vision is chained in front of the current filter graph.
                    _nightVisionFilterGraph.onDraw(_positionBuffer, _texCoordBuffer);
                    VideoFilterNode terminalNode = _nightVisionFilterGraph.getTerminalNode();
                    if (filterGraph.getInputNode() != terminalNode) {
                        filterGraph.setInputNode(terminalNode);
                    }
                } else {
                    if (filterGraph.getInputNode() != _surfaceRendererFilterNode) {
                        filterGraph.setInputNode(_surfaceRendererFilterNode);
                    }
                }
                filterGraph.onOutputSizeChanged(previewWidth, previewHeight);

                filterGraph.onDraw(_positionBuffer, _texCoordBuffer);
                filteredTex = filterGraph.getOutputTextureID();
            } else {
                // With no current graph the night-vision graph is not drawn even when enabled, and
                // the surface renderer's output feeds the encoder and screen directly.
                filteredTex = _surfaceRendererFilterNode.getOutputTextureID();
            }

            // Until the first upload, the blend filter's second input is left unchanged.
            if (_encoderBlendFilter != null && _overlayTextureID != -1) {
                _encoderBlendFilter.filterSourceTexture2 = _overlayTextureID;
            }

            GLES20.glViewport(0, 0, encoderWidth, encoderHeight);
            // The screen pass below draws filteredTex, so the overlay blended here appears only in
            // the encoder output handed to the listener.
            _encoderFilterNode.onDraw(filteredTex, _positionBuffer, _encoderTexCoordBuffer);
            outputTex = _encoderFilterNode.getOutputTextureID();

            // Render the filtered frame to the screen.
            GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
            _renderFilter.onDraw(filteredTex, _positionBuffer, _renderTexCoordBuffer);
        }

        final CameraPreviewRendererListener listener;
        synchronized (_offscreenRenderLock) {
            listener = _listener;
        }

        // The listener is called outside both locks, so a slow listener does not hold up setters
        // on other threads.
        if (listener != null && outputTex != 0) {
            listener.onFrameAvailable(outputTex);
        }
    }

    // Request a redraw whenever the camera delivers a new frame.
    @Override
    public void onFrameAvailable(final SurfaceTexture surfaceTexture) {
        // In RENDERMODE_WHEN_DIRTY, set by start, this is what drives drawing, so one frame is
        // drawn per camera frame.
        _glTextureView.requestRender();
    }

    @Override
    public void onDoodleDrawingCacheChanged(final Bitmap doodleDrawingCache) {
        // The drawing caches are written only on the main thread, and overlayChanged recomposes
        // them into the overlay bitmap.
        DevUtils.AssertMainThread();
        _doodleDrawingCache = doodleDrawingCache;
        overlayChanged();
    }

    @Override
    public void onCaptionTextDrawingCacheChanged(final Bitmap captionTextDrawingCache) {
        DevUtils.AssertMainThread();
        _captionTextDrawingCache = captionTextDrawingCache;
        overlayChanged();
    }

    /**
     * Null before onSurfaceCreated, and synchronized to pair with the write made there.
     */
    public synchronized GLTextureView.EGL14ContextWrapper getEGL14ContextWrapper() {
        return _egl14ContextWrapper;
    }

    /**
     * Null before surface creation and after destruction.
     */
    public synchronized SurfaceTexture getInputSurfaceTexture() {
        return _inputSurfaceTexture;
    }

    /**
     * Takes effect on the next onDrawFrame; while false, camera frames are still latched but
     * nothing is drawn or delivered.
     */
    public void setRenderingEnabled(final boolean renderingEnabled) {
        synchronized (_offscreenRenderLock) {
            _renderingEnabled = renderingEnabled;
        }
    }

    /**
     * Ignored when video effects are unsupported, so night vision stays off.
     */
    public void setNightVisionEnabled(boolean enabled) {
        if (isVideoEffectsSupported()) {
            synchronized (_offscreenRenderLock) {
                _nightVisionEnabled = enabled;
            }
        }
    }

    /**
     * Marks the offscreen pipeline dirty, and the GL thread applies the sizes at the next drawn
     * frame. The overlay bitmap is not resized here but on the next setEncoderDimensions or
     * onSurfaceChanged.
     */
    public void setPreviewDimensions(final int previewWidth, final int previewHeight, final float actualPreviewAspectRatio) {
        Log.debug("setPreviewDimensions " + previewWidth + " " + previewHeight + " " + actualPreviewAspectRatio);
        synchronized (_offscreenRenderLock) {
            _previewWidth = previewWidth;
            _previewHeight = previewHeight;
            _actualPreviewAspectRatio = actualPreviewAspectRatio;
            _offscreenFilterInitNeeded = true;
        }
    }

    /**
     * createOverlayBitmap sizes the overlay from the preview dimensions, so it only takes effect
     * once setPreviewDimensions has supplied positive ones.
     */
    public void setEncoderDimensions(final int encoderWidth, final int encoderHeight) {
        Log.debug("setEncoderDimensions " + encoderWidth + " " + encoderHeight);
        synchronized (_offscreenRenderLock) {
            _encoderWidth = encoderWidth;
            _encoderHeight = encoderHeight;
            _offscreenFilterInitNeeded = true;
        }
        createOverlayBitmap();
    }

    public void setCameraPreviewRendererListener(final CameraPreviewRendererListener listener) {
        synchronized (_offscreenRenderLock) {
            _listener = listener;
        }
    }

    public VideoFilterGraph getCurrentFilter() {
        return _currentFilterGraph;
    }

    /**
     * Ignored when video effects are unsupported, so the graph stays null and frames bypass
     * filtering.
     */
    public void setCurrentFilterGraph(VideoFilterGraph filterGraph) {
        if (isVideoEffectsSupported()) {
            synchronized (_offscreenRenderLock) {
                _currentFilterGraph = filterGraph;
            }
        }
    }

    /**
     * Must run on the main thread before the view creates its surface. RENDERMODE_WHEN_DIRTY
     * limits drawing to requestRender calls, and preserving the EGL context keeps the textures
     * across a pause.
     */
    public void start(final GLTextureView textureView, final VideoFilterGraph currentFilterGraph) {
        DevUtils.AssertMainThread();

        _glTextureView = textureView;
        setCurrentFilterGraph(currentFilterGraph);

        if (_glTextureView == null) {
            throw new IllegalArgumentException("_glTextureView is null");
        }

        _glTextureView.setEGLContextClientVersion(2);
        _glTextureView.setEGLConfigChooser(false);
        _glTextureView.setRenderer(this);
        _glTextureView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        _glTextureView.setPreserveEGLContextOnPause(true);
    }

    /**
     * Returns quietly after the timeout or an interrupt; a non-null getInputSurfaceTexture shows
     * that setup finished.
     */
    public void awaitSurfaceCreated(long timeout) {
        try {
            _surfaceCreatedLatch.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Log.debug("Interrupted during awaitSurfaceCreated()", e);
        }
    }

    /**
     * Called at the end of onSurfaceCreated, after the latch opens and all GL objects exist.
     */
    abstract public void onSurfaceCreated();

    /**
     * Called after all GL resources and the SurfaceTexture have been released.
     */
    abstract public void onSurfaceDestroyed();

    /**
     * Recreates the overlay bitmap at the preview size when needed and redraws the overlays
     * on the main thread.
     */
    private void createOverlayBitmap() {
        if (!_overlayNeeded) {
            return;
        }
        final int previewWidth;
        final int previewHeight;

        // Copy local fields once
        synchronized (_offscreenRenderLock) {
            // Nothing is built before a preview size is known; a later call builds it.
            if (_previewWidth <= 0 || _previewHeight <= 0) {
                return;
            }
            previewWidth = _previewWidth;
            previewHeight = _previewHeight;
        }

        synchronized (_overlayBitmapLock) {
            // For example, a 1280x720 preview keeps an existing 1280x720 bitmap, but a 1920x1080
            // preview recycles it and allocates a new one. The single canvas is then rebound to
            // the new bitmap.
            if (_overlayBitmap == null || _overlayBitmap.getWidth() != previewWidth || _overlayBitmap.getHeight() != previewHeight) {
                if (_overlayBitmap != null) {
                    _overlayBitmap.recycle();
                }
                _overlayBitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
                Log.debug("Overlay bitmap dimensions: " + previewWidth + " " + previewHeight);
                if (_overlayCanvas == null) {
                    _overlayCanvas = new Canvas();
                }
                _overlayCanvas.setBitmap(_overlayBitmap);
            }
        }

        // Posted to the UI thread because overlayChanged asserts the main thread and this method
        // can run on the GL thread via onSurfaceChanged.
        ActivityUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                overlayChanged();
            }
        });
    }

    final void overlayChanged() {
        DevUtils.AssertMainThread();
        final int surfaceWidth;
        final int surfaceHeight;
        synchronized (_offscreenRenderLock) {
            surfaceWidth = _surfaceWidth;
            surfaceHeight = _surfaceHeight;
        }
        synchronized (_overlayBitmapLock) {
            if (_overlayBitmap != null) {
                // Cleared to transparent so a removed doodle or caption disappears from the next
                // upload.
                _overlayBitmap.eraseColor(0);

                // Scale the surface-sized drawing caches onto the overlay bitmap.
                final int overlayWidth = _overlayBitmap.getWidth();
                final int overlayHeight = _overlayBitmap.getHeight();
                _overlayMatrix.reset();
                // The caches are surface-sized. For example, a 1280x720 overlay over a 1080x1920
                // surface scales by 1280/1080 ≈ 1.185 horizontally and 720/1920 = 0.375
                // vertically.
                _overlayMatrix.postScale((float) overlayWidth / surfaceWidth, (float) overlayHeight / surfaceHeight);

                if (_doodleDrawingCache != null) {
                    _overlayCanvas.drawBitmap(_doodleDrawingCache, _overlayMatrix, null);
                }
                // The caption is drawn after the doodle, so it sits on top.
                if (_captionTextDrawingCache != null) {
                    _overlayCanvas.drawBitmap(_captionTextDrawingCache, _overlayMatrix, null);
                }
            }
        }
    }

    /**
     * Video effects need API 18, hardware video encoding and a recorder other than the callback one.
     */
    public static boolean isVideoEffectsSupported() {
        // Evaluated on each call, and the constructor, onSurfaceCreated and the setters each call
        // it separately.
        return (Build.VERSION.SDK_INT >= 18) && CodecFactory.isHardwareVideoEncodingSupported() && CommonApplication.getInstance().getFlow().recorderType() != FlowManager.RecorderType.CALLBACK;
    }

    /**
     * Devices whose camera preview needs an aspect ratio correction when drawn offscreen.
     */
    public static boolean isAspectRatioCorrectionNeeded() {
        // Only exact matches of manufacturer, model and device get corrected coordinates; every
        // other device uses the plain ones.
        if (Build.MANUFACTURER.equals("asus") && Build.MODEL.equals("Nexus 7") && Build.DEVICE.equals("flo")) {
            return true;
        }
        if (Build.MANUFACTURER.equals("motorola") && Build.MODEL.equals("XT1080") && Build.DEVICE.equals("obake-maxx")) {
            return true;
        }
        return false;
    }
}
