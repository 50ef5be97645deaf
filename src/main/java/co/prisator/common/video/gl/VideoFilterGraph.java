/*
 * A video filter as the user picks it: a tree of VideoFilterNodes with a name to show and an
 * English name to report. Subclasses build the tree in their constructor, adding its roots to
 * _initialNodes and naming the node whose output is the filtered frame _terminalNode. The graph
 * reads its frames from one input node outside it, given to every root; init, destroy, size
 * changes and draws go to the roots, which pass them on to their children.
 */
package co.prisator.common.video.gl;

import android.annotation.TargetApi;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

@TargetApi(16)
public abstract class VideoFilterGraph {
    protected final List<VideoFilterNode> _initialNodes = new ArrayList<VideoFilterNode>();
    protected VideoFilterNode _terminalNode;

    private final String _name;
    private final String _englishName;
    private VideoFilterNode _inputNode;

    protected VideoFilterGraph(String name, String englishName) {
        _name = name;
        _englishName = englishName;
    }

    public String getName() {
        return _name;
    }

    public String getEnglishName() {
        return _englishName;
    }

    public void setInputNode(VideoFilterNode inputNode) {
        _inputNode = inputNode;
        for (VideoFilterNode node : _initialNodes) {
            node.setInputNode(inputNode);
        }
    }

    public VideoFilterNode getInputNode() {
        return _inputNode;
    }

    public VideoFilterNode getTerminalNode() {
        return _terminalNode;
    }

    public void init() {
        for (VideoFilterNode node : _initialNodes) {
            node.init();
        }
    }

    public void destroy() {
        for (VideoFilterNode node : _initialNodes) {
            node.destroy();
        }
    }

    /**
     * The nodes ignore a size they already have, so this may be called for every frame.
     */
    public void onOutputSizeChanged(int width, int height) {
        for (VideoFilterNode node : _initialNodes) {
            node.onOutputSizeChanged(width, height);
        }
    }

    /**
     * Draws the input node's output through the whole tree.
     */
    public void onDraw(FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        for (VideoFilterNode node : _initialNodes) {
            node.onDraw(cubeBuffer, textureBuffer);
        }
    }

    public int getOutputTextureID() {
        return _terminalNode.getOutputTextureID();
    }
}
