/*
 * Builds a one-node graph around a GPUImageLookupFilter whose setBitmap() receives a lookup bitmap chosen by a feature flag.
 * When FeatureManager.popArtFilterOverride is on, pop_art.png is decoded from the shared Pictures
 * directory on each construction. Otherwise the bundled lookup_art_filter resource is decoded once
 * and kept in static fields shared by every instance.
 */
package co.prisator.common.video.gl.filters;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import co.prisator.common.CommonApplication;
import co.prisator.common.R;
import co.prisator.common.features.FeatureManager;
import co.prisator.common.video.gl.VideoFilterGraph;
import co.prisator.common.video.gl.VideoFilterNode;

import java.io.File;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageLookupFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(16)
public class PopArtVideoFilterGraph extends VideoFilterGraph {
    private static final Logger Log = LoggerFactory.getLogger(PopArtVideoFilterGraph.class);

    /**
     * Static state shared across instances: the flag value seen last and the bitmap loaded for it.
     */
    private static boolean _lookupBitmapOverride;
    private static Bitmap _lookupBitmap;

    public PopArtVideoFilterGraph() {
        this(null, null);
    }

    public PopArtVideoFilterGraph(final String name, final String englishName) {
        super(name, englishName);

        boolean lookupBitmapOverride = FeatureManager.popArtFilterOverride.get();
        // A flag change drops the cached bitmap so that the source for the new setting gets
        // loaded.
        if (lookupBitmapOverride != _lookupBitmapOverride) {
            _lookupBitmapOverride = lookupBitmapOverride;
            _lookupBitmap = null;
        }

        // With the override on, the lookup image is read from the public pictures directory
        if (_lookupBitmapOverride) {
            File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File artFile = new File(pictures, "pop_art.png");
            _lookupBitmap = BitmapFactory.decodeFile(artFile.getAbsolutePath());

            // decodeFile returns null when the file is missing or cannot be decoded, which turns
            // the override off and sends control to the resource below. While the flag stays on,
            // the next construction sees a mismatch again and retries the file.
            if (_lookupBitmap == null) {
                _lookupBitmapOverride = false;
            }
        }

        // The bitmap is null here on the first non-override construction, after a flag switch, or
        // after a failed file read; otherwise the cached resource bitmap is reused.
        if (!_lookupBitmapOverride && _lookupBitmap == null) {
            _lookupBitmap = BitmapFactory.decodeResource(
                    CommonApplication.getInstance().getResources(), R.raw.lookup_art_filter);
        }

        final GPUImageLookupFilter filter = new GPUImageLookupFilter();
        filter.setBitmap(_lookupBitmap);

        final VideoFilterNode filterNode = new VideoFilterNode();
        filterNode.addFilter(filter);

        _initialNodes.add(filterNode);
        _terminalNode = filterNode;
    }
}
