/*
 * GPUImage's GPUImageAlphaBlendFilter as the app uses it (its name in GPUImage's older releases),
 * at full mix (the second input drawn over the first by its alpha), a GPUImageTwoInputFilter of
 * this package so that its second input can be set by texture id. The byte argument only tells
 * the constructor apart. Uses the real filter's shader.
 */
package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

public class GPUImageAlphaBlendFilter extends GPUImageTwoInputFilter {
    private int _mixLocation;

    public GPUImageAlphaBlendFilter(byte unused) {
        super(jp.co.cyberagent.android.gpuimage.filter.GPUImageAlphaBlendFilter.ALPHA_BLEND_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        _mixLocation = GLES20.glGetUniformLocation(getProgram(), "mixturePercent");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setFloat(_mixLocation, 1.0f);
    }
}
