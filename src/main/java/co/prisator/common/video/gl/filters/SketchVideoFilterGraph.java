/*
 * Builds a one-node graph running a GPUImageBoxBlurFilter constructed with 0.25, then a
 * GPUImageThresholdSketchFilter with 0.9 and 0.4. The node is both initial and terminal.
 */
package co.prisator.common.video.gl.filters;

import android.annotation.TargetApi;

import co.prisator.common.video.gl.VideoFilterGraph;
import co.prisator.common.video.gl.VideoFilterNode;
import co.prisator.common.video.gl.filters.ports.GPUImageThresholdSketchFilter;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageBoxBlurFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(16)
public class SketchVideoFilterGraph extends VideoFilterGraph {
    private static final Logger Log = LoggerFactory.getLogger(SketchVideoFilterGraph.class);

    public SketchVideoFilterGraph() {
        this(null, null);
    }

    public SketchVideoFilterGraph(final String name, final String englishName) {
        super(name, englishName);

        final VideoFilterNode sketchNode = new VideoFilterNode();
        sketchNode.addFilter(new GPUImageBoxBlurFilter(0.25f));
        // Two entries, unless addFilter expands one, make an even count, so this last pass is
        // drawn with the flipped texture coordinates.
        sketchNode.addFilter(new GPUImageThresholdSketchFilter(0.9f, 0.4f));

        _initialNodes.add(sketchNode);
        _terminalNode = sketchNode;
    }
}
