/*
 * Builds a branching graph in which incomingNode runs a saturation pass and feeds two children, greyNode
 * and cannyNode. A CombineVideoFilterNode built on a GPUImageMultiplyBlendFilter joins the two
 * branches. mergeNode is registered only as cannyNode's output, so drawing incomingNode renders
 * greyNode, then cannyNode, then mergeNode. incomingNode is the graph's entry, and mergeNode is its terminal node.
 */
package co.prisator.common.video.gl.filters;

import android.annotation.TargetApi;

import co.prisator.common.video.gl.CombineVideoFilterNode;
import co.prisator.common.video.gl.VideoFilterGraph;
import co.prisator.common.video.gl.VideoFilterNode;
import co.prisator.common.video.gl.filters.ports.GPUImageDirectionalNonMaximumSuppressionFilter;
import co.prisator.common.video.gl.filters.ports.GPUImageErosionFilter;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageBoxBlurFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageWeakPixelInclusionFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorInvertFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageDirectionalSobelEdgeDetectionFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageMultiplyBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageOpacityFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImagePosterizeFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(16)
public class ToonVideoFilterGraph extends VideoFilterGraph {
    private static final Logger Log = LoggerFactory.getLogger(ToonVideoFilterGraph.class);

    public ToonVideoFilterGraph() {
        this(null, null);
    }

    public ToonVideoFilterGraph(final String name, final String englishName) {
        super(name, englishName);

        final VideoFilterNode incomingNode = new VideoFilterNode();
        incomingNode.addFilter(new GPUImageSaturationFilter(2.7f));

        final VideoFilterNode greyNode = new VideoFilterNode();
        greyNode.addFilter(new GPUImagePosterizeFilter(5));
        greyNode.addFilter(new GPUImageBoxBlurFilter(1.0f));

        final GPUImageDirectionalSobelEdgeDetectionFilter lineDetectionFilter = new GPUImageDirectionalSobelEdgeDetectionFilter();
        lineDetectionFilter.setLineSize(0.75f);

        // The input given here is set again by addTarget below, so both wirings point to
        // incomingNode.
        final VideoFilterNode cannyNode = new VideoFilterNode(incomingNode);
        cannyNode.addFilter(new GPUImageGrayscaleFilter());
        cannyNode.addFilter(new GPUImageBoxBlurFilter(1.0f));
        cannyNode.addFilter(lineDetectionFilter);
        cannyNode.addFilter(new GPUImageDirectionalNonMaximumSuppressionFilter(0.3f, 0.1f));
        cannyNode.addFilter(new GPUImageWeakPixelInclusionFilter());
        cannyNode.addFilter(new GPUImageColorInvertFilter());
        cannyNode.addFilter(new GPUImageErosionFilter());
        // If addFilter expands none of these, the list holds eight entries, an even count, so the
        // last pass uses flipped texture coordinates. greyNode's two entries do the same.
        cannyNode.addFilter(new GPUImageOpacityFilter(0.75f));

        // Both branches feed the combine node: grey as first input, edges as second
        final GPUImageMultiplyBlendFilter mergeFilter = new GPUImageMultiplyBlendFilter();
        final CombineVideoFilterNode mergeNode = new CombineVideoFilterNode(mergeFilter);

        // greyNode becomes a target before cannyNode, so its output is drawn before cannyNode's
        // fan-out reaches mergeNode.
        incomingNode.addTarget(greyNode);
        // Index 0 only records the parent, so greyNode never forwards init, destroy, resizes or
        // draws to mergeNode.
        greyNode.addCombineTarget(mergeNode, 0);

        incomingNode.addTarget(cannyNode);
        cannyNode.addCombineTarget(mergeNode, 1);

        _initialNodes.add(incomingNode);
        _terminalNode = mergeNode;
    }
}
