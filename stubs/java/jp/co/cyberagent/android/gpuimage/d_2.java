/*
 * jp.co.cyberagent.android.gpuimage.d_2: the app's name for GPUImage's
 * GPUImageBoxBlurFilter. Hands on to the real one in
 * jp.co.cyberagent.android.gpuimage.filter (GPUImage 2.1.0).
 */
package jp.co.cyberagent.android.gpuimage;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageBoxBlurFilter;

public class d_2 extends GPUImageBoxBlurFilter {
    public d_2(float blurSize) {
        super(blurSize);
    }
}
