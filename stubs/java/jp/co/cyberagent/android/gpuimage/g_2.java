/*
 * jp.co.cyberagent.android.gpuimage.g_2: the app's name for GPUImage's
 * GPUImageExposureFilter. Hands on to the real one in
 * jp.co.cyberagent.android.gpuimage.filter (GPUImage 2.1.0).
 */
package jp.co.cyberagent.android.gpuimage;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter;

public class g_2 extends GPUImageExposureFilter {
    public g_2(float exposure) {
        super(exposure);
    }
}
