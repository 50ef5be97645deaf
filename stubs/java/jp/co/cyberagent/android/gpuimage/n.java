/*
 * jp.co.cyberagent.android.gpuimage.n: the app's name for GPUImage's GPUImageLevelsFilter:
 * a(mid, max) = setMin(0, mid, max), the input levels of all channels with the black point left
 * at 0.
 */
package jp.co.cyberagent.android.gpuimage;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageLevelsFilter;

public class n extends GPUImageLevelsFilter {
    public void a(float mid, float max) {
        setMin(0.0f, mid, max);
    }
}
