/*
 * Builds a one-node graph whose node runs three filters in order: an n set with 1.75 and 0.7, a
 * GPUImageGrayscaleFilter, then a GPUImageVignetteFilter given the PointF (0.5, 0.5), 0.1 and 0.8. That node is both initial and terminal.
 */
package co.prisator.common.video.gl.filters;

import android.annotation.TargetApi;
import android.graphics.PointF;

import co.prisator.common.video.gl.VideoFilterGraph;
import co.prisator.common.video.gl.VideoFilterNode;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.n;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(16)
public class MovieStarVideoFilterGraph extends VideoFilterGraph {
    private static final Logger Log = LoggerFactory.getLogger(MovieStarVideoFilterGraph.class);

    public MovieStarVideoFilterGraph() {
        this(null, null);
    }

    public MovieStarVideoFilterGraph(final String name, final String englishName) {
        super(name, englishName);

        final n hueFilter = new n();
        hueFilter.a(1.75f, 0.7f);

        final GPUImageVignetteFilter vignette = new GPUImageVignetteFilter();
        vignette.setVignetteCenter(new PointF(0.5f, 0.5f));
        vignette.setVignetteStart(0.1f);
        vignette.setVignetteEnd(0.8f);

        final VideoFilterNode movieStarNode = new VideoFilterNode();
        movieStarNode.addFilter(hueFilter);
        movieStarNode.addFilter(new GPUImageGrayscaleFilter());
        // Three list entries, unless addFilter expands one, make an odd count, so VideoFilterNode
        // draws the vignette pass with the unflipped texture coordinates.
        movieStarNode.addFilter(vignette);

        _initialNodes.add(movieStarNode);
        _terminalNode = movieStarNode;
    }
}
