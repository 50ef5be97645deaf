/*
 * Builds a one-node graph running, in order, a GPUImageVignetteFilter given the PointF (0.5, 0.5), 0.25 and 1.0, then
 * an n set with 1.5 and 0.8, then a GPUImageSaturationFilter constructed with 1.2. That node is both initial and
 * terminal.
 */
package co.prisator.common.video.gl.filters;

import android.annotation.TargetApi;
import android.graphics.PointF;

import co.prisator.common.video.gl.VideoFilterGraph;
import co.prisator.common.video.gl.VideoFilterNode;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter;
import jp.co.cyberagent.android.gpuimage.n;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(16)
public class NaturalVideoFilterGraph extends VideoFilterGraph {
    private static final Logger Log = LoggerFactory.getLogger(NaturalVideoFilterGraph.class);

    public NaturalVideoFilterGraph() {
        this(null, null);
    }

    public NaturalVideoFilterGraph(final String name, final String englishName) {
        super(name, englishName);

        final GPUImageVignetteFilter vignetteFilter = new GPUImageVignetteFilter();
        vignetteFilter.setVignetteCenter(new PointF(0.5f, 0.5f));
        vignetteFilter.setVignetteStart(0.25f);
        vignetteFilter.setVignetteEnd(1.0f);

        final n colorField = new n();
        colorField.a(1.5f, 0.8f);

        final VideoFilterNode filterNode = new VideoFilterNode();
        filterNode.addFilter(vignetteFilter);
        filterNode.addFilter(colorField);
        // Three entries, unless addFilter expands one, make an odd count, so the final saturation pass uses
        // the unflipped texture coordinates.
        filterNode.addFilter(new GPUImageSaturationFilter(1.2f));

        _initialNodes.add(filterNode);
        _terminalNode = filterNode;
    }

}
