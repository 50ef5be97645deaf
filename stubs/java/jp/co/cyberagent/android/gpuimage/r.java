/*
 * jp.co.cyberagent.android.gpuimage.r: the app's name for GPUImage's
 * GPUImageOpacityFilter. Hands on to the real one in
 * jp.co.cyberagent.android.gpuimage.filter (GPUImage 2.1.0).
 */
package jp.co.cyberagent.android.gpuimage;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageOpacityFilter;

public class r extends GPUImageOpacityFilter {
    public r(float opacity) {
        super(opacity);
    }
}
