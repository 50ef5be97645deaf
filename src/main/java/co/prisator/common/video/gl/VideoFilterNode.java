/*
 * Runs a chain of GPU passes over a texture and fans the result out to child nodes, forming one
 * vertex of a filter graph. Each entry in _filters renders into its own offscreen framebuffer, and
 * each pass's texture becomes the next pass's input. The last framebuffer's texture is the node's
 * output, which children read through their _inputNode. init, destroy, onOutputSizeChanged and
 * onDraw each handle this node and then recurse into _outputNodes. The call order matters:
 * addFilter and addTarget while building, then init, then onOutputSizeChanged to allocate
 * framebuffers, and only then does onDraw render.
 */
package co.prisator.common.video.gl;

import android.annotation.TargetApi;
import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.util.Rotation;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(16)
public class VideoFilterNode {
    private static final Logger Log = LoggerFactory.getLogger(VideoFilterNode.class);

    /**
     * Source of the texture read by the two-argument onDraw; normally set by the parent's
     * addTarget, and null after the no-argument constructor.
     */
    private VideoFilterNode _inputNode;
    /**
     * Children that receive init, destroy, size changes and draws after this node, in the order
     * they were added.
     */
    private List<VideoFilterNode> _outputNodes;
    /**
     * Passes run in list order; entry i renders into _frameBuffers[i] with _frameBufferTextures[i]
     * attached.
     */
    private List<GPUImageFilter> _filters;

    protected FloatBuffer _glCubeBuffer;
    protected FloatBuffer _glTextureBuffer;
    /**
     * Differs from _glTextureBuffer only in the last createTexCoordBuffer flag; onDraw uses it for
     * the final pass when the filter count is even.
     */
    protected FloatBuffer _glTextureFlipBuffer;

    /**
     * Parallel arrays sized to the filter count; null before the first size change and after
     * destroyFramebuffers, which makes onDraw skip drawing.
     */
    private int[] _frameBuffers;
    private int[] _frameBufferTextures;

    /**
     * Last applied size; init resets both to 0, so the next nonzero onOutputSizeChanged always
     * reallocates.
     */
    private int _width;
    private int _height;

    /**
     * Copies of the last pass's framebuffer and texture, read by children as their input.
     */
    private int _outputFrameBufferID;
    private int _outputTextureID;

    protected boolean _initialized;

    public VideoFilterNode() {
        this(null);
    }

    public VideoFilterNode(VideoFilterNode inputNode) {
        _inputNode = inputNode;
        _outputNodes = new ArrayList<VideoFilterNode>();
        _filters = new ArrayList<GPUImageFilter>();

        _glCubeBuffer = GPUImageUtils.createPositionBuffer();
        _glTextureBuffer = GPUImageUtils.createTexCoordBuffer(Rotation.NORMAL, false, false);
        _glTextureFlipBuffer = GPUImageUtils.createTexCoordBuffer(Rotation.NORMAL, false, true);
    }

    /**
     * Filters are initialized before children, so calling this on a root readies its whole
     * subtree; framebuffers come later, from the first onOutputSizeChanged.
     */
    public void init() {
        for (GPUImageFilter filter : _filters) {
            filter.ifNeedInit();
        }

        for (VideoFilterNode outputNode : _outputNodes) {
            outputNode.init();
        }

        _width = 0;
        _height = 0;

        _initialized = true;
    }

    public void destroy() {
        destroyFramebuffers();

        for (GPUImageFilter filter : _filters) {
            filter.destroy();
        }

        for (VideoFilterNode outputNode : _outputNodes) {
            outputNode.destroy();
        }

        _initialized = false;
    }

    /**
     * Does nothing before init or when the size is unchanged: a second 640x480 call after a
     * 640x480 one keeps the existing framebuffers, and children are resized only on a real change.
     */
    public void onOutputSizeChanged(int width, int height) {
        if (_initialized) {
            if (width != _width || height != _height) {
                _width = width;
                _height = height;

                if (_frameBuffers != null) {
                    destroyFramebuffers();
                }

                // One framebuffer and texture per filter
                final int filterCount = _filters.size();

                _frameBuffers = new int[filterCount];
                _frameBufferTextures = new int[filterCount];

                for (int i = 0; i < filterCount; i++) {
                    _filters.get(i).onOutputSizeChanged(width, height);

                    // Generate a framebuffer
                    GLES20.glGenFramebuffers(1, _frameBuffers, i);

                    // Generate texture to bind to the framebuffers
                    GLES20.glGenTextures(1, _frameBufferTextures, i);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _frameBufferTextures[i]);
                    // A null pixel pointer allocates width x height RGBA storage without uploading
                    // data; the pass fills it when it draws.
                    GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                            GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

                    // Linear filter scaling
                    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);

                    // Clamp texture coordinates at the edges
                    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

                    // Bind the frame buffer TO the texture
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, _frameBuffers[i]);
                    GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                            GLES20.GL_TEXTURE_2D, _frameBufferTextures[i], 0);

                    // Release the texture and frame buffer
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                }

                // last frame buffer and texture considered the output
                if (filterCount > 0) {
                    _outputFrameBufferID = _frameBuffers[filterCount - 1];
                    _outputTextureID = _frameBufferTextures[filterCount - 1];
                }

                for (VideoFilterNode outputNode : _outputNodes) {
                    outputNode.onOutputSizeChanged(width, height);
                }
            }
        }
    }

    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // Nothing is drawn and no child is visited until init and a size change have run and at
        // least one filter exists.
        if (_initialized && _frameBuffers != null && _frameBufferTextures != null && !_filters.isEmpty()) {
            // Only the first pass uses the caller's geometry and texture coordinates; later passes
            // use this node's own buffers.
            final GPUImageFilter firstFilter = _filters.get(0);

            // Invoke first filter with the input texture.
            int filterInputTextureId = onDraw(firstFilter, textureId, cubeBuffer, textureBuffer,
                    _frameBuffers[0], _frameBufferTextures[0]);

            final int lastFilterIndex = _filters.size() - 1;
            // Runs the middle passes only. With 4 filters, lastFilterIndex is 3 and the loop runs
            // for i = 1 and 2; with 1 or 2 filters it runs zero times.
            for (int i = 1; i < lastFilterIndex; i++) {
                final GPUImageFilter filter = _filters.get(i);
                filterInputTextureId = onDraw(filter, filterInputTextureId, _glCubeBuffer, _glTextureBuffer,
                        _frameBuffers[i], _frameBufferTextures[i]);
            }

            // False for a single filter, whose only pass has already run as the first pass.
            if (lastFilterIndex > 0) {
                // Invoke final filter.
                final GPUImageFilter finalFilter = _filters.get(lastFilterIndex);
                // Parity picks the texture coordinates: 2 or 4 filters get _glTextureFlipBuffer, 3
                // filters get _glTextureBuffer.
                final FloatBuffer finalTextureBuffer = _filters.size() % 2 == 0
                        ? _glTextureFlipBuffer : _glTextureBuffer;

                onDraw(finalFilter, filterInputTextureId, _glCubeBuffer, finalTextureBuffer,
                        _frameBuffers[lastFilterIndex], _frameBufferTextures[lastFilterIndex]);
            }

            // Children get the caller's original buffers, not this node's, and read this node's
            // output texture themselves.
            for (VideoFilterNode outputNode : _outputNodes) {
                outputNode.onDraw(cubeBuffer, textureBuffer);
            }
        }
    }

    public void onDraw(FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // Needs _inputNode to be set and its output texture to be allocated.
        onDraw(_inputNode.getOutputTextureID(), cubeBuffer, textureBuffer);
    }

    public int getOutputFrameBufferID() {
        return _outputFrameBufferID;
    }

    public int getOutputTextureID() {
        return _outputTextureID;
    }

    public void setInputNode(VideoFilterNode inputNode) {
        _inputNode = inputNode;
    }

    /**
     * A GPUImageFilterGroup is expanded into the entries of getMergedFilters after
     * updateMergedFilters, so each entry gets its own pass and framebuffer. Add filters before
     * onOutputSizeChanged, because the arrays are sized from this list then.
     */
    public void addFilter(GPUImageFilter filter) {
        if (filter instanceof GPUImageFilterGroup) {
            final GPUImageFilterGroup mergeFilter = (GPUImageFilterGroup) filter;
            mergeFilter.updateMergedFilters();
            _filters.addAll(mergeFilter.getMergedFilters());
        } else {
            _filters.add(filter);
        }
    }

    /**
     * Links both ways: the child reads this node's output, and this node drives the child's
     * lifecycle and draws.
     */
    public void addTarget(VideoFilterNode outputNode) {
        outputNode.setInputNode(this);
        _outputNodes.add(outputNode);
    }

    /**
     * Only the parent at index 1 forwards init, destroy, resizes and draws to the combine node, so
     * it must be drawn after the parent at index 0.
     */
    public void addCombineTarget(CombineVideoFilterNode outputNode, int atIndex) {
        outputNode.setParent(this, atIndex);

        // The combine node is drawn once its second input has been drawn
        if (atIndex == 1) {
            _outputNodes.add(outputNode);
        }
    }

    // Private

    private void destroyFramebuffers() {
        if (_frameBufferTextures != null) {
            // Nulling each array after deletion makes repeat calls no-ops and makes onDraw skip
            // until the next resize.
            GLES20.glDeleteTextures(_frameBufferTextures.length, _frameBufferTextures, 0);
            _frameBufferTextures = null;
        }

        if (_frameBuffers != null) {
            GLES20.glDeleteFramebuffers(_frameBuffers.length, _frameBuffers, 0);
            _frameBuffers = null;
        }
    }

    /**
     * Renders one pass into the given framebuffer and returns that framebuffer's texture, which
     * the caller passes to the next pass as input.
     */
    private static int onDraw(GPUImageFilter filter, final int textureId,
                                     final FloatBuffer cubeBuffer, final FloatBuffer textureBuffer,
                                     final int frameBufferId, final int frameBufferTextureId) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);

        // Only sets the clear color; no clear is issued here
        GLES20.glClearColor(0, 0, 0, 0);

        filter.onDraw(textureId, cubeBuffer, textureBuffer);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return frameBufferTextureId;
    }
}
