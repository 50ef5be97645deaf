/*
 * GPUImage's GPUImageMultiplyBlendFilter as the app uses it (its name in GPUImage's older releases),
 * a GPUImageTwoInputFilter of this package so that its second input can be set by texture id. Uses
 * the real filter's shader.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageMultiplyBlendFilter extends GPUImageTwoInputFilter {
    public GPUImageMultiplyBlendFilter() {
        super(jp.co.cyberagent.android.gpuimage.filter.GPUImageMultiplyBlendFilter.MULTIPLY_BLEND_FRAGMENT_SHADER);
    }
}
