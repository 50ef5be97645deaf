/*
 * Builds a graph of one node holding a single AmericaVideoFilter; that node is both the only
 * initial node and the terminal node. Both name strings go to VideoFilterGraph, and the
 * no-argument constructor passes null for each.
 */
package co.prisator.common.video.gl.filters;

import android.annotation.TargetApi;

import co.prisator.common.video.gl.VideoFilterGraph;
import co.prisator.common.video.gl.VideoFilterNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(16)
public class AmericaVideoFilterGraph extends VideoFilterGraph {
    private static final Logger Log = LoggerFactory.getLogger(AmericaVideoFilterGraph.class);

    public AmericaVideoFilterGraph() {
        this(null, null);
    }

    public AmericaVideoFilterGraph(final String name, final String englishName) {
        super(name, englishName);

        final VideoFilterNode americaNode = new VideoFilterNode();
        americaNode.addFilter(new AmericaVideoFilter());

        _initialNodes.add(americaNode);
        _terminalNode = americaNode;
    }
}
