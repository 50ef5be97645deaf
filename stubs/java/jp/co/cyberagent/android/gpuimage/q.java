/*
 * jp.co.cyberagent.android.gpuimage.q: the app's name for GPUImage's GPUImageMultiplyBlendFilter,
 * as a w so that its second input can be set by texture id. Uses the real filter's shader.
 */
package jp.co.cyberagent.android.gpuimage;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageMultiplyBlendFilter;

public class q extends w {
    public q() {
        super(GPUImageMultiplyBlendFilter.MULTIPLY_BLEND_FRAGMENT_SHADER);
    }
}
