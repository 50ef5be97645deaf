/*
 * Checks that a VideoFilterGraph wired as root, then two branches, then a combine node, draws each
 * node once per frame and hands each node's output texture to the next. The filters render nothing
 * and only append to the shared _draws list, so the tests compare that list with texture ids read
 * back from the nodes. Each test makes its calls in this order: setInputNode, init,
 * onOutputSizeChanged, then onDraw.
 */
package co.prisator.common.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import co.prisator.common.video.gl.CombineVideoFilterNode;
import co.prisator.common.video.gl.GPUImageUtils;
import co.prisator.common.video.gl.VideoFilterGraph;
import co.prisator.common.video.gl.VideoFilterNode;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageMultiplyBlendFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A graph shaped like the toon filter: one root feeding two branches that a combine node joins.
 * Each filter logs the texture it is drawn from; GL itself is Robolectric's stand-in, which hands
 * out texture names.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoFilterGraphTest {
    /**
     * JUnit makes a new test instance for each test method, so this list starts empty in every
     * test.
     */
    private final List<String> _draws = new ArrayList<>();

    /**
     * Inner rather than static, so that it can append to the enclosing test's _draws; each entry
     * reads like "root from 1000".
     */
    private class LoggingFilter extends GPUImageFilter {
        private final String _name;

        LoggingFilter(String name) {
            _name = name;
        }

        @Override
        public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
            _draws.add(_name + " from " + textureId);
        }
    }

    /**
     * Logs both of the join's inputs: textureId is the first, and filterSourceTexture2 is the
     * second as the blend superclass holds it.
     */
    private class LoggingCombineFilter extends GPUImageMultiplyBlendFilter {
        @Override
        public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
            _draws.add("join from " + textureId + " and " + filterSourceTexture2);
        }
    }

    /**
     * The nodes are package fields so that the tests can read each node's output texture after a
     * draw.
     */
    private class ForkJoinGraph extends VideoFilterGraph {
        final VideoFilterNode root = new VideoFilterNode();
        final VideoFilterNode first = new VideoFilterNode();
        final VideoFilterNode second = new VideoFilterNode();
        final CombineVideoFilterNode join = new CombineVideoFilterNode(new LoggingCombineFilter());

        ForkJoinGraph() {
            // Name, then English name, as the checks on getName and getEnglishName show.
            super("Gabel", "Fork");
            root.addFilter(new LoggingFilter("root"));
            first.addFilter(new LoggingFilter("first"));
            second.addFilter(new LoggingFilter("second"));

            root.addTarget(first);
            // Slot 0 for first and slot 1 for second decide the join's log: first's output appears
            // as textureId and second's as the second texture.
            first.addCombineTarget(join, 0);
            root.addTarget(second);
            second.addCombineTarget(join, 1);

            // The roots receive the input node's texture, and the terminal node's output becomes
            // the graph's output.
            _initialNodes.add(root);
            _terminalNode = join;
        }
    }

    /**
     * A node that draws nothing and only reports a fixed id, so the root's log shows that id, for
     * example "root from 1000".
     */
    private static VideoFilterNode source(final int textureId) {
        return new VideoFilterNode() {
            @Override
            public int getOutputTextureID() {
                return textureId;
            }
        };
    }

    @Test
    public void framesRunFromInputThroughBothBranchesIntoTerminalNode() {
        ForkJoinGraph graph = new ForkJoinGraph();
        graph.setInputNode(source(1000));
        graph.init();
        graph.onOutputSizeChanged(8, 8);
        graph.onDraw(GPUImageUtils.createPositionBuffer(), GPUImageUtils.createTexCoordBuffer(false, true));

        // Both branches must log this same id, which proves that the root's single output feeds
        // both of them.
        int rootOut = graph.root.getOutputTextureID();
        // Root first, then the branches in the order addTarget was called, then the join once with
        // both branch outputs.
        assertEquals(Arrays.asList(
                "root from 1000",
                "first from " + rootOut,
                "second from " + rootOut,
                "join from " + graph.first.getOutputTextureID() + " and " + graph.second.getOutputTextureID()),
                _draws);
        assertSame(graph.join, graph.getTerminalNode());
        assertEquals(graph.join.getOutputTextureID(), graph.getOutputTextureID());
        // Texture 0 is GL's "no texture", so a nonzero id shows that the terminal node got a real
        // framebuffer texture.
        assertNotEquals(0, graph.getOutputTextureID());
        assertEquals("Gabel", graph.getName());
        assertEquals("Fork", graph.getEnglishName());
    }

    @Test
    public void switchingTheInputRewiresOnlyTheRoots() {
        ForkJoinGraph graph = new ForkJoinGraph();
        graph.setInputNode(source(1000));
        graph.init();
        graph.onOutputSizeChanged(8, 8);

        VideoFilterNode nightVision = source(2000);
        // The input is replaced after init, on a graph that is already set up.
        graph.setInputNode(nightVision);
        // The same size again keeps the framebuffers
        int output = graph.getOutputTextureID();
        graph.onOutputSizeChanged(8, 8);
        graph.onDraw(GPUImageUtils.createPositionBuffer(), GPUImageUtils.createTexCoordBuffer(false, true));

        assertSame(nightVision, graph.getInputNode());
        // The root now draws from 2000, the new input's id; the branches still get the root's
        // output.
        assertEquals("root from 2000", _draws.get(0));
        assertEquals("first from " + graph.root.getOutputTextureID(), _draws.get(1));
        // The output id is unchanged, so the terminal node's framebuffer was kept.
        assertEquals(output, graph.getOutputTextureID());
    }
}
