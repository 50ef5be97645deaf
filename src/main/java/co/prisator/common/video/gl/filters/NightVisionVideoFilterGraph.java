/*
 * Builds a graph of one node holding a single GPUImageExposureFilter constructed with 3.0; the node is both initial
 * and terminal.
 */
package co.prisator.common.video.gl.filters;

import android.annotation.TargetApi;

import co.prisator.common.video.gl.VideoFilterGraph;
import co.prisator.common.video.gl.VideoFilterNode;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(16)
public class NightVisionVideoFilterGraph extends VideoFilterGraph {
    private static final Logger Log = LoggerFactory.getLogger(NightVisionVideoFilterGraph.class);

    public NightVisionVideoFilterGraph() {
        this(null, null);
    }

    public NightVisionVideoFilterGraph(final String name, final String englishName) {
        super(name, englishName);

        final VideoFilterNode filterNode = new VideoFilterNode();
        // With one filter, only the first pass runs, and the node's output is framebuffer 0.
        filterNode.addFilter(new GPUImageExposureFilter(3.0f));

        _initialNodes.add(filterNode);
        _terminalNode = filterNode;
    }

}
