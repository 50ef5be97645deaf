/*
 * Joins two branches of a filter graph with a two-input filter: the output of the parent at index
 * 0 is its first input, the output of the parent at index 1 its second. Only the parent at index 1
 * drives this node (see VideoFilterNode.addCombineTarget), so both inputs are drawn when it draws,
 * provided the parent at index 0 is drawn first.
 */
package co.prisator.common.video.gl;

import android.annotation.TargetApi;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;

@TargetApi(16)
public class CombineVideoFilterNode extends VideoFilterNode {
    private final GPUImageTwoInputFilter _combineFilter;
    private final VideoFilterNode[] _parents = new VideoFilterNode[2];

    public CombineVideoFilterNode(GPUImageTwoInputFilter combineFilter) {
        _combineFilter = combineFilter;
        addFilter(combineFilter);
    }

    public void setParent(VideoFilterNode parent, int index) {
        _parents[index] = parent;
        if (index == 0) {
            setInputNode(parent);
        }
    }

    @Override
    public void onDraw(FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        if (_parents[0] == null || _parents[1] == null) {
            throw new IllegalStateException("Combine node drawn without both parents");
        }
        _combineFilter.filterSourceTexture2 = _parents[1].getOutputTextureID();
        onDraw(_parents[0].getOutputTextureID(), cubeBuffer, textureBuffer);
    }
}
