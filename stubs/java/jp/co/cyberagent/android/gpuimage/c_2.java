/*
 * jp.co.cyberagent.android.gpuimage.c_2: the app's name for GPUImage's GPUImageAlphaBlendFilter
 * at full mix (the second input drawn over the first by its alpha), as a w so that its second
 * input can be set by texture id. The byte argument only tells the constructor apart. Uses the
 * real filter's shader.
 */
package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageAlphaBlendFilter;

public class c_2 extends w {
    private int _mixLocation;

    public c_2(byte unused) {
        super(GPUImageAlphaBlendFilter.ALPHA_BLEND_FRAGMENT_SHADER);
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
